// Stand-in for the host's role helper: user roles of Ptrx_Role and the AaaRole each maps to.
package com.adventnet.passtrix.role.util;

import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.utils.QueryUtil;

public class RoleUtil {
	/** True when the named user role is of the administrator type. */
	public static boolean isAdminRole(String roleName) {
		Long type = QueryUtil.queryLong("SELECT ROLETYPE FROM Ptrx_Role WHERE ROLENAME = ?", roleName);
		return type != null && type == Roles.Privilege.ADMINISTRATOR.privilegeValue;
	}

	/** True when the Ptrx_Role (by ROLEID) is of the administrator type. */
	public static boolean isRoleAdminType(Long roleId) {
		Long type = QueryUtil.queryLong("SELECT ROLETYPE FROM Ptrx_Role WHERE ROLEID = ?", roleId);
		return type != null && type == Roles.Privilege.ADMINISTRATOR.privilegeValue;
	}

	/** The AaaRole id of a Ptrx_Role; null for an unknown role. */
	public static Long getMappedAAARoleId(Long roleId) {
		return QueryUtil.queryLong("SELECT AAAROLE_ROLEID FROM Ptrx_Role WHERE ROLEID = ?", roleId);
	}
}
