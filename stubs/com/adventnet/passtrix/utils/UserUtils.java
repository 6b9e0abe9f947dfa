// Stand-in for the host's user helper: user type (AaaUser.USER_TYPE) and the user of a live login session (AaaAccHttpSession).
package com.adventnet.passtrix.utils;

public class UserUtils {
	/** 0 local, 1 Active Directory, 2 Azure AD, 3 LDAP; null for an unknown user. */
	public static Long getUserType(Long userId) {
		return QueryUtil.queryLong("SELECT USER_TYPE FROM AaaUser WHERE USER_ID = ?", userId);
	}

	/** True when the user came from a directory (any type but local). */
	public static boolean isImportedUser(Long userId) {
		Long type = getUserType(userId);
		return type != null && type != 0L;
	}

	/** The user of the login session with that SSO cookie value while the session is ACTIVE; null otherwise. */
	public static Long getUserIdFromJsessionSSO(String ssoId) {
		if (ssoId == null) {
			return null;
		}
		return QueryUtil.queryLong("SELECT l.USER_ID FROM AaaAccHttpSession h JOIN AaaAccSession s ON s.SESSION_ID = h.SESSION_ID"
				+ " JOIN AaaAccount a ON a.ACCOUNT_ID = s.ACCOUNT_ID JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID"
				+ " WHERE h.SSO_ID = ? AND s.STATUS = 'ACTIVE'", ssoId);
	}
}
