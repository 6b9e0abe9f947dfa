// Stand-in for the host's role helper: which feature roles a user role grants (AaaImpliedRole).
package com.adventnet.passtrix.role.util;

import com.adventnet.passtrix.utils.QueryUtil;

public class PMPRoleUtil {
	/** True when the AaaRole is the feature role itself or grants it. */
	public static boolean doesRoleContainFeatureRole(Long aaaRoleId, String featureRoleName) {
		return QueryUtil.queryValue("SELECT 1 FROM AaaRole r WHERE r.ROLE_ID = ? AND r.NAME = ?"
				+ " UNION SELECT 1 FROM AaaImpliedRole i JOIN AaaRole f ON f.ROLE_ID = i.IMPLIEDROLE_ID WHERE i.ROLE_ID = ? AND f.NAME = ?",
				aaaRoleId, featureRoleName, aaaRoleId, featureRoleName) != null;
	}

	/** True when the Ptrx_Role (by ROLEID) grants at least one of the feature roles. */
	public static boolean doesRoleContainFeatureRoleGivenPtrxRoleId(Long roleId, String[] featureRoleNames) {
		Long aaaRoleId = RoleUtil.getMappedAAARoleId(roleId);
		if (aaaRoleId == null || featureRoleNames == null) {
			return false;
		}
		for (String featureRoleName : featureRoleNames) {
			if (doesRoleContainFeatureRole(aaaRoleId, featureRoleName)) {
				return true;
			}
		}
		return false;
	}

	/** The Ptrx_Role ROLEID of a role name; null for an unknown name. */
	public static Long getPtrxRoleId(String roleName) {
		return QueryUtil.queryLong("SELECT ROLEID FROM Ptrx_Role WHERE ROLENAME = ?", roleName);
	}
}
