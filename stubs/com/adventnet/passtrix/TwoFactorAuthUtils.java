// Stand-in for the host's two-factor settings: global switch, chosen factor and per-user option from settings and user options.
package com.adventnet.passtrix;

import java.util.ArrayList;

public class TwoFactorAuthUtils {
	/** Setting TWO_FACTOR_AUTH is "true". */
	public static boolean isTwoFactorEnabledGlobaly() {
		return PMPUtils.isSettingEnabled("TWO_FACTOR_AUTH");
	}

	/** The user's TWO_FACTOR_AUTH option (the global setting when the user has none). */
	public static boolean isTwoFactorEnabledForUser(Long userId) {
		return PMPUtils.isUserOptionEnabled(userId, "TWO_FACTOR_AUTH");
	}

	/** True when the factor chosen in setting TWO_FACTOR_TYPE is this one (RSA_AUTH, EMAILPASSWORD_AUTH, PHONE_AUTH …). */
	public static boolean isTwoFactorEnabled(String type) {
		return type != null && type.equals(PMPUtils.getConfiguration("TWO_FACTOR_TYPE"));
	}

	/** The phone factor's details, first its mode ("SDK" or "AGENT", setting PHONEFACTOR_MODE); empty when not configured. */
	public static ArrayList<String> getPhoneFactorAuthDetails() {
		ArrayList<String> details = new ArrayList<>();
		String mode = PMPUtils.getConfiguration("PHONEFACTOR_MODE");
		if (MSPUtil.isValid(mode)) {
			details.add(mode);
		}
		return details;
	}
}
