// Stand-in for the host's resource helper: resource, account and group lookups in the host tables, and the database version.
package com.adventnet.passtrix;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.List;

public class ResourceUtils {

	public static Long getResourceIdFromAccountId(Long accountId) {
		return PMPUtils.queryLong("SELECT RESOURCEID FROM Ptrx_Account WHERE ACCOUNTID = ?", accountId);
	}

	public static String getResourceNameByAccountId(Long accountId) {
		return PMPUtils.queryString("SELECT r.RESOURCENAME FROM Ptrx_Account a JOIN Ptrx_Resource r ON r.RESOURCEID = a.RESOURCEID WHERE a.ACCOUNTID = ?", accountId);
	}

	/** The account holding the password. */
	public static Long getAccountId(Long passwordId) {
		return PMPUtils.queryLong("SELECT ACCOUNTID FROM Ptrx_Account WHERE PASSWDID = ?", passwordId);
	}

	/** The login name of the account holding the password. */
	public static String getAccountName(Long passwordId) {
		return PMPUtils.queryString("SELECT LOGINNAME FROM Ptrx_Account WHERE PASSWDID = ?", passwordId);
	}

	/** The name of the resource of the account holding the password. */
	public static String getResourceName(Long passwordId) {
		return PMPUtils.queryString("SELECT r.RESOURCENAME FROM Ptrx_Account a JOIN Ptrx_Resource r ON r.RESOURCEID = a.RESOURCEID WHERE a.PASSWDID = ?", passwordId);
	}

	public static List<Long> getAccountIdsBelongingToResource(Long resourceId) {
		return PMPNotificationUtils.toLongs(PMPUtils.queryList("SELECT ACCOUNTID FROM Ptrx_Account WHERE RESOURCEID = ? ORDER BY ACCOUNTID", resourceId));
	}

	/** The DNS name or IP address of the resource. */
	public static String getDNSName(Long resourceId) {
		return PMPUtils.queryString("SELECT IPADDRESS FROM Ptrx_Resource WHERE RESOURCEID = ?", resourceId);
	}

	/** The OS type id of the account's resource. */
	public static Long getOsTypeIdFromAccountId(Long accountId) {
		return PMPUtils.queryLong("SELECT m.OSID FROM Ptrx_Account a JOIN Ptrx_ResourceSystemMembers m ON m.RESOURCEID = a.RESOURCEID WHERE a.ACCOUNTID = ?", accountId);
	}

	/** The distinct OS type ids of the accounts' resources. */
	public static ArrayList<Long> getOsTypeIdFromAccountIds(String[] accountIds) {
		ArrayList<Long> osIds = new ArrayList<>();
		for (String accountId : accountIds) {
			Long osId = getOsTypeIdFromAccountId(Long.valueOf(accountId.trim()));
			if (osId != null && !osIds.contains(osId)) {
				osIds.add(osId);
			}
		}
		return osIds;
	}

	/** The resources of a resource group: those listed, then those with an account meeting the group's criteria. */
	public static ArrayList getGroupMembers(long groupId) {
		ArrayList<Long> resources = PMPNotificationUtils.toLongs(PMPUtils.queryList("SELECT RESOURCEID FROM Ptrx_ResourceGroupMembers WHERE GROUPID = ? ORDER BY RESOURCEID", groupId));
		for (Long accountId : PMPNotificationUtils.getCriteriaGroupAccounts(groupId)) {
			Long resourceId = getResourceIdFromAccountId(accountId);
			if (!resources.contains(resourceId)) {
				resources.add(resourceId);
			}
		}
		return resources;
	}

	/** Passwords of accounts whose expiry time (Ptrx_PasswordStatus.EXPIRYTIME) has passed. */
	public static int getExpiredPasswords() {
		return PMPUtils.queryLong("SELECT COUNT(*) FROM Ptrx_PasswordStatus s JOIN Ptrx_Account a ON a.PASSWDID = s.PASSWDID"
				+ " WHERE s.EXPIRYTIME IS NOT NULL AND s.EXPIRYTIME < CURRENT_TIMESTAMP").intValue();
	}

	/** A super administrator holds the Administrator role. */
	public static boolean isSuperAdmin(Long userId) {
		return userId != null && PMPNotificationUtils.getSuperAdminUserIds(false).contains(userId);
	}

	/** The database product and version with the driver's, as the JDBC connection reports them ("<product> <version>, <driver> <version>"). */
	public static String getDBVersionString(String dbType) throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			DatabaseMetaData md = con.getMetaData();
			return md.getDatabaseProductName() + " " + md.getDatabaseProductVersion() + ", " + md.getDriverName() + " " + md.getDriverVersion();
		}
	}
}
