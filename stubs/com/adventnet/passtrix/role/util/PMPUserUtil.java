// Stand-in for the host's user-role helper: a user's role (AaaAuthorizedRole → Ptrx_Role) and the feature roles it grants.
package com.adventnet.passtrix.role.util;

import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.utils.QueryUtil;

public class PMPUserUtil {
	private static final String USER_ROLES = "SELECT ar.ROLE_ID FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID"
			+ " JOIN AaaAuthorizedRole ar ON ar.ACCOUNT_ID = a.ACCOUNT_ID WHERE l.USER_ID = ?";

	/** The user's role name (Ptrx_Role.ROLENAME); null for a user without one. */
	public static String getUserRole(Long userId) {
		return QueryUtil.queryString("SELECT pr.ROLENAME FROM Ptrx_Role pr WHERE pr.AAAROLE_ROLEID IN (" + USER_ROLES + ") ORDER BY pr.ROLEID", userId);
	}

	/** The role name as shown to users (the role's own name). */
	public static String getUserRoleDisplayName(Long userId) {
		return getUserRole(userId);
	}

	/** True when the user's role is of the administrator type. */
	public static boolean isUserWithAdminTypeRole(Long userId) {
		return QueryUtil.queryValue("SELECT 1 FROM Ptrx_Role pr WHERE pr.ROLETYPE = ? AND pr.AAAROLE_ROLEID IN (" + USER_ROLES + ")",
				Roles.Privilege.ADMINISTRATOR.privilegeValue, userId) != null;
	}

	/** True when one of the user's roles is the feature role or grants it. */
	public static boolean isUserWithFeatureRole(Long userId, String featureRoleName) {
		return QueryUtil.queryValue("SELECT 1 FROM AaaRole r WHERE r.NAME = ? AND (r.ROLE_ID IN (" + USER_ROLES + ")"
				+ " OR r.ROLE_ID IN (SELECT i.IMPLIEDROLE_ID FROM AaaImpliedRole i WHERE i.ROLE_ID IN (" + USER_ROLES + ")))",
				featureRoleName, userId, userId) != null;
	}

	/**
	 * Number of users holding the feature role (directly or through their role); users whose AaaUser.STATUS is not ACTIVE
	 * count only with includeInactive. All users belong to the one organisation, so currentOrgOnly changes nothing here.
	 */
	public static long getCountOfUsersContainingFeatureRole(String featureRoleName, boolean includeInactive, boolean currentOrgOnly) {
		Long count = QueryUtil.queryLong("SELECT COUNT(DISTINCT l.USER_ID) FROM AaaLogin l JOIN AaaUser u ON u.USER_ID = l.USER_ID"
				+ " JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID JOIN AaaAuthorizedRole ar ON ar.ACCOUNT_ID = a.ACCOUNT_ID"
				+ " JOIN AaaRole r ON r.NAME = ? WHERE (ar.ROLE_ID = r.ROLE_ID OR EXISTS (SELECT 1 FROM AaaImpliedRole i"
				+ " WHERE i.ROLE_ID = ar.ROLE_ID AND i.IMPLIEDROLE_ID = r.ROLE_ID)) AND (? OR u.STATUS = 'ACTIVE')",
				featureRoleName, includeInactive);
		return count == null ? 0L : count;
	}
}
