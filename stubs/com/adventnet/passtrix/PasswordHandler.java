// Stand-in for the host's password handler: the SQL of the passwords (accounts with their resources) a user may see.
package com.adventnet.passtrix;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PasswordHandler {

	/** Resources the user owns (one "?" for the user id). */
	private static final String OWNED = "SELECT RESOURCEID FROM Ptrx_Owner WHERE USERID = ?";

	/** Resources shared with the user, directly, through a user group or through a resource group (one "?" each). */
	private static final String SHARED_RESOURCES = " UNION SELECT RESOURCEID FROM Ptrx_ResourceUser WHERE SHAREDUSERID = ?"
			+ " UNION SELECT rg.RESOURCEID FROM Ptrx_ResUserGroup rg JOIN Ptrx_UserGroupMembers gm ON gm.USERGROUPID = rg.USERGROUPID WHERE gm.USERID = ?"
			+ " UNION SELECT m.RESOURCEID FROM Ptrx_ResGrpUser gu JOIN Ptrx_ResourceGroupMembers m ON m.GROUPID = gu.GROUPID WHERE gu.SHAREDUSERID = ?"
			+ " UNION SELECT m.RESOURCEID FROM Ptrx_ResGrpUserGroup gg JOIN Ptrx_ResourceGroupMembers m ON m.GROUPID = gg.GROUPID"
			+ " JOIN Ptrx_UserGroupMembers gm ON gm.USERGROUPID = gg.USERGROUPID WHERE gm.USERID = ?";

	/** Accounts shared with the user, directly or through a user group (one "?" each). */
	private static final String SHARED_ACCOUNTS = "SELECT ACCOUNTID FROM Ptrx_AccountUser WHERE SHAREDUSERID = ?"
			+ " UNION SELECT ag.ACCOUNTID FROM Ptrx_AccountUserGroup ag JOIN Ptrx_UserGroupMembers gm ON gm.USERGROUPID = ag.USERGROUPID WHERE gm.USERID = ?";

	/**
	 * A query of the passwords the user owns, and with includeShared also those shared with the user, one row per account (or
	 * per resource without accounts), with the columns PTRX_RID, PTRX_AID, PTRX_RNAME, PTRX_DESC, DOMAINNAME, PTRX_LNAME, PTRX_PWD
	 * (the password id), PTRX_ATYPE, PTRX_DNSN, PTRX_DEPT, PTRX_LOTN, PTRX_OSTYPE, PTRX_RURL and the custom columns C1..C24, as a
	 * derived table the caller may add WHERE and GROUP BY to. The caller runs it without parameters, so the user id (a number) is
	 * written into the text.
	 */
	public static String getComputedQuery(Long userId, boolean includeShared) {
		StringBuilder custom = new StringBuilder();
		for (int i = 1; i <= 24; i++) {
			custom.append(", CAST(NULL AS VARCHAR(255)) AS C").append(i);
		}
		String sql = "SELECT * FROM (SELECT r.RESOURCEID AS PTRX_RID, a.ACCOUNTID AS PTRX_AID, r.RESOURCENAME AS PTRX_RNAME, r.DESCRIPTION AS PTRX_DESC,"
				+ " r.DOMAINNAME AS DOMAINNAME, a.LOGINNAME AS PTRX_LNAME, a.PASSWDID AS PTRX_PWD, o.SYNCTYPE AS PTRX_ATYPE, r.IPADDRESS AS PTRX_DNSN,"
				+ " r.DEPARTMENT AS PTRX_DEPT, r.LOCATION AS PTRX_LOTN, o.OSNAME AS PTRX_OSTYPE, r.RESOURCEURL AS PTRX_RURL" + custom
				+ " FROM Ptrx_Resource r LEFT JOIN Ptrx_Account a ON a.RESOURCEID = r.RESOURCEID"
				+ " LEFT JOIN Ptrx_ResourceSystemMembers m ON m.RESOURCEID = r.RESOURCEID LEFT JOIN Ptrx_OSType o ON o.OSID = m.OSID"
				+ " WHERE r.RESOURCEID IN (" + OWNED + (includeShared ? SHARED_RESOURCES : "") + ")"
				+ (includeShared ? " OR a.ACCOUNTID IN (" + SHARED_ACCOUNTS + ")" : "") + ") AS PTRX_PASSWORDS";
		return sql.replace("?", Long.toString(userId));
	}

	/** The SQL of the resource ids visible to a user (see visibleResourcesParams for its parameters). */
	static String visibleResourcesSQL(boolean includeShared) {
		return OWNED + (includeShared ? SHARED_RESOURCES + " UNION SELECT a.RESOURCEID FROM Ptrx_Account a WHERE a.ACCOUNTID IN (" + SHARED_ACCOUNTS + ")" : "");
	}

	static List<Object> visibleResourcesParams(Long userId, boolean includeShared) {
		return Collections.nCopies(visibleResourcesSQL(includeShared).replaceAll("[^?]", "").length(), userId);
	}

	/** Every row of the query as an array of its column values. */
	static List<Object[]> queryRows(String sql, Object... args) {
		List<Object[]> rows = new ArrayList<>();
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				int n = rs.getMetaData().getColumnCount();
				while (rs.next()) {
					Object[] row = new Object[n];
					for (int i = 0; i < n; i++) {
						row[i] = rs.getObject(i + 1);
					}
					rows.add(row);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		return rows;
	}
}
