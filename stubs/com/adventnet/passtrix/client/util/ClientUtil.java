// Stand-in for the host's web client helper: client address, server name and port, platform flags and text escaping.
package com.adventnet.passtrix.client.util;

import com.adventnet.passtrix.PMPThreadLocal;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.utils.I18NUtil;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public class ClientUtil {
	/** The server runs on Windows (system property os.name). */
	public static boolean isWindows = System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	/** This installation is no demo server and no read-only replica. */
	public static boolean isDemo = false;
	public static boolean isSlave = false;
	public static boolean isSlaveServer = false;
	public static boolean isMSSQLSlave = false;
	public static String demoMessage = I18NUtil.getMsg("java.ClientUtil.demo_message");

	/** Characters a name, group name or description may hold (setting xss.whitelist.pattern overrides). */
	private static final String DEFAULT_WHITE_LIST = "[\\p{L}\\p{N}\\p{Zs}_.,:;@#$%&*+=!?()\\[\\]{}/\\\\'\"|~^`-]*";
	/** Markup and script patterns that are never accepted (setting xss.blacklist.pattern overrides). */
	private static final String DEFAULT_BLACK_LIST = "(?is).*(<\\s*/?\\s*(script|iframe|object|embed|img|svg|style|link|meta|base|form)\\b|javascript\\s*:|vbscript\\s*:|\\bon[a-z]+\\s*=|expression\\s*\\().*";

	/** The client's address as the container saw it. */
	public static String getRemoteHost(HttpServletRequest request) {
		return request == null ? getRemoteHost((String) null) : request.getRemoteAddr();
	}

	/** The given client address; without one, that of the request on this thread, else the local address. */
	public static String getRemoteHost(String hostName) {
		if (hostName != null && !hostName.trim().isEmpty()) {
			return hostName;
		}
		HttpServletRequest request = PMPThreadLocal.getRequest();
		return request != null ? request.getRemoteAddr() : InetAddress.getLoopbackAddress().getHostAddress();
	}

	/** Setting server.name, else the local host name. */
	public static String getServerName() {
		String name = PMPUtils.getConfiguration("server.name");
		if (name != null && !name.trim().isEmpty()) {
			return name.trim();
		}
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress().getHostName();
		}
	}

	/** Setting server.port, else http.port (the start program's web port), else 8080. */
	public static String getServerPort() {
		String port = PMPUtils.getConfiguration("server.port");
		if (port == null || port.trim().isEmpty()) {
			port = PMPUtils.getConfiguration("http.port");
		}
		return port != null && !port.trim().isEmpty() ? port.trim() : "8080";
	}

	public static boolean isSlave() {
		return isSlave;
	}

	public static boolean isMSSQLSlave() {
		return isMSSQLSlave;
	}

	public static boolean isPGSQLSlave() {
		return isSlave;
	}

	/** The signed-in user's USER_PERF option (the global setting when the user has none). */
	public static boolean getUserPerf() {
		Long userId = PasstrixliteUtil.getUserId();
		return userId != null ? PMPUtils.isUserOptionEnabled(userId, "USER_PERF") : PMPUtils.isSettingEnabled("USER_PERF");
	}

	/** True when the value matches the whole pattern. */
	public static boolean validateInput(String pattern, String value) {
		return value != null && Pattern.compile(pattern).matcher(value).matches();
	}

	/** True when the content holds a character outside the white list (the caller counts true as harmful). */
	public static boolean isWhiteListed(String content) {
		String pattern = PMPUtils.getConfiguration("xss.whitelist.pattern");
		return content == null || !content.matches(pattern == null ? DEFAULT_WHITE_LIST : pattern);
	}

	/** True when the content matches the black list of markup and script. */
	public static boolean isBlackListed(String content) {
		String pattern = PMPUtils.getConfiguration("xss.blacklist.pattern");
		return content != null && content.matches(pattern == null ? DEFAULT_BLACK_LIST : pattern);
	}

	/** Escapes the LIKE escape character and the single-character wildcard, so "a_b" matches only itself. */
	public static String escapeSpecialCharacters(String value) {
		return value == null ? null : value.replace("\\", "\\\\").replace("_", "\\_");
	}

	/** Puts a backslash before each occurrence of any of the given characters. */
	public static String escapeChars(String value, String chars) {
		if (value == null || chars == null) {
			return value;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			if (chars.indexOf(c) >= 0) {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/** HTML-encodes &, <, >, " and '. */
	public static String encodeToHtml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
