// Stand-in for the host's privacy settings: whether exported files must be encrypted (setting ENCRYPT_EXPORT).
package com.adventnet.passtrix.client.util;

import com.adventnet.passtrix.PMPUtils;

public class PrivacySettingUtil {
	public static boolean isEncryptExportEnabled() {
		return PMPUtils.isSettingEnabled("ENCRYPT_EXPORT");
	}
}
