// Stand-in for the host's notification helper: owners, resource groups (listed and criteria groups), administrators and the sender address, read from the host tables.
package com.adventnet.passtrix;

import java.util.ArrayList;
import java.util.List;

public class PMPNotificationUtils {

	/** Resource and account columns a criteria group may match on (Ptrx_ResourceGroupCriteria.COLUMNNAME → SQL column). */
	private static final String[][] CRITERIA_COLUMNS = { { "RESOURCENAME", "r.RESOURCENAME" }, { "IPADDRESS", "r.IPADDRESS" },
			{ "DESCRIPTION", "r.DESCRIPTION" }, { "DOMAINNAME", "r.DOMAINNAME" }, { "DEPARTMENT", "r.DEPARTMENT" },
			{ "LOCATION", "r.LOCATION" }, { "LOGINNAME", "a.LOGINNAME" } };

	/** The account's resource; 0 when there is no such account (callers pass the placeholder account -1 and unbox the answer). */
	public static Long getResourceId(Long accountId) {
		Long resourceId = ResourceUtils.getResourceIdFromAccountId(accountId);
		return resourceId == null ? 0L : resourceId;
	}

	/** The owner of the account's resource; null when it has none. */
	public static Long getAccountOwnerId(Long accountId) {
		return PMPUtils.queryLong("SELECT o.USERID FROM Ptrx_Account a JOIN Ptrx_Owner o ON o.RESOURCEID = a.RESOURCEID WHERE a.ACCOUNTID = ?", accountId);
	}

	/** The resource groups listing the resource as a member. */
	public static ArrayList getResGrpIds(Long resourceId) {
		return toLongs(PMPUtils.queryList("SELECT GROUPID FROM Ptrx_ResourceGroupMembers WHERE RESOURCEID = ? ORDER BY GROUPID", resourceId));
	}

	/** The criteria groups whose criteria one of the given accounts of the resource meets. */
	public static ArrayList getResCriteriaGrpId(ArrayList accountIds, Long resourceId) {
		ArrayList<Long> groups = new ArrayList<>();
		for (Long groupId : toLongs(PMPUtils.queryList("SELECT DISTINCT GROUPID FROM Ptrx_ResourceGroupCriteria ORDER BY GROUPID"))) {
			List<Long> members = getCriteriaGroupAccounts(groupId);
			for (Object accountId : accountIds) {
				Long id = Long.valueOf(String.valueOf(accountId));
				if (members.contains(id) && resourceId.equals(getResourceId(id))) {
					groups.add(groupId);
					break;
				}
			}
		}
		return groups;
	}

	/** Every resource group of the resource: those listing it, then the criteria groups one of its accounts meets. */
	public static ArrayList<Long> getResGrpsOfRes(Long resourceId) {
		ArrayList<Long> groups = getResGrpIds(resourceId);
		ArrayList<Long> criteriaGroups = getResCriteriaGrpId(toLongs(PMPUtils.queryList("SELECT ACCOUNTID FROM Ptrx_Account WHERE RESOURCEID = ?", resourceId)), resourceId);
		for (Long groupId : criteriaGroups) {
			if (!groups.contains(groupId)) {
				groups.add(groupId);
			}
		}
		return groups;
	}

	/** The accounts meeting every criterion of a criteria group (a LIKE pattern on a resource or account column). */
	static List<Long> getCriteriaGroupAccounts(Long groupId) {
		StringBuilder sql = new StringBuilder("SELECT a.ACCOUNTID FROM Ptrx_Account a JOIN Ptrx_Resource r ON r.RESOURCEID = a.RESOURCEID WHERE 1 = 1");
		List<Object> params = new ArrayList<>();
		for (Object name : PMPUtils.queryList("SELECT DISTINCT COLUMNNAME FROM Ptrx_ResourceGroupCriteria WHERE GROUPID = ?", groupId)) {
			String column = null;
			for (String[] c : CRITERIA_COLUMNS) {
				if (c[0].equalsIgnoreCase((String) name)) {
					column = c[1];
				}
			}
			if (column == null) {
				throw new IllegalStateException("Criteria group " + groupId + " uses the unknown column " + name);
			}
			// Values of the same column are alternatives; different columns must all match.
			List<Object> values = PMPUtils.queryList("SELECT MATCHVALUE FROM Ptrx_ResourceGroupCriteria WHERE GROUPID = ? AND COLUMNNAME = ?", groupId, name);
			sql.append(" AND (");
			for (int i = 0; i < values.size(); i++) {
				sql.append(i > 0 ? " OR " : "").append(column).append(" LIKE ?");
				params.add(values.get(i));
			}
			sql.append(")");
		}
		if (params.isEmpty()) {
			return new ArrayList<>();
		}
		return toLongs(PMPUtils.queryList(sql.append(" ORDER BY a.ACCOUNTID").toString(), params.toArray()));
	}

	/** Passwords marked out of sync with their resource (Ptrx_PasswordStatus.OUTOFSYNC). */
	public static int getOutOfsyncPass() {
		return PMPUtils.queryLong("SELECT COUNT(*) FROM Ptrx_PasswordStatus s JOIN Ptrx_Account a ON a.PASSWDID = s.PASSWDID WHERE s.OUTOFSYNC = TRUE").intValue();
	}

	/** The sender address of product mails: setting SENDER_MAIL_ID. */
	public static String getSenderMailId() {
		return PMPUtils.getConfiguration("SENDER_MAIL_ID");
	}

	/** The users holding the Administrator role; activeOnly leaves out users whose status is not ACTIVE. */
	public static ArrayList getSuperAdminUserIds(boolean activeOnly) {
		return toLongs(PMPUtils.queryList("SELECT DISTINCT u.USER_ID FROM AaaUser u JOIN AaaLogin l ON l.USER_ID = u.USER_ID"
				+ " JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID JOIN AaaAuthorizedRole ar ON ar.ACCOUNT_ID = a.ACCOUNT_ID"
				+ " JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID WHERE r.NAME = ? AND (? = FALSE OR u.STATUS = 'ACTIVE') ORDER BY u.USER_ID",
				"Administrator", activeOnly));
	}

	static ArrayList<Long> toLongs(List<Object> values) {
		ArrayList<Long> ids = new ArrayList<>();
		for (Object v : values) {
			ids.add(((Number) v).longValue());
		}
		return ids;
	}
}
