// Stand-in for the host's mobile/add-on API helper: the audit client type of a request and the user's mobile access option.
package com.adventnet.passtrix.mobileapi;

import com.adventnet.passtrix.PMPUtils;

public class PMPAPIUtil {
	/** Audit client types. */
	public static final int CLIENT_WEB = 1;
	public static final int CLIENT_BROWSER_EXTENSION = 2;
	public static final int CLIENT_MOBILE = 3;

	/**
	 * A numeric clientType header is taken as given; otherwise a request from a mobile app counts as mobile, any other
	 * add-on request (requestFrom set) as browser extension, and the rest as web.
	 */
	public static int getAutoLogonClientTypeRequestFromBrowserAddon(String requestFrom, String clientType, String appName) {
		if (clientType != null && clientType.trim().matches("\\d+")) {
			return Integer.parseInt(clientType.trim());
		}
		if (requestFrom == null || requestFrom.trim().isEmpty()) {
			return CLIENT_WEB;
		}
		String from = requestFrom.toLowerCase();
		return from.contains("mobile") || from.contains("android") || from.contains("ios") ? CLIENT_MOBILE : CLIENT_BROWSER_EXTENSION;
	}

	/** The user's MOBILE_ACCESS option (the global setting when the user has none). */
	public static boolean isMobileAccessAllowed(Long userId) {
		return PMPUtils.isUserOptionEnabled(userId, "MOBILE_ACCESS");
	}
}
