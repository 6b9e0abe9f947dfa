// Stand-in for the host's per-user messages: the ApplicationResources bundle through I18N.
package com.adventnet.passtrix;

import com.adventnet.i18n.I18N;

public class I18NUserUtil {
	public static String getMsg(String key) {
		return I18N.getMsg(key, new Object[0]);
	}

	public static String getMsg(String key, Object... args) {
		return I18N.getMsg(key, args);
	}
}
