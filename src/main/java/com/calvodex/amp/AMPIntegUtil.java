/*
 * Creates or updates the host resource and login account behind a remote connection. The SSH, VNC,
 * RDP and SQL entry points all hand their names, address, password and OS type to addConnection.
 * addConnection checks the names and resolves the OS type with getOsId. It then either finds the
 * existing rows and rewrites them through editResource and editAccount, or refuses a taken name
 * and inserts new rows through addResource and addAccount. Both paths end in setAccessControl
 * before the ids are reported.
 */
package com.calvodex.amp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ed.PMPAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Adds and edits the host resource and account behind a connection: Ptrx_Resource, its OS type
 * (Ptrx_ResourceSystemMembers), the encrypted password (Ptrx_Passwords), Ptrx_Account, the owner
 * (Ptrx_Owner) and access control (Ptrx_AccessControl). Each add returns JSON with "status" and, when it succeeded,
 * "resource ID" and "account ID"; "message" tells why it failed.
 */
public class AMPIntegUtil {

	private static Logger logger = Logger.getLogger(AMPIntegUtil.class.getName());

	/**
	 * The licence's module properties. An installation whose licence grants no connection count
	 * gets FreeConnections 0.
	 */
	public static Properties getWieldProperties() {
		// The licence's entries are copied into a new Properties, so setting the default below
		// changes only the returned object.
		Properties properties = new Properties();
		Properties moduleProperties = Wield.getInstance().getModuleProperties("LicenseDetails");
		// A licence without a LicenseDetails module yields only the default, {FreeConnections=0}.
		if (moduleProperties != null) {
			properties.putAll(moduleProperties);
		}
		if (properties.getProperty("FreeConnections") == null) {
			properties.setProperty("FreeConnections", "0");
		}
		return properties;
	}

	/**
	 * Saves an SSH connection through addConnection and returns its JSON; isEdit with
	 * oldResourceName and oldAccountName picks the rows to change.
	 */
	static JSONObject addSSHConnection(String userName, String userIPAddress, String resourceName, String accountName, String password,
			String ipAddress, String domainName, Long port, boolean isEdit, String osType, HashMap<String, String> resourceHash,
			HashMap<String, String[]> udfHash, boolean accessControlEnabled, String oldAccountName, String oldResourceName) {
		return addConnection(userName, resourceName, accountName, password, ipAddress, domainName, isEdit, osType,
				accessControlEnabled, oldAccountName, oldResourceName);
	}

	/**
	 * Same path and result as addSSHConnection, for a VNC connection.
	 */
	static JSONObject addVNCConnection(String userName, String userIPAddress, String resourceName, String accountName, String password,
			String ipAddress, String domainName, Long port, boolean isEdit, String osType, HashMap<String, String> resourceHash,
			HashMap<String, String[]> udfHash, boolean accessControlEnabled, String oldAccountName, String oldResourceName) {
		return addConnection(userName, resourceName, accountName, password, ipAddress, domainName, isEdit, osType,
				accessControlEnabled, oldAccountName, oldResourceName);
	}

	/**
	 * Same path and result as addSSHConnection, for an RDP connection.
	 */
	static JSONObject addRDPConnection(String userName, String userIPAddress, String resourceName, String accountName, String password,
			String ipAddress, String domainName, Long port, boolean isEdit, String osType, HashMap<String, String> resourceHash,
			HashMap<String, String[]> udfHash, boolean accessControlEnabled, String oldAccountName, String oldResourceName) {
		return addConnection(userName, resourceName, accountName, password, ipAddress, domainName, isEdit, osType,
				accessControlEnabled, oldAccountName, oldResourceName);
	}

	/**
	 * sqlType is the database's OS type (e.g. "MS SQL Server", "PostgreSQL").
	 */
	static JSONObject addSqlConnection(String userName, String userIPAddress, String resourceName, String accountName, String password,
			String ipAddress, String defaultDb, Long port, boolean isEdit, String sqlType, HashMap<String, String> resourceHash,
			HashMap<String, String[]> udfHash, boolean accessControlEnabled, String oldAccountName, String oldResourceName, Properties mssqlProps,
			String oracleSid, String connectionMode) {
		// No domain is passed for SQL, so an add stores DOMAINNAME null and an edit leaves the
		// stored domain untouched, because editResource writes the domain only when it is
		// non-null.
		return addConnection(userName, resourceName, accountName, password, ipAddress, null, isEdit, sqlType, accessControlEnabled,
				oldAccountName, oldResourceName);
	}

	private static JSONObject addConnection(String userName, String resourceName, String accountName, String password, String ipAddress,
			String domainName, boolean isEdit, String osType, boolean accessControlEnabled, String oldAccountName,
			String oldResourceName) {
		JSONObject result = new JSONObject();
		// Status starts false, so every early return and the catch report failure; it turns true
		// only after every write has finished.
		result.put("status", false);
		try {
			// Null, empty and blank names are rejected before trim is called, so the trims below
			// never see null.
			if (!isValid(resourceName) || !isValid(accountName)) {
				result.put("message", I18N.getMsg("java.amp.addConnection.Failed", new Object[0]));
				return result;
			}
			resourceName = resourceName.trim();
			accountName = accountName.trim();
			// A blank or unknown type gives a null id and the distinct invalid-type message rather
			// than the generic failure.
			Long osId = getOsId(osType);
			if (osId == null) {
				result.put("message", I18N.getMsg("java.amp.addConnection.Failed_invalidType", new Object[0]));
				return result;
			}
			Long resourceId;
			Long accountId;
			if (isEdit) {
				// The old name, when given, locates the stored resource; without it the new name
				// must already exist, as when a connection is saved with its name unchanged.
				resourceId = PersistenceHandler.getResourceId(isValid(oldResourceName) ? oldResourceName : resourceName, null);
				if (resourceId == null) {
					result.put("message", I18N.getMsg("java.amp.addConnection.Failed", new Object[0]));
					return result;
				}
				// A rename onto a name held by another resource fails, e.g. editing resource 7 to
				// a name owned by resource 9; finding id 7 again means the name is unchanged.
				Long sameNameId = PersistenceHandler.getResourceId(resourceName, null);
				if (sameNameId != null && !sameNameId.equals(resourceId)) {
					result.put("message", I18N.getMsg("java.amp.addConnection.Failed", new Object[0]));
					return result;
				}
				// The account is looked up within the found resource only, by the old login name
				// when given, else by the new one.
				accountId = PersistenceHandler.getAccountId(resourceId, isValid(oldAccountName) ? oldAccountName : accountName);
				if (accountId == null) {
					result.put("message", I18N.getMsg("java.amp.addConnection.Failed", new Object[0]));
					return result;
				}
				// Resource and account are rewritten only after both ids are known, so a failed
				// lookup leaves nothing changed.
				editResource(resourceId, resourceName, ipAddress, domainName, osId);
				editAccount(accountId, accountName, password);
			} else {
				// A new resource must not reuse an existing name; the check uses the trimmed name
				// that will be stored.
				if (PersistenceHandler.getResourceId(resourceName, null) != null) {
					result.put("message", I18N.getMsg("java.amp.addConnection.Failed", new Object[0]));
					return result;
				}
				resourceId = addResource(resourceName, ipAddress, domainName, osId, userName);
				accountId = addAccount(resourceId, accountName, password);
			}
			// Runs for both add and edit, so the access flag of every saved connection is applied.
			setAccessControl(resourceId, accessControlEnabled);
			result.put("status", true);
			result.put("resource ID", resourceId);
			result.put("account ID", accountId);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while saving connection " + resourceName, e);
			result.put("status", false);
			result.put("message", I18N.getMsg("java.amp.addConnection.Failed", new Object[0]));
		}
		return result;
	}

	/**
	 * True only for a non-null value with a non-whitespace character: null, "" and "  " are all
	 * invalid.
	 */
	private static boolean isValid(String value) {
		return value != null && !value.trim().isEmpty();
	}

	/**
	 * The OS type id by name or by sync type, case ignored (e.g. "Linux", "ms sql server", "mssql").
	 */
	private static Long getOsId(String osType) throws Exception {
		if (!isValid(osType)) {
			return null;
		}
		// All OS type rows are loaded and scanned in order; the first row matching by OSNAME or
		// SYNCTYPE wins.
		DataObject osTypeDO = PersistenceHandler.getObjects("Ptrx_OSType", (Criteria) null);
		if (osTypeDO == null || !osTypeDO.containsTable("Ptrx_OSType")) {
			return null;
		}
		Iterator<Row> rows = osTypeDO.getRows("Ptrx_OSType");
		while (rows.hasNext()) {
			Row row = rows.next();
			// A row whose OSNAME or SYNCTYPE is null simply fails that comparison, since
			// equalsIgnoreCase returns false for null.
			if (osType.trim().equalsIgnoreCase((String) row.get("OSNAME")) || osType.trim().equalsIgnoreCase((String) row.get("SYNCTYPE"))) {
				return (Long) row.get("OSID");
			}
		}
		return null;
	}

	/**
	 * Two persist calls are made, the resource row first, because its generated RESOURCEID is
	 * needed by the OS membership and owner rows that follow.
	 */
	private static Long addResource(String resourceName, String ipAddress, String domainName, Long osId, String userName) throws Exception {
		DataObject resourceDO = PersistenceHandler.getNewDO();
		Row resourceRow = new Row("Ptrx_Resource");
		resourceRow.set("RESOURCENAME", resourceName);
		resourceRow.set("IPADDRESS", ipAddress);
		resourceRow.set("DOMAINNAME", isValid(domainName) ? domainName : null);
		resourceDO.addRow(resourceRow);
		resourceDO = PersistenceHandler.persistence.add(resourceDO);
		// The id is read from the DataObject returned by add, which is why resourceDO is
		// reassigned above.
		Long resourceId = (Long) resourceDO.getFirstValue("Ptrx_Resource", "RESOURCEID");

		DataObject membersDO = PersistenceHandler.getNewDO();
		Row osRow = new Row("Ptrx_ResourceSystemMembers");
		osRow.set("RESOURCEID", resourceId);
		osRow.set("OSID", osId);
		membersDO.addRow(osRow);
		// The owner is the named user; a null or 0 id falls back to PasstrixliteUtil.getUserId(),
		// and if that is also null or 0 no Ptrx_Owner row is written.
		Long ownerId = PersistenceHandler.getUserId(userName);
		if (ownerId == null || ownerId == 0L) {
			ownerId = PasstrixliteUtil.getUserId();
		}
		if (ownerId != null && ownerId != 0L) {
			Row ownerRow = new Row("Ptrx_Owner");
			ownerRow.set("RESOURCEID", resourceId);
			ownerRow.set("USERID", ownerId);
			membersDO.addRow(ownerRow);
		}
		PersistenceHandler.persistence.add(membersDO);
		return resourceId;
	}

	/**
	 * The password row is added first, because the account row refers to its generated PASSWDID; a
	 * null password is stored as null.
	 */
	private static Long addAccount(Long resourceId, String accountName, String password) throws Exception {
		DataObject passwordDO = PersistenceHandler.getNewDO();
		Row passwordRow = new Row("Ptrx_Passwords");
		passwordRow.set("PASSWORD", encrypt(password));
		passwordDO.addRow(passwordRow);
		passwordDO = PersistenceHandler.persistence.add(passwordDO);
		Long passwordId = (Long) passwordDO.getFirstValue("Ptrx_Passwords", "PASSWDID");

		DataObject accountDO = PersistenceHandler.getNewDO();
		Row accountRow = new Row("Ptrx_Account");
		accountRow.set("RESOURCEID", resourceId);
		accountRow.set("LOGINNAME", accountName);
		accountRow.set("PASSWDID", passwordId);
		accountDO.addRow(accountRow);
		accountDO = PersistenceHandler.persistence.add(accountDO);
		return (Long) accountDO.getFirstValue("Ptrx_Account", "ACCOUNTID");
	}

	private static void editResource(Long resourceId, String resourceName, String ipAddress, String domainName, Long osId) throws Exception {
		// Loads the resource by id; addConnection has just found this id, so a first row is
		// expected.
		DataObject resourceDO = PersistenceHandler.getObjects("Ptrx_Resource", new Criteria(Column.getColumn("Ptrx_Resource", "RESOURCEID"), resourceId, 0));
		Row resourceRow = resourceDO.getFirstRow("Ptrx_Resource");
		resourceRow.set("RESOURCENAME", resourceName);
		resourceRow.set("IPADDRESS", ipAddress);
		// The IP address above is always overwritten, even with null, while for the domain null
		// keeps the stored value and a blank string clears it: "" becomes null, and "corp" is
		// stored as given.
		if (domainName != null) {
			resourceRow.set("DOMAINNAME", isValid(domainName) ? domainName : null);
		}
		resourceDO.updateRow(resourceRow);
		PersistenceHandler.persistence.update(resourceDO);

		DataObject osDO = PersistenceHandler.getObjects("Ptrx_ResourceSystemMembers",
				new Criteria(Column.getColumn("Ptrx_ResourceSystemMembers", "RESOURCEID"), resourceId, 0));
		// The resource's first OS membership row is updated, and a resource with none gets one
		// added, so the OS type is recorded after every edit.
		if (osDO.containsTable("Ptrx_ResourceSystemMembers")) {
			Row osRow = osDO.getFirstRow("Ptrx_ResourceSystemMembers");
			osRow.set("OSID", osId);
			osDO.updateRow(osRow);
			PersistenceHandler.persistence.update(osDO);
		} else {
			Row osRow = new Row("Ptrx_ResourceSystemMembers");
			osRow.set("RESOURCEID", resourceId);
			osRow.set("OSID", osId);
			osDO.addRow(osRow);
			PersistenceHandler.persistence.add(osDO);
		}
	}

	/**
	 * An empty password keeps the stored one.
	 */
	private static void editAccount(Long accountId, String accountName, String password) throws Exception {
		DataObject accountDO = PersistenceHandler.getObjects("Ptrx_Account", new Criteria(Column.getColumn("Ptrx_Account", "ACCOUNTID"), accountId, 0));
		Row accountRow = accountDO.getFirstRow("Ptrx_Account");
		accountRow.set("LOGINNAME", accountName);
		accountDO.updateRow(accountRow);
		PersistenceHandler.persistence.update(accountDO);

		// A null password also keeps the stored one; only a non-empty value is encrypted and
		// written.
		if (password != null && !password.isEmpty()) {
			// PASSWDID comes from the account row loaded above, so the existing password row is
			// updated in place rather than a new one being added.
			Long passwordId = (Long) accountRow.get("PASSWDID");
			DataObject passwordDO = PersistenceHandler.getObjects("Ptrx_Passwords",
					new Criteria(Column.getColumn("Ptrx_Passwords", "PASSWDID"), passwordId, 0));
			Row passwordRow = passwordDO.getFirstRow("Ptrx_Passwords");
			passwordRow.set("PASSWORD", encrypt(password));
			passwordDO.updateRow(passwordRow);
			PersistenceHandler.persistence.update(passwordDO);
		}
	}

	private static String encrypt(String password) throws Exception {
		return (password == null) ? null : PMPAPI.getInstance().getPMPED().encryptPassword(password);
	}

	private static void setAccessControl(Long resourceId, boolean accessControlEnabled) throws Exception {
		DataObject accessDO = PersistenceHandler.getObjects("Ptrx_AccessControl",
				new Criteria(Column.getColumn("Ptrx_AccessControl", "RESOURCEID"), resourceId, 0));
		// An existing row is updated to the given flag either way, while a missing row is created
		// only when enabling, so disabling a resource without one writes nothing; a new row starts
		// without helpdesk approval.
		if (accessDO.containsTable("Ptrx_AccessControl")) {
			Row accessRow = accessDO.getFirstRow("Ptrx_AccessControl");
			accessRow.set("STATUS", accessControlEnabled);
			accessDO.updateRow(accessRow);
			PersistenceHandler.persistence.update(accessDO);
		} else if (accessControlEnabled) {
			Row accessRow = new Row("Ptrx_AccessControl");
			accessRow.set("RESOURCEID", resourceId);
			accessRow.set("STATUS", true);
			accessRow.set("HELPDESK_APPROVAL", false);
			accessDO.addRow(accessRow);
			PersistenceHandler.persistence.add(accessDO);
		}
	}
}
