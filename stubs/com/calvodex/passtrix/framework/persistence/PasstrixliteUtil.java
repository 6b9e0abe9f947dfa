// Stand-in for the host's utility: settings, the current user (thread-local and user tables), session attributes, escaping.
package com.calvodex.passtrix.framework.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.passtrix.PMPThreadLocal;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class PasstrixliteUtil {
	private static final Logger LOGGER = Logger.getLogger(PasstrixliteUtil.class.getName());

	// ---- settings: PTRX_SETTINGS, then system property, then the default

	public static String getSystemProperty(String name) {
		return getSystemProperty(name, null);
	}

	public static String getSystemProperty(String name, String defaultValue) {
		List<Object> values = query("SELECT \"VALUE\" FROM PTRX_SETTINGS WHERE NAME = ?", name);
		if (!values.isEmpty() && values.get(0) != null) {
			return values.get(0).toString();
		}
		return System.getProperty(name, defaultValue);
	}

	// ---- current user

	/** The thread's login name, else the request's authenticated user, else the name of the thread's user id. */
	public static String getLoginName() {
		String loginName = PMPThreadLocal.getLoginName();
		if (loginName == null && PMPThreadLocal.getRequest() != null) {
			loginName = PMPThreadLocal.getRequest().getRemoteUser();
		}
		if (loginName == null && PMPThreadLocal.getUserId() != null) {
			List<Object> names = query("SELECT NAME FROM AaaLogin WHERE USER_ID = ?", PMPThreadLocal.getUserId());
			loginName = names.isEmpty() ? null : (String) names.get(0);
		}
		return loginName;
	}

	/** The thread's user id, else the id of the current login name in AaaLogin. */
	public static Long getUserId() {
		Long userId = PMPThreadLocal.getUserId();
		if (userId == null) {
			String loginName = getLoginName();
			if (loginName != null) {
				List<Object> ids = query("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", loginName);
				userId = ids.isEmpty() ? null : ((Number) ids.get(0)).longValue();
			}
		}
		return userId;
	}

	/** Names of the roles granted to the current user's accounts. */
	public static List<String> getRoles() {
		List<String> roles = new ArrayList<>();
		Long userId = getUserId();
		if (userId != null) {
			for (Object name : query("SELECT DISTINCT r.NAME FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID"
					+ " JOIN AaaAuthorizedRole ar ON ar.ACCOUNT_ID = a.ACCOUNT_ID JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID"
					+ " WHERE l.USER_ID = ?", userId)) {
				roles.add((String) name);
			}
		}
		return roles;
	}

	/** The current client's address, null without a request. */
	public static String getHostName() {
		HttpServletRequest request = PMPThreadLocal.getRequest();
		return request == null ? null : request.getRemoteAddr();
	}

	public static String getUserName(HttpServletRequest request) {
		return request.getRemoteUser();
	}

	// ---- session attributes

	public static Object getSessionDataTypeAttribute(HttpServletRequest request, String name) {
		HttpSession session = request.getSession(false);
		return session == null ? null : session.getAttribute(name);
	}

	public static void setSessionDataTypeAttribute(HttpServletRequest request, String name, String value) {
		request.getSession().setAttribute(name, value);
	}

	public static void removeSessionDataTypeAttribute(HttpServletRequest request, String name) {
		HttpSession session = request.getSession(false);
		if (session != null) {
			session.removeAttribute(name);
		}
	}

	public static Object getSessionCollectionTypeAttribute(HttpServletRequest request, String name) {
		return getSessionDataTypeAttribute(request, name);
	}

	public static void setSessionCollectionTypeAttribute(HttpServletRequest request, String name, Object value) {
		request.getSession().setAttribute(name, value);
	}

	// ---- escaping

	public static String encodeHTML(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#x27;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Letters, digits and , . - _ stay; everything else becomes a character reference. */
	public static String encodeHTMLAttribute(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		s.codePoints().forEach(c -> {
			if (Character.isLetterOrDigit(c) || c == ',' || c == '.' || c == '-' || c == '_') {
				sb.appendCodePoint(c);
			} else {
				sb.append("&#x").append(Integer.toHexString(c)).append(';');
			}
		});
		return sb.toString();
	}

	/** Letters, digits, space and , . _ stay; everything else becomes a \\xHH or \\uHHHH escape. */
	public static String encodeJavaScript(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			if (Character.isLetterOrDigit(c) || c == ' ' || c == ',' || c == '.' || c == '_') {
				sb.append(c);
			} else if (c < 0x100) {
				sb.append(String.format("\\x%02X", (int) c));
			} else {
				sb.append(String.format("\\u%04X", (int) c));
			}
		}
		return sb.toString();
	}

	public static String encodeURL(String s) {
		return s == null ? null : URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	// ---- first column of each result row; a missing table answers nothing

	private static List<Object> query(String sql, Object param) {
		List<Object> values = new ArrayList<>();
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setObject(1, param);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					values.add(rs.getObject(1));
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "query failed: " + sql, e);
		}
		return values;
	}
}
