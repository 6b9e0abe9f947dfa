// Stand-in for the host's report helper: licence-expiry notice settings and the audit rows of deleted accounts.
package com.adventnet.passtrix;

public class PMPReportUtils {

	/** The extra addresses notified of licence expiry (setting LICENSE_NOTIFY_MAIL_IDS, comma separated); empty when none. */
	public static String getLicenseNotifiedMailIds() {
		String ids = PMPUtils.getConfiguration("LICENSE_NOTIFY_MAIL_IDS");
		return ids == null ? "" : ids;
	}

	/** Whether licence expiry is notified to "ADMIN" (the administrators) or "EMAILIDS" (the addresses above): setting LICENSE_NOTIFY_<type>. */
	public static boolean isNotifiedonLicenseExp(String notifyType) {
		return PMPUtils.isSettingEnabled("LICENSE_NOTIFY_" + notifyType);
	}

	/** The account of the resource is deleted: its audit rows keep the names and drop the account id (0). */
	public static int updateUserAuditAccountId(String accountName, String resourceName) {
		return PMPUtils.execute("UPDATE " + MSPUtil.getAuditTableName() + " SET ACCOUNTID = 0 WHERE RESOURCENAME = ? AND (LOGINNAME = ? OR ACCOUNTNAME = ?)",
				resourceName, accountName, accountName);
	}
}
