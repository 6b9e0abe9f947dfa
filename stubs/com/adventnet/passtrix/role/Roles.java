// Stand-in for the host's role catalogue: feature roles (AaaRole names) and the user-role privilege types of Ptrx_Role.ROLETYPE.
package com.adventnet.passtrix.role;

import com.adventnet.passtrix.utils.QueryUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Roles {
	/** A feature role; its role name is the AaaRole NAME that isUserInRole and the role tables use. */
	public static class FeatureRole {
		private static final Map<String, FeatureRole> ROLES = new ConcurrentHashMap<>();
		public final String roleName;

		private FeatureRole(String roleName) {
			this.roleName = roleName;
		}

		/** The feature role of that key (the key is its role name). */
		public static FeatureRole get(String key) {
			return ROLES.computeIfAbsent(key, FeatureRole::new);
		}

		/** The edition offers the feature when its role exists in AaaRole. */
		public boolean isEditionSupported() {
			return QueryUtil.queryValue("SELECT ROLE_ID FROM AaaRole WHERE NAME = ?", roleName) != null;
		}
	}

	/** Ptrx_Role.ROLETYPE values. */
	public enum Privilege {
		ADMINISTRATOR(1), NORMAL_USER(2);

		public final int privilegeValue;

		Privilege(int privilegeValue) {
			this.privilegeValue = privilegeValue;
		}
	}
}
