// Stand-in for the host's bridge to the module: resources visible to a user by sync type, and the user's feature roles, from the host tables.
package com.adventnet.passtrix;

import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AMPPMPIntegUtil {

	/**
	 * {"connections": [{"rid": resource id, "rname": name} …]} for the resources of the given sync types (case ignored) that the
	 * user (the thread's user when null) owns, or also those shared with the user when includeShared is set; by name.
	 */
	public static JSONObject getAllResDetails(ArrayList<String> syncTypes, Long userId, boolean includeShared) {
		if (userId == null) {
			userId = PasstrixliteUtil.getUserId();
		}
		JSONArray connections = new JSONArray();
		if (userId != null && syncTypes != null && !syncTypes.isEmpty()) {
			StringBuilder sql = new StringBuilder("SELECT r.RESOURCEID, r.RESOURCENAME FROM Ptrx_Resource r")
					.append(" JOIN Ptrx_ResourceSystemMembers m ON m.RESOURCEID = r.RESOURCEID JOIN Ptrx_OSType o ON o.OSID = m.OSID")
					.append(" WHERE r.RESOURCEID IN (").append(PasswordHandler.visibleResourcesSQL(includeShared)).append(") AND LOWER(o.SYNCTYPE) IN (");
			ArrayList<Object> params = new ArrayList<>(PasswordHandler.visibleResourcesParams(userId, includeShared));
			for (int i = 0; i < syncTypes.size(); i++) {
				sql.append(i > 0 ? ", ?" : "?");
				params.add(syncTypes.get(i).toLowerCase());
			}
			sql.append(") ORDER BY r.RESOURCENAME");
			for (Object[] row : PasswordHandler.queryRows(sql.toString(), params.toArray())) {
				JSONObject resource = new JSONObject();
				resource.put("rid", ((Number) row[0]).longValue());
				resource.put("rname", row[1]);
				connections.put(resource);
			}
		}
		JSONObject result = new JSONObject();
		result.put("connections", connections);
		return result;
	}

	/** Whether one of the user's roles is the named role or grants it (AaaImpliedRole). */
	public static boolean isUserWithFeatureRole(Long userId, String roleName) {
		if (userId == null || roleName == null) {
			return false;
		}
		return PMPUtils.queryLong("SELECT COUNT(*) FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID"
				+ " JOIN AaaAuthorizedRole ar ON ar.ACCOUNT_ID = a.ACCOUNT_ID JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID"
				+ " LEFT JOIN AaaImpliedRole ir ON ir.ROLE_ID = ar.ROLE_ID LEFT JOIN AaaRole f ON f.ROLE_ID = ir.IMPLIEDROLE_ID"
				+ " WHERE l.USER_ID = ? AND (r.NAME = ? OR f.NAME = ?)", userId, roleName, roleName) > 0;
	}
}
