// Stand-in for the host's persistence handler: the shared persistence object and lookups of users, resources, accounts, audits and rules in the host tables.
package com.adventnet.passtrix;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.passtrix.ed.PMPAPI;
import com.adventnet.passtrix.tasks.PasswordActionNotify;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.net.InetAddress;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class PersistenceHandler {
	private static final Logger LOGGER = Logger.getLogger(PersistenceHandler.class.getName());

	public static Persistence persistence = new Persistence();
	public static Persistence cachedPersistence = persistence;

	/** The database is H2 in PostgreSQL mode and is reported as PostgreSQL. */
	public static boolean isMSSQL = false;
	public static boolean isPGSQL = true;

	/** The port of the RDP/SSH web gateway: setting GATEWAY_PORT (PMPUtils.setGatewayPortProperty keeps it current), default the module's gateway port 9293. */
	public static Long sparkGatewayPort = readGatewayPort();

	private static Long readGatewayPort() {
		String port = PMPUtils.getConfiguration("GATEWAY_PORT");
		return port != null && port.trim().matches("\\d+") ? Long.valueOf(port.trim()) : 9293L;
	}

	// ---- data objects

	public static DataObject getNewDO() {
		return new DataObject();
	}

	public static DataObject update(DataObject dataObject) throws DataAccessException {
		return persistence.update(dataObject);
	}

	public static int delete(Criteria criteria) throws DataAccessException {
		return persistence.delete(criteria);
	}

	public static DataObject getObjects(String tableName, Criteria criteria) throws DataAccessException {
		return persistence.get(tableName, criteria);
	}

	public static DataObject getObjects(String tableName, String columnName, Object value) throws DataAccessException {
		return persistence.get(tableName, new Criteria(Column.getColumn(tableName, columnName), value, 0));
	}

	/** One organisation, so there is no organisation filter to skip. */
	public static DataObject getObjectsSkipMSPCriteria(SelectQueryImpl query) throws DataAccessException {
		return persistence.get(query);
	}

	/** The first row of the table whose column equals the value and that matches the criteria (when given); null when none. */
	public static Row getValueFromTable(String tableName, String columnName, Object value, Criteria criteria) throws DataAccessException {
		Criteria c = new Criteria(Column.getColumn(tableName, columnName), value, 0);
		DataObject dobj = persistence.get(tableName, criteria == null ? c : c.and(criteria));
		return dobj.containsTable(tableName) ? dobj.getFirstRow(tableName) : null;
	}

	public static int getRowCount(String tableName, String columnName) throws Exception {
		return getRowCount(tableName, columnName, null);
	}

	/** Rows of the table matching the criteria whose column is set. */
	public static int getRowCount(String tableName, String columnName, Criteria criteria) throws Exception {
		List<Object> params = new ArrayList<>();
		String sql = "SELECT COUNT(" + RelationalAPI.quote(columnName) + ") FROM " + RelationalAPI.quote(tableName);
		if (criteria != null) {
			sql += " WHERE " + RelationalAPI.getInstance().getCriteriaSQL(criteria, params);
		}
		Long count = PMPUtils.queryLong(sql, params.toArray());
		return count == null ? 0 : count.intValue();
	}

	// ---- users

	/** The user id of the request's authenticated user (AaaLogin), else of the thread's user; null when unknown. */
	public static Long getUserId(HttpServletRequest request) {
		String loginName = request != null ? request.getRemoteUser() : null;
		if (loginName == null) {
			return PasstrixliteUtil.getUserId();
		}
		return PMPUtils.queryLong("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", loginName);
	}

	/** The user id of a login name; 0 when no user has it. */
	public static Long getUserId(String loginName) {
		Long userId = PMPUtils.queryLong("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", loginName);
		return userId == null ? 0L : userId;
	}

	public static String getUserName(Long userId) {
		return PMPUtils.queryString("SELECT NAME FROM AaaLogin WHERE USER_ID = ?", userId);
	}

	public static String getEmail(Long userId) {
		return PMPUtils.queryString("SELECT EMAIL FROM AaaUser WHERE USER_ID = ?", userId);
	}

	/** Whether the thread's user is a known user. */
	public static boolean isUserExists() {
		Long userId = PasstrixliteUtil.getUserId();
		return userId != null && PMPUtils.queryLong("SELECT USER_ID FROM AaaUser WHERE USER_ID = ?", userId) != null;
	}

	/** The domains users log in with (AaaLogin.DOMAINNAME other than the local "-"), by name. */
	public static List<String> getLoginDomains() {
		List<String> domains = new ArrayList<>();
		for (Object name : PMPUtils.queryList("SELECT DISTINCT DOMAINNAME FROM AaaLogin WHERE DOMAINNAME IS NOT NULL AND DOMAINNAME <> '-' AND DOMAINNAME <> '' ORDER BY DOMAINNAME")) {
			domains.add((String) name);
		}
		return domains;
	}

	// ---- resources and accounts

	public static String getResourceName(Long resourceId) {
		return PMPUtils.queryString("SELECT RESOURCENAME FROM Ptrx_Resource WHERE RESOURCEID = ?", resourceId);
	}

	/** The resource id of a resource name; one organisation, so orgId does not narrow it. Null when unknown. */
	public static Long getResourceId(String resourceName, Long orgId) {
		return PMPUtils.queryLong("SELECT RESOURCEID FROM Ptrx_Resource WHERE RESOURCENAME = ?", resourceName);
	}

	public static String getResourceDomain(Long resourceId) {
		return PMPUtils.queryString("SELECT DOMAINNAME FROM Ptrx_Resource WHERE RESOURCEID = ?", resourceId);
	}

	/** The account ids of a resource, in id order. */
	public static ArrayList<Long> getAccountId(long resourceId) {
		ArrayList<Long> ids = new ArrayList<>();
		for (Object id : PMPUtils.queryList("SELECT ACCOUNTID FROM Ptrx_Account WHERE RESOURCEID = ? ORDER BY ACCOUNTID", resourceId)) {
			ids.add(((Number) id).longValue());
		}
		return ids;
	}

	/** The id of the account with this login name on the resource; null when none. */
	public static Long getAccountId(Long resourceId, String accountName) {
		return PMPUtils.queryLong("SELECT ACCOUNTID FROM Ptrx_Account WHERE RESOURCEID = ? AND LOGINNAME = ?", resourceId, accountName);
	}

	public static Long getPasswordId(Long accountId) {
		return PMPUtils.queryLong("SELECT PASSWDID FROM Ptrx_Account WHERE ACCOUNTID = ?", accountId);
	}

	/** The decrypted password; null when none is stored. */
	public static String getPassword(Long passwordId) throws Exception {
		String encrypted = PMPUtils.queryString("SELECT PASSWORD FROM Ptrx_Passwords WHERE PASSWDID = ?", passwordId);
		return encrypted == null ? null : PMPAPI.getInstance().getPMPED().decryptPassword(encrypted);
	}

	/** The OS type name (Ptrx_OSType.OSNAME) of a resource; null when it has none. */
	public static String getOSType(Long resourceId) {
		return PMPUtils.queryString("SELECT o.OSNAME FROM Ptrx_ResourceSystemMembers m JOIN Ptrx_OSType o ON o.OSID = m.OSID WHERE m.RESOURCEID = ?", resourceId);
	}

	public static String getOSType(String resourceName) {
		return PMPUtils.queryString("SELECT o.OSNAME FROM Ptrx_Resource r JOIN Ptrx_ResourceSystemMembers m ON m.RESOURCEID = r.RESOURCEID"
				+ " JOIN Ptrx_OSType o ON o.OSID = m.OSID WHERE r.RESOURCENAME = ?", resourceName);
	}

	public static Long getOsId(String osType) {
		return PMPUtils.queryLong("SELECT OSID FROM Ptrx_OSType WHERE OSNAME = ?", osType);
	}

	/** The sync type (windows, windowsdomain, linux, mssql …) of a resource's OS type; null when it has none. */
	public static String getSyncType(Long resourceId) {
		return PMPUtils.queryString("SELECT o.SYNCTYPE FROM Ptrx_ResourceSystemMembers m JOIN Ptrx_OSType o ON o.OSID = m.OSID WHERE m.RESOURCEID = ?", resourceId);
	}

	/** A resource group whose members are given by criteria (rows in Ptrx_ResourceGroupCriteria) rather than listed. */
	public static boolean isCriteriaGroup(Long groupId) {
		return PMPUtils.queryLong("SELECT COUNT(*) FROM Ptrx_ResourceGroupCriteria WHERE GROUPID = ?", groupId) > 0;
	}

	public static long resourceCount() {
		return PMPUtils.queryLong("SELECT COUNT(*) FROM Ptrx_Resource");
	}

	// ---- audit

	public static DataObject resourceAudit(String resourceName, String accountName, String userName, String ipAddress, String operationName) throws Exception {
		return resourceAudit(resourceName, accountName, userName, ipAddress, operationName, null, null, null, 1, null, null);
	}

	public static DataObject resourceAudit(String resourceName, String accountName, String userName, String ipAddress, String operationName,
			String reason) throws Exception {
		return resourceAudit(resourceName, accountName, userName, ipAddress, operationName, reason, null, null, 1, null, null);
	}

	public static DataObject resourceAudit(String resourceName, String accountName, String userName, String ipAddress, String operationName,
			String reason, String sharedUser, String helpdeskRequestId) throws Exception {
		return resourceAudit(resourceName, accountName, userName, ipAddress, operationName, reason, sharedUser, null, 1, helpdeskRequestId, null);
	}

	public static DataObject resourceAudit(String resourceName, String accountName, String userName, String ipAddress, String operationName,
			String reason, int clientType, Long sessionId) throws Exception {
		return resourceAudit(resourceName, accountName, userName, ipAddress, operationName, reason, null, null, clientType, null, sessionId);
	}

	public static DataObject resourceAudit(String resourceName, String accountName, String userName, String ipAddress, String operationName,
			String reason, String sharedUser, String helpdeskRequestId, int clientType, String requestId) throws Exception {
		return resourceAudit(resourceName, accountName, userName, ipAddress, operationName, reason, sharedUser, helpdeskRequestId, clientType, requestId, null);
	}

	/**
	 * Writes one resource audit row (operation, resource, account, operator, address, reason) into Ptrx_UserAudit and returns
	 * the data object holding it with its new AUDITID.
	 */
	private static DataObject resourceAudit(String resourceName, String accountName, String userName, String ipAddress, String operationName,
			String reason, String sharedUser, String helpdeskRequestId, int clientType, String requestId, Long sessionId) throws Exception {
		Long resourceId = resourceName == null ? null : getResourceId(resourceName, null);
		Long accountId = resourceId == null || accountName == null ? null : getAccountId(resourceId, accountName);
		Long userId = getUserId(userName);
		Row row = auditRow(operationName, userName, ipAddress, reason);
		row.set("RESOURCENAME", resourceName);
		row.set("RESOURCEID", resourceId == null ? 0L : resourceId);
		row.set("ACCOUNTNAME", accountName == null ? "N/A" : accountName);
		row.set("LOGINNAME", accountName == null ? "N/A" : accountName);
		row.set("ACCOUNTID", accountId == null ? 0L : accountId);
		row.set("LUSER", userName);
		row.set("OPERATEDBY", userId != 0L ? PMPUtils.getUserAuditName(userId) : userName);
		row.set("NAME", sharedUser == null ? "N/A" : sharedUser);
		row.set("OSTYPE", resourceName == null ? null : getOSType(resourceName));
		row.set("HELPDESKREQUESTID", helpdeskRequestId != null ? helpdeskRequestId : requestId);
		row.set("CLIENTTYPE", clientType);
		row.set("SESSION_ID", sessionId);
		DataObject dobj = getNewDO();
		dobj.addRow(row);
		dobj = update(dobj);
		if (AuditConstants.passwordRetrieved.equals(operationName) && accountId != null) {
			// the owner's notice of a password access, as the module's own connection audit sends it
			PasswordActionNotify.updatePasswordAction(accountId, "PASS_ACCESSED", null, userName, ipAddress, System.currentTimeMillis(), reason);
		}
		return dobj;
	}

	public static DataObject userAudit(String userName, String name, String ipAddress, String operationName) throws Exception {
		return userAudit(userName, name, ipAddress, operationName, null);
	}

	/** Writes one user audit row: the user it is about or who did it, the other party or "N/A", address, operation, reason. */
	public static DataObject userAudit(String userName, String name, String ipAddress, String operationName, String reason) throws Exception {
		Row row = auditRow(operationName, userName, ipAddress, reason);
		row.set("NAME", name);
		row.set("OPERATEDBY", userName);
		row.set("RESOURCENAME", "N/A");
		DataObject dobj = getNewDO();
		dobj.addRow(row);
		return update(dobj);
	}

	private static Row auditRow(String operationName, String userName, String ipAddress, String reason) throws Exception {
		Row row = new Row(MSPUtil.getAuditTableName());
		row.set("OPERATIONNAME", operationName);
		row.set("OPERATIONTYPE", AuditUtils.registerOperation(operationName));
		row.set("USERNAME", userName);
		row.set("IPADDRESS", ipAddress);
		row.set("REASON", reason);
		row.set("LASTACCESSEDTIME", new Timestamp(System.currentTimeMillis()));
		return row;
	}

	/** Records that the user retrieved the password of the account (Ptrx_PasswordAccessed). */
	public static void PasswordAccessed(String resourceName, String accountName, long userId) throws Exception {
		Long accountId = getAccountId(getResourceId(resourceName, null), accountName);
		if (accountId == null) {
			LOGGER.log(Level.INFO, "No account {0} on resource {1}; password access not recorded", new Object[] { accountName, resourceName });
			return;
		}
		PMPUtils.execute("INSERT INTO Ptrx_PasswordAccessed (ACCOUNTID, USER_ID, ACCESSEDTIME) VALUES (?, ?, ?)", accountId, userId,
				new Timestamp(System.currentTimeMillis()));
	}

	// ---- password rules

	/** The name of the default password policy (setting DEFAULT_PASSWORD_POLICY); null when none was set. */
	public static String getDefaultRule() {
		return PMPUtils.getConfiguration("DEFAULT_PASSWORD_POLICY");
	}

	public static void setDefaultRule(String ruleName) {
		PMPUtils.updateConfiguration("DEFAULT_PASSWORD_POLICY", ruleName);
	}

	/**
	 * The id of the default password rule (setting DEFAULT_PASSWDRULEID). The first call without the setting takes the next
	 * free Ptrx_PasswordRule id and keeps it, so every later call answers the same id.
	 */
	public static synchronized Long getDefaultPasswordRuleId() {
		String id = PMPUtils.getConfiguration("DEFAULT_PASSWDRULEID");
		if (id != null && id.trim().matches("\\d+")) {
			return Long.valueOf(id.trim());
		}
		Long next = PMPUtils.queryLong("SELECT COALESCE(MAX(PASSWDRULEID), 0) + 1 FROM Ptrx_PasswordRule");
		PMPUtils.updateConfiguration("DEFAULT_PASSWDRULEID", String.valueOf(next));
		return next;
	}

	public static DataObject getRuleDO(Long ruleId) throws DataAccessException {
		return persistence.get("Ptrx_PasswordRule", new Criteria(Column.getColumn("Ptrx_PasswordRule", "PASSWDRULEID"), ruleId, 0));
	}

	// ---- product

	/** Setting BUILD_NUMBER, else the build number of the product details (ACColumnConfiguration "ampbuildnumber"). */
	public static String getProductBuildNumber() {
		String build = PMPUtils.getConfiguration("BUILD_NUMBER");
		return build != null ? build : PMPUtils.queryString("SELECT STATIC_TEXT FROM ACColumnConfiguration WHERE COLUMNALIAS = ?", "ampbuildnumber");
	}

	/** The server's address as users reach it: setting ACCESS_URL, else http://<this host>:<setting http.port, 8080> (the port the start program serves). */
	public static String getAccessURL() throws Exception {
		String url = PMPUtils.getConfiguration("ACCESS_URL");
		if (url != null && !url.trim().isEmpty()) {
			return url.trim();
		}
		String port = PMPUtils.getConfiguration("http.port");
		return "http://" + InetAddress.getLocalHost().getHostName() + ":" + (port == null ? "8080" : port.trim());
	}
}
