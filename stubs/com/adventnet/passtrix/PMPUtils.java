// Stand-in for the host's general helper: settings, users, accounts, user options and recording folders, read from the host tables.
package com.adventnet.passtrix;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.passtrix.utils.QueryUtil;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class PMPUtils {
	private static final Logger LOGGER = Logger.getLogger(PMPUtils.class.getName());

	// ---- settings (PTRX_SETTINGS, then system properties) ----

	/** The setting's value from PTRX_SETTINGS, else the system property of that name, else null. */
	public static String getConfiguration(String key) {
		String value = null;
		try {
			value = queryString("SELECT \"VALUE\" FROM PTRX_SETTINGS WHERE NAME = ?", key);
		} catch (RuntimeException e) {
			LOGGER.log(Level.FINE, "settings table not readable", e);
		}
		return value != null ? value : System.getProperty(key);
	}

	/** True when the setting is "true". */
	public static boolean isSettingEnabled(String key) {
		return "true".equalsIgnoreCase(getConfiguration(key));
	}

	public static void updateConfiguration(String key, String value) {
		if (execute("UPDATE PTRX_SETTINGS SET \"VALUE\" = ? WHERE NAME = ?", value, key) == 0) {
			execute("INSERT INTO PTRX_SETTINGS (NAME, \"VALUE\") VALUES (?, ?)", key, value);
		}
	}

	public static String getDefaultDomain() {
		return getConfiguration("DEFAULTDOMAINNAME");
	}

	public static String getRemoteHostHeader() {
		return getConfiguration("REMOTE_HOST_HEADER");
	}

	public static boolean isFrom6402PPM() {
		return isSettingEnabled("FROM_6402_PPM");
	}

	public static boolean isMETrackerEnabled() {
		return isSettingEnabled("METRACKER_ENABLED");
	}

	public static boolean isProductRegistered() {
		return isSettingEnabled("PRODUCT_REGISTERED");
	}

	public static boolean isShowNeedAssistance() {
		return isSettingEnabled("SHOW_NEED_ASSISTANCE");
	}

	public static boolean isBannerMsgDisabledGlobally() {
		return isSettingEnabled("BANNER_MSG_DISABLED");
	}

	/** Minutes: setting SESSION_TIMEOUT, else the servlet session timeout of the current request's session, else 30. */
	public static int getSessionTimeOut() {
		String value = getConfiguration("SESSION_TIMEOUT");
		if (value != null && value.trim().matches("\\d+")) {
			return Integer.parseInt(value.trim());
		}
		HttpServletRequest request = PMPThreadLocal.getRequest();
		if (request != null && request.getSession(false) != null && request.getSession(false).getMaxInactiveInterval() > 0) {
			return Math.max(1, request.getSession(false).getMaxInactiveInterval() / 60);
		}
		return 30;
	}

	/** Keeps the gateway port set on the settings page in force for the connection models. */
	public static void setGatewayPortProperty(String port) {
		if (port == null || !port.trim().matches("\\d+")) {
			return;
		}
		updateConfiguration("GATEWAY_PORT", port.trim());
		PersistenceHandler.sparkGatewayPort = Long.valueOf(port.trim());
	}

	// ---- browser ----

	public static void setBrowserType(HttpServletRequest request, String browserType) {
		PasstrixliteUtil.setSessionDataTypeAttribute(request, "BROWSER_TYPE", browserType);
	}

	/** The type set once per session by setBrowserType ("IE" or "FF"); null before. */
	public static String getBrowserType(HttpServletRequest request) {
		Object value = PasstrixliteUtil.getSessionDataTypeAttribute(request, "BROWSER_TYPE");
		return value == null ? null : value.toString();
	}

	// ---- users ----

	public static String getUserName(Long userId) {
		return queryString("SELECT NAME FROM AaaLogin WHERE USER_ID = ?", userId);
	}

	/** The name audits show for a user: first and last name when set, else the login name. */
	public static String getUserAuditName(Long userId) {
		String fullName = queryString("SELECT TRIM(CONCAT(COALESCE(FIRST_NAME, ''), ' ', COALESCE(LAST_NAME, ''))) FROM AaaUser WHERE USER_ID = ?", userId);
		return fullName != null && !fullName.isEmpty() ? fullName : getUserName(userId);
	}

	public static ArrayList<Long> getUserGroupId(Long userId) {
		ArrayList<Long> ids = new ArrayList<>();
		for (Object id : queryList("SELECT USERGROUPID FROM Ptrx_UserGroupMembers WHERE USERID = ?", userId)) {
			ids.add(((Number) id).longValue());
		}
		return ids;
	}

	/**
	 * A user option (Ptrx_UserOptions row for the user); with no row for the user the global setting
	 * of the same name answers.
	 */
	public static boolean isUserOptionEnabled(Long userId, String option) {
		String value = queryString("SELECT OPTION_VALUE FROM Ptrx_UserOptions WHERE USER_ID = ? AND OPTION_NAME = ?", userId, option);
		return value != null ? "true".equalsIgnoreCase(value) : isSettingEnabled(option);
	}

	public static boolean isCustomLoginAllowedForUser(Long userId) {
		return isUserOptionEnabled(userId, "CUSTOM_LOGIN_ALLOWED");
	}

	public static boolean isBannerMsgDisabledForUser(Long userId) {
		return isUserOptionEnabled(userId, "BANNER_MSG_DISABLED");
	}

	/** The user's skin and theme options ("skin" default "default", "theme" default ""). */
	public static JSONObject getUserPersonalizeProperty(Long userId) {
		String skin = queryString("SELECT OPTION_VALUE FROM Ptrx_UserOptions WHERE USER_ID = ? AND OPTION_NAME = ?", userId, "skin");
		String theme = queryString("SELECT OPTION_VALUE FROM Ptrx_UserOptions WHERE USER_ID = ? AND OPTION_NAME = ?", userId, "theme");
		JSONObject json = new JSONObject();
		json.put("skin", skin != null ? skin : "default");
		json.put("theme", theme != null ? theme : "");
		return json;
	}

	/**
	 * Comma separated login names whose password is still their own login name (a default user's
	 * first password); null when there is none.
	 */
	public static String getDefaultUsersPasswordNotChangedList() {
		List<String> names = new ArrayList<>();
		try (Connection con = connection();
				PreparedStatement ps = con.prepareStatement("SELECT l.NAME, p.PASSWORD FROM AaaLogin l JOIN AaaPassword p ON p.LOGIN_ID = l.LOGIN_ID ORDER BY l.NAME")) {
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					String name = rs.getString(1);
					if (name != null && sha256Hex(name).equalsIgnoreCase(rs.getString(2))) {
						names.add(name);
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return names.isEmpty() ? null : String.join(", ", names);
	}

	/** The band shows while a default user keeps its first password and the user has not hidden it. */
	public static boolean isDefaultUsersPassChangeBandShowNeed(Long userId) {
		return !isUserOptionEnabled(userId, "HIDE_DEFAULT_USERS_PASS_BAND") && getDefaultUsersPasswordNotChangedList() != null;
	}

	// ---- resources and accounts ----

	public static String getAccountName(Long accountId) {
		return queryString("SELECT LOGINNAME FROM Ptrx_Account WHERE ACCOUNTID = ?", accountId);
	}

	public static Long getResourceOwnerId(Long resourceId) {
		return queryLong("SELECT USERID FROM Ptrx_Owner WHERE RESOURCEID = ?", resourceId);
	}

	public static String getresourceURL(Long resourceId) {
		return queryString("SELECT RESOURCEURL FROM Ptrx_Resource WHERE RESOURCEID = ?", resourceId);
	}

	/** The names of the autologon helpers (SSH, SFTP, Windows Remote Desktop …) offered for an OS type. */
	public static ArrayList<String> getAutoLogonHelper(Long osId) {
		ArrayList<String> helpers = new ArrayList<>();
		for (Object name : queryList("SELECT h.HELPERNAME FROM Ptrx_ResTypeAutoLogon r JOIN Ptrx_AutoLogonHelper h ON h.HELPERID = r.HELPERID WHERE r.OSID = ?", osId)) {
			helpers.add((String) name);
		}
		return helpers;
	}

	/** Accounts whose password breaks their resource's password policy (COMPLIANT false). */
	public static int getNonCompliantPasswords() {
		Long count = queryLong("SELECT COUNT(*) FROM Ptrx_Account WHERE COMPLIANT = FALSE");
		return count == null ? 0 : count.intValue();
	}

	// ---- session recordings ----

	/** The recordings folder: setting RECORDING_LOCATION or <server.dir>/recordings; the backup: its setting or <server.dir>/recordings_backup. */
	public static String getRecordingFolder(boolean isBackup) {
		String location = isBackup ? getBackupExternalRecSessionLocation() : getConfiguration("RECORDING_LOCATION");
		if (location == null || location.trim().isEmpty() || "NOTSET".equals(location)) {
			location = new File(getServerDir(), isBackup ? "recordings_backup" : "recordings").getPath();
		}
		return new File(location).getAbsoluteFile().toPath().normalize().toString();
	}

	/** The backup location of recorded sessions (setting BACKUP_REC_SESSION_LOCATION), "NOTSET" when none. */
	public static String getBackupExternalRecSessionLocation() {
		String location = getConfiguration("BACKUP_REC_SESSION_LOCATION");
		return location == null || location.trim().isEmpty() ? "NOTSET" : location;
	}

	/** True once the recordings folder has been moved away from the default (setting RECORDING_LOCATION set). */
	public static boolean isExternalLocationChanged() {
		String location = getConfiguration("RECORDING_LOCATION");
		return location != null && !location.trim().isEmpty();
	}

	/** The folders of a recording: recordings folder, type, site, day of the recording (yyyy-MM-dd). */
	public static String[] getFoldersAsStringArray(String type, String domain, Long time, boolean isSecondary) {
		String day = new SimpleDateFormat("yyyy-MM-dd").format(time == null ? 0L : time);
		String site = domain == null || domain.trim().isEmpty() ? "N/A" : domain.replaceAll("[\\\\/:*?\"<>|]", "_");
		return new String[] { getRecordingFolder(isSecondary), type, site, day };
	}

	private static String getServerDir() {
		String dir = getConfiguration("server.dir");
		return dir == null ? "./data" : dir;
	}

	// ---- JDBC helpers shared by the stand-ins of this package ----

	static Connection connection() throws Exception {
		return RelationalAPI.getInstance().getConnection();
	}

	static List<Object> queryList(String sql, Object... args) {
		return QueryUtil.queryList(sql, args);
	}

	static Object queryValue(String sql, Object... args) {
		return QueryUtil.queryValue(sql, args);
	}

	static String queryString(String sql, Object... args) {
		return QueryUtil.queryString(sql, args);
	}

	static Long queryLong(String sql, Object... args) {
		return QueryUtil.queryLong(sql, args);
	}

	static int execute(String sql, Object... args) {
		return QueryUtil.execute(sql, args);
	}

	/** Runs an INSERT and answers the generated key of the new row. */
	static Long insert(String sql, Object... args) {
		try (Connection con = connection(); PreparedStatement ps = con.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				return keys.next() ? keys.getLong(1) : null;
			}
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private static String sha256Hex(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
