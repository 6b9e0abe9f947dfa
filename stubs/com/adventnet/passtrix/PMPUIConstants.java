// Stand-in for the host's left-pane configuration: the roles a user holds, by name.
package com.adventnet.passtrix;

import java.util.LinkedHashMap;

public class PMPUIConstants {
	/** The user's roles (AaaLogin → AaaAccount → AaaAuthorizedRole → AaaRole), role name to role name. */
	public static LinkedHashMap<String, String> getLeftPaneRoles(Long userId) {
		LinkedHashMap<String, String> roles = new LinkedHashMap<>();
		for (Object name : PMPUtils.queryList("SELECT DISTINCT r.NAME FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID"
				+ " JOIN AaaAuthorizedRole ar ON ar.ACCOUNT_ID = a.ACCOUNT_ID JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID WHERE l.USER_ID = ? ORDER BY r.NAME", userId)) {
			roles.put((String) name, (String) name);
		}
		return roles;
	}
}
