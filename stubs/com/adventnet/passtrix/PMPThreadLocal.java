// Stand-in for the host's per-request thread-local: current user, login name, organisation, request and a few flags.
package com.adventnet.passtrix;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class PMPThreadLocal {
	private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

	private static Object get(String key) {
		return VALUES.get().get(key);
	}

	private static void set(String key, Object value) {
		if (value == null) {
			VALUES.get().remove(key);
		} else {
			VALUES.get().put(key, value);
		}
	}

	public static void setUserId(Long userId) {
		set("USER_ID", userId);
	}

	public static Long getUserId() {
		return (Long) get("USER_ID");
	}

	public static void setLoginName(String loginName) {
		set("LOGIN_NAME", loginName);
	}

	public static String getLoginName() {
		return (String) get("LOGIN_NAME");
	}

	public static void setOrganization(String orgId) {
		set("ORGANIZATION", orgId);
	}

	/** The organisation id of this thread; "1" (the default organisation) when none was set. */
	public static String getOrganization() {
		String orgId = (String) get("ORGANIZATION");
		return orgId == null ? "1" : orgId;
	}

	public static void setRequest(HttpServletRequest request) {
		set("REQUEST", request);
	}

	public static HttpServletRequest getRequest() {
		return (HttpServletRequest) get("REQUEST");
	}

	/** The kind of thread running (e.g. "CLIENT_REPLICATION_THREAD"); null for a request thread. */
	public static String getCustomString() {
		return (String) get("CUSTOM_STRING");
	}

	public static void setSkipOrganizationFilter(String skip) {
		set("SKIP_ORGANIZATION_FILTER", skip);
	}

	public static String getSkipOrganizationFilter() {
		return (String) get("SKIP_ORGANIZATION_FILTER");
	}

	/** "true" when the thread's user belongs to the managing organisation of a multi-organisation install; never with MSP off. */
	public static String getIsMSPUser() {
		return String.valueOf(MSPUtil.isMSPEnabled && MSPUtil.isMSPUserInThreadLocal());
	}

	/** "true" when that user also holds the Administrator role. */
	public static String getIsMSPAdmin() {
		HttpServletRequest request = getRequest();
		return String.valueOf(Boolean.parseBoolean(getIsMSPUser()) && request != null && request.isUserInRole("Administrator"));
	}

	public static void clear() {
		VALUES.remove();
	}
}
