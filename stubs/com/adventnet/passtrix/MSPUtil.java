// Stand-in for the host's multi-organisation helper: one organisation (id 1), MSP branches off.
package com.adventnet.passtrix;

public class MSPUtil {
	/** Multi-organisation (MSP) mode; this installation has one organisation. */
	public static boolean isMSPEnabled = false;

	public static String getAuditTableName() {
		return getAuditTableName(false);
	}

	/** The resource audit table; the same table for the home (personal) view. */
	public static String getAuditTableName(Boolean isHome) {
		return "Ptrx_UserAudit";
	}

	public static String getRecordedSessionTableName() {
		return "AMP_WebsiteRecordedSessionInfo";
	}

	/** The custom logo file name from setting LOGO_FILE_NAME, "logo.png" when unset. */
	public static String getLogoFileName() {
		String name = PMPUtils.getConfiguration("LOGO_FILE_NAME");
		return isValid(name) ? name : "logo.png";
	}

	/** The managing organisation's id; with one organisation that is the default organisation, 1. */
	public static Long getMSPOrgId() {
		return 1L;
	}

	public static String getOrgIdFromThreadLocal() {
		return PMPThreadLocal.getOrganization();
	}

	public static Long getOrgIdLongFromThreadLocal() {
		return Long.valueOf(getOrgIdFromThreadLocal());
	}

	public static boolean isMSPOrgInThread() {
		return String.valueOf(getMSPOrgId()).equals(getOrgIdFromThreadLocal());
	}

	/** With MSP on, every user of the single organisation belongs to the managing organisation. */
	public static boolean isMSPUserInThreadLocal() {
		return isMSPEnabled;
	}

	public static boolean isMSPUserOnOtherOrg() {
		return isMSPUserInThreadLocal() && !isMSPOrgInThread();
	}

	public static boolean isMSPAdminOnOtherOrg() {
		return isMSPUserOnOtherOrg() && Boolean.parseBoolean(PMPThreadLocal.getIsMSPAdmin());
	}

	/** The user id of a login name (AaaLogin.NAME); one organisation, so orgId does not narrow it. Null when unknown. */
	public static Long getUserId(String userName, Long orgId) {
		return PMPUtils.queryLong("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", userName);
	}

	/** Non-null, not blank and not the text "null". */
	public static boolean isValid(String value) {
		return value != null && !value.trim().isEmpty() && !"null".equals(value);
	}

	public static boolean isValid(Long value) {
		return value != null && value > 0;
	}
}
