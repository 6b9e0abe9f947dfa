// Stand-in for the host's sharing helper: resource group names (Ptrx_ResourceGroup).
package com.adventnet.passtrix.utils;

public class UserSharingUtil {
	/** Null for an unknown group. */
	public static String getResourceGroupName(Long groupId) {
		return QueryUtil.queryString("SELECT GROUPNAME FROM Ptrx_ResourceGroup WHERE GROUPID = ?", groupId);
	}
}
