/*
 * Exercises the connection features end to end against the running program. Most tests build their
 * fixtures through connection(): it adds a resource and account through AMPIntegUtil as the
 * licence-checked handler would, then stores the connection type and default advanced settings
 * over HTTP. Each test then drives HTTP endpoints as admin or user2 and checks both the answers
 * and the database rows and audit entries behind them. Names come from unique(), so tests share
 * one server and database without clashing; tests that change shared settings, type mappings or
 * the static gateway port restore them in finally blocks.
 */
package com.calvodex.amp;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ed.PMPAPI;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs C1–C11: connections added behind the licence check, tiles, favourites, access, launch, audits, settings. */
class ConnectionJobsTest extends AmpTestBase {
	/** C1 behind the licence check: AMPIntegUtil called as AMPRequestUtils calls it (port 22, admin adding from 127.0.0.1). */
	private static JSONObject add(String type, String name, String account, String password, String ip, String os, boolean isEdit,
			String oldAccount, String oldName, boolean accessControl) {
		// Empty resource and user-defined-field maps, so no extra attributes are sent with the
		// add.
		HashMap<String, String> resourceHash = new HashMap<>();
		HashMap<String, String[]> udfHash = new HashMap<>();
		switch (type) {
		case "ssh":
			return AMPIntegUtil.addSSHConnection("admin", "127.0.0.1", name, account, password, ip, null, 22L, isEdit, os, resourceHash, udfHash, accessControl, oldAccount, oldName);
		case "vnc":
			return AMPIntegUtil.addVNCConnection("admin", "127.0.0.1", name, account, password, ip, null, 22L, isEdit, os, resourceHash, udfHash, accessControl, oldAccount, oldName);
		case "rdp":
			return AMPIntegUtil.addRDPConnection("admin", "127.0.0.1", name, account, password, ip, null, 22L, isEdit, os, resourceHash, udfHash, accessControl, oldAccount, oldName);
		default:
			// Any other type goes through the SQL add, which takes three more trailing arguments,
			// all null here.
			return AMPIntegUtil.addSqlConnection("admin", "127.0.0.1", name, account, password, ip, null, 22L, isEdit, os, resourceHash, udfHash, accessControl, oldAccount, oldName, null, null, null);
		}
	}

	/** C1 behind the licence check: the resource and account through AMPIntegUtil, the type row and default settings; answers {resourceId, accountId}. */
	private static long[] connection(String type, String os, String name, String account, boolean accessControl) throws Exception {
		// The password is pw-<name>, which c1 decrypts to check that it was stored.
		JSONObject added = add(type, name, account, "pw-" + name, "127.0.0.1", os, false, null, null, accessControl);
		assertTrue(added.getBoolean("status"), added.toString());
		// The add reports its ids under keys that contain spaces: "resource ID" and "account ID".
		long[] ids = { added.getLong("resource ID"), added.getLong("account ID") };
		// Links the resource to its type in AMP_CONNECTION_DETAILS, which the join in c1 reads.
		api("admin", "/api/AMPRequestUtils/updateConnectionDetails", pairs("resourceId", ids[0], "connectionType", type));
		String saved = api("admin", "/api/ConnectionsAdvSettingsUtils/setConnectionAdvSettings",
				pairs("resourceId", ids[0], "accountId", ids[1], "protocol", type));
		// Default advanced settings are saved for ssh, rdp and vnc, but the call answers false for
		// sql, which has no settings table in c1's list.
		assertEquals(!type.equals("sql"), Boolean.parseBoolean(saved));
		return ids;
	}

	/**
	 * The resource is named with a unique id of the type, the account is acc-<resource>, and
	 * access control is off.
	 */
	private static long[] connection(String type, String os) throws Exception {
		String name = unique(type);
		return connection(type, os, name, "acc-" + name, false);
	}

	/**
	 * Reads back the stored name, because audit rows identify resources by name.
	 */
	private static String resourceName(long resourceId) throws Exception {
		return (String) rows("SELECT RESOURCENAME FROM Ptrx_Resource WHERE RESOURCEID = ?", resourceId).get(0).get("RESOURCENAME");
	}

	@Test
	void c1AddRefusedByLicenceThenAddedAndEditedBehindIt() throws Exception {
		String refused = unique("ssh");
		// Adding through the browser handler is refused by the licence check, and no resource row
		// is left behind.
		JSONObject answer = new JSONObject(api("admin", "/api/AMPRequestUtils/addConnectionHandler/ssh", pairs("addConnUsername", "root",
				"addConnPassword", "pw", "addConnConnectionName", refused, "addConnIPAddress", "127.0.0.1", "addConnPort", "22")));
		assertFalse(answer.getBoolean("IS_SUCCESS"));
		assertEquals("amp.ImportConnectionAction.Only_resources_are_allowed", answer.getString("MESSAGE"));
		assertTrue(rows("SELECT 1 FROM Ptrx_Resource WHERE RESOURCENAME = ?", refused).isEmpty());

		// Each entry gives the type, the OS name and the per-type settings table; sql has none, so
		// its table is null.
		String[][] types = { { "ssh", "Linux", "AMP_CONNECTION_SSH_SETTINGS" }, { "rdp", "Windows", "AMP_CONNECTION_RDP_SETTINGS" },
				{ "vnc", "Windows", "AMP_CONNECTION_VNC_SETTINGS" }, { "sql", "MS SQL Server", null } };
		for (String[] type : types) {
			String name = unique(type[0]);
			// VNC gets the account name anonymous, and the other types get dba.
			long[] ids = connection(type[0], type[1], name, type[0].equals("vnc") ? "anonymous" : "dba", false);
			// One join shows that the OS membership, admin ownership, password and connection type
			// were all stored for the new account.
			Map<String, Object> row = rows("SELECT r.IPADDRESS, a.LOGINNAME, p.PASSWORD, o.OSNAME, w.USERID, t.CONNECTION_TYPE FROM Ptrx_Resource r"
					+ " JOIN Ptrx_Account a ON a.RESOURCEID = r.RESOURCEID JOIN Ptrx_Passwords p ON p.PASSWDID = a.PASSWDID"
					+ " JOIN Ptrx_ResourceSystemMembers m ON m.RESOURCEID = r.RESOURCEID JOIN Ptrx_OSType o ON o.OSID = m.OSID"
					+ " JOIN Ptrx_Owner w ON w.RESOURCEID = r.RESOURCEID JOIN AMP_CONNECTION_DETAILS d ON d.RESOURCE_ID = r.RESOURCEID"
					+ " JOIN AMP_CONNECTION_TYPE_DETAILS t ON t.CONNECTION_TYPE_ID = d.CONNECTION_TYPE_ID WHERE r.RESOURCENAME = ? AND a.ACCOUNTID = ?",
					name, ids[1]).get(0);
			assertEquals(type[1], row.get("OSNAME"));
			assertEquals(type[0], row.get("CONNECTION_TYPE"));
			assertEquals(userId("admin"), ((Number) row.get("USERID")).longValue());
			// The stored password is encrypted and must decrypt to what was sent.
			assertEquals("pw-" + name, PMPAPI.getInstance().getPMPED().decryptPassword((String) row.get("PASSWORD")));
			if (type[2] != null) {
				// Exactly one default settings row for the account and resource.
				assertEquals(1, rows("SELECT 1 FROM " + type[2] + " WHERE ACCOUNT_ID = ? AND RESOURCE_ID = ?", ids[1], ids[0]).size());
			}
		}

		// Edit: renamed, new address, empty password keeps the stored one, access control switched on.
		String name = unique("ssh");
		long[] ids = connection("ssh", "Linux", name, "root", false);
		String renamed = name + "-renamed";
		// isEdit true, together with oldAccount root and oldName, identifies the rows to change.
		JSONObject edited = add("ssh", renamed, "root2", "", "127.0.0.2", "Linux", true, "root", name, true);
		assertTrue(edited.getBoolean("status"));
		// An edit keeps the resource id rather than creating a new resource.
		assertEquals(ids[0], edited.getLong("resource ID"));
		Map<String, Object> row = rows("SELECT r.RESOURCENAME, r.IPADDRESS, a.LOGINNAME, p.PASSWORD, c.STATUS FROM Ptrx_Account a JOIN Ptrx_Resource r"
				+ " ON r.RESOURCEID = a.RESOURCEID JOIN Ptrx_Passwords p ON p.PASSWDID = a.PASSWDID JOIN Ptrx_AccessControl c ON c.RESOURCEID = r.RESOURCEID"
				+ " WHERE a.ACCOUNTID = ?", ids[1]).get(0);
		// STATUS comes from Ptrx_AccessControl, whose row exists because accessControl was true.
		assertEquals(List.of(renamed, "127.0.0.2", "root2", true), List.of(row.get("RESOURCENAME"), row.get("IPADDRESS"), row.get("LOGINNAME"), row.get("STATUS")));
		// Still pw-<name> from the first add.
		assertEquals("pw-" + name, PMPAPI.getInstance().getPMPED().decryptPassword((String) row.get("PASSWORD")));
	}

	@Test
	void c1AddRejectsDuplicateNameUnknownTypeAndMissingEditTarget() throws Exception {
		long[] ids = connection("rdp", "Windows");
		String existing = resourceName(ids[0]);
		// A second add under an existing resource name fails.
		assertFalse(add("rdp", existing, "x", "pw", "127.0.0.1", "Windows", false, null, null, false).getBoolean("status"));
		String unknown = unique("ftp");
		// An OS name that no type knows fails with the invalidType message key.
		JSONObject badType = add("sql", unknown, "x", "pw", "127.0.0.1", "NoSuchDb", false, null, null, false);
		assertEquals("java.amp.addConnection.Failed_invalidType", badType.getString("message"));
		// An edit whose old resource does not exist fails and creates nothing under the new name.
		assertFalse(add("ssh", unknown, "x", "pw", "127.0.0.1", "Linux", true, null, unknown, false).getBoolean("status"));
		assertTrue(rows("SELECT 1 FROM Ptrx_Resource WHERE RESOURCENAME = ?", unknown).isEmpty());
		// The add is not served to the browser: only the licence-checked handler reaches it.
		assertEquals(404, post("admin", "/api/AMPIntegUtil/addSSHConnection", Map.of()).statusCode());
	}

	@Test
	void c2TilesAndC10PerUserConnectionTypes() throws Exception {
		long[] ssh = connection("ssh", "Linux");
		long[] rdp = connection("rdp", "Windows");
		// Admin's tiles are keyed by the account id as a string.
		JSONObject tiles = new JSONObject(api("admin", "/api/ConnectionUtils/fetchAccounts", Map.of()));
		JSONObject tile = tiles.getJSONObject("CONNECTION_MAP").getJSONObject(String.valueOf(ssh[1]));
		assertEquals("SSH", tile.getString("PROTOCOL"));
		assertEquals(resourceName(ssh[0]), tile.getString("CONNECTION_NAME"));
		assertEquals("ssh-icon.svg", tile.getString("ICON"));
		JSONObject one = new JSONObject(api("admin", "/api/ConnectionUtils/getConnectionTileModelForAccount", pairs("accountId", rdp[1], "userId", userId("admin"))));
		assertEquals("RDP", one.getString("PROTOCOL"));
		// The type list holds four entries for the unrestricted admin.
		assertEquals(4, new JSONObject(api("admin", "/api/ConnectionUtils/getAMPConnectionTypes", Map.of())).getJSONArray("amp_connection_type_details").length());
		// Tile status 1 is answered as the JSON string waiting_for_approval, quotes included.
		assertEquals("\"waiting_for_approval\"", api("admin", "/api/ConnectionUtils/getConnectionTileStatus", pairs("status", 1)));

		long user2 = userId("user2");
		long admin = userId("admin");
		// Highest audit id before the change, or 0 on an empty table, so that only audits made by
		// the edit are counted below.
		Object lastAudit = rows("SELECT COALESCE(MAX(AUDITID), 0) M FROM Ptrx_UserAudit").get(0).get("M");
		try {
			// userId carries two ids separated by a comma, one of them the admin's own.
			JSONObject result = new JSONObject(api("admin", "/api/AMPUtils/editConnectionTypeForUser", "connType=ssh&userId=" + user2 + "," + admin));
			assertTrue(result.getBoolean("IS_SUCCESS"));
			assertEquals(List.of(Map.of("CONNECTION_TYPE", "ssh")), rows("SELECT t.CONNECTION_TYPE FROM AMP_CONNECTION_TYPE_USER_MAPPING m JOIN"
					+ " AMP_CONNECTION_TYPE_DETAILS t ON t.CONNECTION_TYPE_ID = m.CONNECTION_TYPE_ID WHERE m.USER_ID = ?", user2));
			// The admin's id in that list gets no mapping.
			assertTrue(rows("SELECT 1 FROM AMP_CONNECTION_TYPE_USER_MAPPING WHERE USER_ID = ?", admin).isEmpty());
			// Only the user whose types changed is audited, not the administrator after it.
			List<Map<String, Object>> audited = rows("SELECT USERNAME FROM Ptrx_UserAudit WHERE OPERATIONNAME = 'Connection Type Associated' AND AUDITID > ?", lastAudit);
			assertEquals(List.of(Map.of("USERNAME", "user2")), audited);
			assertEquals("[\"ssh\"]", api("admin", "/api/AMPUtils/getUserBasedConnectionTypesNames", pairs("userId", user2, "isName", true)));
			assertEquals("[\"ssh\"]", new JSONObject(api("user2", "/api/ConnectionUtils/getUserBasedAMPConnectionTypes", pairs("userId", user2)))
					.getJSONArray("amp_connection_type_details").toString());
			JSONObject map = new JSONObject(api("user2", "/api/ConnectionUtils/fetchAccounts", Map.of())).getJSONObject("CONNECTION_MAP");
			assertTrue(map.has(String.valueOf(ssh[1])));
			assertFalse(map.has(String.valueOf(rdp[1])));
			// An admin's types are never restricted; an empty type list changes nothing.
			assertFalse(new JSONObject(api("admin", "/api/AMPUtils/editConnectionTypeForUser", "userId=" + admin + "&connType=rdp")).getBoolean("IS_SUCCESS"));
			assertFalse(new JSONObject(api("admin", "/api/AMPUtils/editConnectionTypeForUser", "userId=" + user2)).getBoolean("IS_SUCCESS"));
		} finally {
			// Removes user2's restriction, so other tests see every type for user2.
			sql("DELETE FROM AMP_CONNECTION_TYPE_USER_MAPPING WHERE USER_ID = ?", user2);
		}
	}

	@Test
	void c3Favourites() throws Exception {
		long[] rdp = connection("rdp", "Windows");
		long user2 = userId("user2");
		// One body of account and user serves the add, the check and the removal.
		String ids = pairs("accountId", rdp[1], "userId", user2);
		assertEquals("{\"STATUS\":true}", api("user2", "/api/ConnectionUtils/addToFavourite", ids));
		assertEquals("true", api("user2", "/api/ConnectionUtils/isFavourite", ids));
		JSONObject model = new JSONObject(api("user2", "/api/ConnectionUtils/getFavouriteConnections", pairs("userId", user2))).getJSONObject("MODEL");
		// A favourite tile's FAVOURITE_CLASS contains filled.
		assertTrue(model.getJSONObject("CONNECTION_MAP").getJSONObject(String.valueOf(rdp[1])).getString("FAVOURITE_CLASS").contains("filled"));
		JSONObject adminModel = new JSONObject(api("admin", "/api/ConnectionUtils/getFavouriteConnections", pairs("userId", userId("admin")))).getJSONObject("MODEL");
		// Favourites are per user: user2's favourite does not appear in admin's model.
		assertFalse(adminModel.getJSONObject("CONNECTION_MAP").has(String.valueOf(rdp[1])));
		assertEquals("{\"STATUS\":true}", api("user2", "/api/ConnectionUtils/removeFromFavourite", ids));
		assertEquals("false", api("user2", "/api/ConnectionUtils/isFavourite", ids));
		// Removal deletes the row rather than marking it.
		assertTrue(rows("SELECT 1 FROM Ptrx_FavouritePasswords WHERE ACCOUNTID = ?", rdp[1]).isEmpty());
	}

	@Test
	void c4AccessAndCheckoutFollowOwnerAndRequests() throws Exception {
		// Access control is on, so users other than the owner need a request.
		long[] rdp = connection("rdp", "Windows", unique("rdp"), "adm", true);
		String account = pairs("ACCOUNT_ID", rdp[1]);
		assertEquals("true", api("admin", "/api/ConnectionUtils/isConnectionAccessable", account));
		assertEquals("false", api("user2", "/api/ConnectionUtils/isConnectionAccessable", account));
		assertEquals("false", api("user2", "/api/ConnectionUtils/isCheckoutAllowed", account));
		// When access is denied, the launch models answer only the is_accessable flag.
		assertEquals("{\"is_accessable\":false}", api("user2", "/api/RAIL/getRAILModel", account));
		assertEquals("{\"is_accessable\":false}", api("user2", "/api/SSH/getSSHModel", account));
		Object passwordId = rows("SELECT PASSWDID FROM Ptrx_Account WHERE ACCOUNTID = ?", rdp[1]).get(0).get("PASSWDID");
		// A release request by user2 with STATUS 2: checkout is allowed, but connecting is not
		// yet.
		long request = sql("INSERT INTO Ptrx_RequestRelease (PASSWDID, USER_ID, STATUS) VALUES (?, ?, 2)", passwordId, userId("user2"));
		assertEquals("true", api("user2", "/api/ConnectionUtils/isCheckoutAllowed", account));
		assertEquals("false", api("user2", "/api/ConnectionUtils/isConnectionAccessable", account));
		// At STATUS 3 the same request opens the connection and no longer allows checkout.
		sql("UPDATE Ptrx_RequestRelease SET STATUS = 3 WHERE REQUESTID = ?", request);
		assertEquals("true", api("user2", "/api/ConnectionUtils/isConnectionAccessable", account));
		assertEquals("false", api("user2", "/api/ConnectionUtils/isCheckoutAllowed", account));
		// Without ACCOUNT_ID the call fails with 500.
		assertEquals(500, post("user2", "/api/ConnectionUtils/isConnectionAccessable", Map.of()).statusCode());
	}

	@Test
	void c5LaunchModelsAuditTheRetrievalAndCarryTheGatewayParameters() throws Exception {
		// The SSO value is kept both bare, for the rdp PARAM check, and as a Cookie header value.
		String sso = sso("admin"), cookie = "JSESSIONIDSSO=" + sso;
		String[][] types = { { "rdp", "Windows", "RAIL/getRAILModel" }, { "ssh", "Linux", "SSH/getSSHModel" },
				{ "sql", "PostgreSQL", "SQL/getSQLModel" }, { "vnc", "Windows", "VNC/getVNCModel" } };
		for (String[] type : types) {
			long[] ids = connection(type[0], type[1]);
			// CLIENT has no cookie store, so the Cookie header set here is the only link to the
			// SSO session.
			JSONObject model = new JSONObject(ok(post(CLIENT, request("admin", "/api/" + type[2]).header("Cookie", cookie), "ACCOUNT_ID=" + ids[1])));
			assertTrue(model.getBoolean("is_accessable"));
			assertEquals(ids[0], model.getLong("RESOURCE_ID"));
			assertEquals("127.0.0.1", model.getString("DNS_NAME"));
			// The model's GATEWAY_PORT equals the port the gateway settings report.
			assertEquals(new JSONObject(api("admin", "/api/AMPUtils/getGatewaySettings", Map.of())).getJSONObject("data").getLong("port"), model.getLong("GATEWAY_PORT"));
			List<Map<String, Object>> audits = audits("RESOURCENAME = ?", resourceName(ids[0]));
			// Fetching the model audits a password retrieval, and the AUDITID of that entry goes
			// into PARAM.
			assertEquals("Password Retrieved", audits.get(audits.size() - 1).get("OP"));
			String param = model.getString("PARAM");
			// PARAM begins with resourceId and then accountId; the auditId check includes the
			// surrounding & so that the id is matched whole.
			assertTrue(param.startsWith("resourceId=" + ids[0] + "&accountId=" + ids[1]), param);
			assertTrue(param.contains("&auditId=" + audits.get(audits.size() - 1).get("AUDITID") + "&"), param);
			switch (type[0]) {
			case "rdp":
				// RDP's PARAM carries the SSO value, and its ELEMENT_ID is CONN_<account id>.
				assertTrue(param.contains("&sessionIdFromSSO=" + sso + "&"), param);
				assertEquals("CONN_" + ids[1], model.getString("ELEMENT_ID"));
				break;
			case "ssh":
				assertTrue(param.contains("&protocol=SSH&") && param.contains("&terminalType=xterm"), param);
				break;
			case "sql":
				// The OS name chosen for the resource reappears as dbType and DB_TYPE.
				assertTrue(param.contains("&protocol=SQL&dbType=PostgreSQL&"), param);
				assertEquals("PostgreSQL", model.getString("DB_TYPE"));
				break;
			default:
				assertTrue(param.contains("&protocol=VNC&") && param.contains("&share=false"), param);
			}
		}
	}

	@Test
	void c6HelpDeskTicketGatesTheLaunch() throws Exception {
		long[] ssh = connection("ssh", "Linux");
		String name = resourceName(ssh[0]);
		Object passwordId = rows("SELECT PASSWDID FROM Ptrx_Account WHERE ACCOUNTID = ?", ssh[1]).get(0).get("PASSWDID");
		String open = name + "-open";
		String closed = name + "-closed";
		// MERGE keyed on TICKET_ID updates a ticket that already exists instead of failing; the
		// open ticket is tied to the account, and the closed one has STATUS CLOSED.
		sql("MERGE INTO Ptrx_HelpDeskTicket (TICKET_ID, ACCOUNTID) KEY (TICKET_ID) VALUES (?, ?)", open, ssh[1]);
		sql("MERGE INTO Ptrx_HelpDeskTicket (TICKET_ID, STATUS) KEY (TICKET_ID) VALUES (?, 'CLOSED')", closed);
		// TICKET_ID is placed last and left empty, so each call appends its ticket id.
		String params = pairs("REASON", "maintenance", "PASSWORD_ID", passwordId, "PROTOCOL", "SSH", "ACCOUNT_ID", ssh[1]) + "&TICKET_ID=";
		// The integration is switched on only inside try, and finally removes it, so other tests
		// run with it off.
		setting("HELPDESK_INTEGRATION", "true");
		try {
			JSONObject granted = new JSONObject(api("admin", "/api/AMPUtils/getHelpDeskStatus", params + open));
			assertTrue(granted.getBoolean("IS_SUCCESS"));
			Map<String, Object> audit = audits("RESOURCENAME = ?", name).get(0);
			// A granted launch audits a retrieval with the ticket id stored in HELPDESKREQUESTID.
			assertEquals(List.of("Password Retrieved", open), List.of(audit.get("OP"), audit.get("HELPDESKREQUESTID")));
			// The reason keeps the given text after a " : " separator.
			assertTrue(((String) audit.get("REASON")).endsWith(" : maintenance"));
			String param = granted.getJSONObject("CONNECTION_MODEL").getString("PARAM");
			assertTrue(param.contains("&auditId=" + audit.get("AUDITID") + "&") && param.contains("&protocol=SSH&"), param);
			// The launch model reuses that audit instead of adding a second retrieval entry.
			assertEquals(1, audits("RESOURCENAME = ?", name).size());

			assertEquals("{\"IS_SUCCESS\":false}", api("admin", "/api/AMPUtils/getHelpDeskStatus", params + closed));
			// The refusal for the closed ticket is audited as the second row.
			audit = audits("RESOURCENAME = ?", name).get(1);
			assertEquals(List.of("Password Retrieve Failed", closed), List.of(audit.get("OP"), audit.get("HELPDESKREQUESTID")));
		} finally {
			setting("HELPDESK_INTEGRATION", null);
		}
		// With the integration off no ticket is valid.
		assertEquals("{\"IS_SUCCESS\":false}", api("admin", "/api/AMPUtils/getHelpDeskStatus", params + open));
	}

	@Test
	void c7SessionEventsAreAuditedPerTypeAndOperation() throws Exception {
		String sso = sso("admin"), cookie = "JSESSIONIDSSO=" + sso;
		long[] ssh = connection("ssh", "Linux");
		long[] sql = connection("sql", "MySQL Server");
		String sshName = resourceName(ssh[0]);
		String body = "ipAddress=127.0.0.5&reason=operator+note&id=";
		// Only this first call sends the SSO cookie, and its audit's SESSION_ID is matched below
		// against the AaaAccHttpSession row for that SSO id.
		assertTrue(new JSONObject(ok(post(CLIENT, request("admin", "/api/ConnectionUtils/addAudit").header("Cookie", cookie), body + ssh[1] + "&type=SSH&operationType=SESSION_STARTED"))).getBoolean("IS_SUCCESS"));
		assertTrue(new JSONObject(api("admin", "/api/ConnectionUtils/addAudit", body + ssh[1] + "&type=SSH&operationType=SESSION_FAILED")).getBoolean("IS_SUCCESS"));
		assertTrue(new JSONObject(api("admin", "/api/ConnectionUtils/addAudit", body + sql[1] + "&type=SQL&operationType=SESSION_TERMINATED")).getBoolean("IS_SUCCESS"));
		List<Map<String, Object>> audits = audits("RESOURCENAME = ?", sshName);
		// An SSH start stores a fixed reason key instead of the operator's text.
		assertEquals(List.of("Session Started", "amp.audit_reason.ssh_session_created"), List.of(audits.get(0).get("OP"), audits.get(0).get("REASON")));
		Object session = rows("SELECT SESSION_ID FROM AaaAccHttpSession WHERE SSO_ID = ?", sso).get(0).get("SESSION_ID");
		assertEquals(session, audits.get(0).get("SESSION_ID"));
		// A failure keeps the operator's reason.
		assertEquals(List.of("Session Failed", "operator note"), List.of(audits.get(1).get("OP"), audits.get(1).get("REASON")));
		assertEquals("Session Terminated", audits("RESOURCENAME = ?", resourceName(sql[0])).get(0).get("OP"));

		// Join and playback events name the connection through the audit id of the session they follow.
		Object sessionAudit = audits.get(0).get("AUDITID");
		// Join and playback both pass the session audit's id as id, and both are recorded as
		// SSH_-prefixed types.
		assertTrue(new JSONObject(api("admin", "/api/ConnectionUtils/addAudit", body + sessionAudit + "&type=SSH_JOIN&operationType=SESSION_STARTED")).getBoolean("IS_SUCCESS"));
		assertTrue(new JSONObject(api("admin", "/api/ConnectionUtils/addAudit", body + sessionAudit + "&type=SSH_PLAYBACK&operationType=SESSION_STARTED")).getBoolean("IS_SUCCESS"));
		audits = audits("RESOURCENAME = ?", sshName);
		// The join and playback entries land on the same resource as its third and fourth audit
		// rows.
		assertEquals(List.of("Session Joined", "Session Playback"), List.of(audits.get(2).get("OP"), audits.get(3).get("OP")));

		// SQL starts, unknown types and unknown accounts audit nothing; a missing type fails the call.
		for (String bad : new String[] { sql[1] + "&type=SQL&operationType=SESSION_STARTED", ssh[1] + "&type=FTP&operationType=SESSION_STARTED",
				"-42&type=RDP&operationType=SESSION_STARTED" }) {
			// Each refused call answers IS_SUCCESS false.
			assertFalse(new JSONObject(api("admin", "/api/ConnectionUtils/addAudit", body + bad)).getBoolean("IS_SUCCESS"), bad);
		}
		// Still four entries, because the refused calls audited nothing.
		assertEquals(4, audits("RESOURCENAME = ?", sshName).size());
		// A request with no type parameter at all fails with 500 instead of answering false.
		assertEquals(500, post(CLIENT, request("admin", "/api/ConnectionUtils/addAudit"), body + ssh[1] + "&operationType=SESSION_STARTED").statusCode());
	}

	@Test
	void c8SftpAndCustomLoginAudit() throws Exception {
		long[] ssh = connection("ssh", "Linux");
		long[] rdp = connection("rdp", "Windows");
		String name = resourceName(ssh[0]);
		// The account's login name, expected in the retrieval audit's ACCOUNTNAME.
		String account = (String) rows("SELECT LOGINNAME FROM Ptrx_Account WHERE ACCOUNTID = ?", ssh[1]).get(0).get("LOGINNAME");
		String params = pairs("RESOURCEID", ssh[0], "reason", "upload logs", "userId", userId("admin"), "userName", "admin", "dnsName", "127.0.0.1");
		// Given an account, the SFTP audit records a retrieval of its password; the answer is the
		// new audit id as plain text.
		long retrieved = Long.parseLong(api("admin", "/api/AMPUtils/getAuditIdSFTP", params + "&" + pairs("ACCOUNTID", ssh[1], "accountName", account)));
		// With isLoggedInUser the user's own login is audited as entered, under ACCOUNTNAME admin.
		long entered = Long.parseLong(api("admin", "/api/AMPUtils/getAuditIdSFTP", params + "&isLoggedInUser=true"));
		List<Map<String, Object>> audits = audits("RESOURCENAME = ?", name);
		// Audits come back in id order, so the retrieval comes before the entry.
		assertEquals(List.of(retrieved, entered), List.of(((Number) audits.get(0).get("AUDITID")).longValue(), ((Number) audits.get(1).get("AUDITID")).longValue()));
		assertEquals(List.of("Password Retrieved", account), List.of(audits.get(0).get("OP"), audits.get(0).get("ACCOUNTNAME")));
		// This path separates the reason with " - ", not the " : " of the help-desk path.
		assertTrue(((String) audits.get(0).get("REASON")).endsWith(" - upload logs"));
		assertEquals(List.of("Password Entered", "admin"), List.of(audits.get(1).get("OP"), audits.get(1).get("ACCOUNTNAME")));
		// The account's deletion audit takes the account id off its earlier audit rows.
		assertFalse(audits("RESOURCENAME = ? AND ACCOUNTID = ?", name, ssh[1]).isEmpty());
		// Called directly rather than over HTTP.
		com.calvodex.amp.audit.AMPAuditUtils.connectionAudit(name, account, "admin", "127.0.0.1", com.adventnet.passtrix.AuditConstants.accountDeleted);
		assertTrue(audits("RESOURCENAME = ? AND ACCOUNTID = ?", name, ssh[1]).isEmpty());

		// File transfer is allowed for the SSH resource but not for the RDP one.
		assertEquals("true", api("admin", "/api/AMPUtils/isFileTransferAllowed", pairs("resourceId", ssh[0])));
		assertEquals("false", api("admin", "/api/AMPUtils/isFileTransferAllowed", pairs("resourceId", rdp[0])));
		assertEquals("true", api("admin", "/api/AMPUtils/isAdvancedSettingAllowed", pairs("resourceId", rdp[0])));
		// The Sybase SQL resource gets no advanced settings.
		assertEquals("false", api("admin", "/api/AMPUtils/isAdvancedSettingAllowed", pairs("resourceId", connection("sql", "Sybase ASE")[0])));

		// Shared-account data under the numbered keys resName0, resId0 and accName0, describing
		// one resource.
		Hashtable<String, Object> shared = new Hashtable<>(Map.of("resName0", name, "resId0", ssh[0], "accName0", account));
		JSONObject login = AMPUtils.getDomainLoginDetails(rdp[0], userId("admin"), "admin", shared);
		JSONArray resources = login.getJSONArray("resources");
		// Only that one shared resource is listed.
		assertEquals(1, resources.length());
		assertEquals(name, resources.getJSONObject(0).getString("resourceName"));
		assertTrue(login.getBoolean("isADUserDisabled"));
	}

	@Test
	void c9AdvancedSettingsForResourceAccountAndGroup() throws Exception {
		long[] ssh = connection("ssh", "Linux");
		long[] rdp = connection("rdp", "Windows");
		long[] vnc = connection("vnc", "Windows");
		String path = "/api/AMPServletRequestHandler/setConnectionAdvSettingsJSON";
		// Settings saved by RESOURCEID; on is the form's checkbox value for mapdisk_ssh.
		assertTrue(new JSONObject(api("admin", path, "RESOURCEID=" + ssh[0] + "&terminalType=vt100&mapdisk_ssh=on")).getBoolean("IS_SUCCESS"));
		JSONObject read = new JSONObject(api("admin", "/api/AMPServletRequestHandler/getAdvConnectionSettings", pairs("resourceId", ssh[0])));
		assertEquals(List.of("ssh", "vt100"), List.of(read.getString("PROTOCOL"), read.getString("terminalType")));
		// The save is audited under the SSH-specific operation name.
		assertEquals("SSH Connection Advanced Settings Modified", audits("RESOURCENAME = ?", resourceName(ssh[0])).get(0).get("OP"));

		assertTrue(new JSONObject(api("admin", path, "ACCOUNTID=" + vnc[1] + "&share=on")).getBoolean("IS_SUCCESS"));
		// Read back by account id, the VNC account reports isVNCSupported.
		assertEquals(true, new JSONObject(api("admin", "/api/AMPServletRequestHandler/getAdvConnectionSettings", pairs("accountId", vnc[1]))).getBoolean("isVNCSupported"));
		// A save that fails in the account branch reports failure like the other branches.
		String tooLong = "t".repeat(60);
		// A 60-character terminal type makes the save fail, both by account and by resource.
		for (String ids : new String[] { "ACCOUNTID=" + ssh[1], "RESOURCEID=" + ssh[0] }) {
			JSONObject failed = new JSONObject(api("admin", path, ids + "&terminalType=" + tooLong));
			assertFalse(failed.getBoolean("IS_SUCCESS"), ids);
			assertEquals("amp.connection.connection_adv_setting_failure", failed.getString("MESSAGE"));
		}
		// The failure is audited under the generic name, and the earlier vt100 stays stored.
		assertEquals("Connection Advanced Settings Modify Failed", audits("RESOURCENAME = ?", resourceName(ssh[0])).get(1).get("OP"));
		assertEquals("vt100", rows("SELECT TerminalType FROM AMP_CONNECTION_SSH_SETTINGS WHERE ACCOUNT_ID = ?", ssh[1]).get(0).get("TERMINALTYPE"));

		// A group holding the SSH and RDP resources but not the VNC one.
		long group = sql("INSERT INTO Ptrx_ResourceGroup (GROUPNAME) VALUES (?)", unique("group"));
		sql("INSERT INTO Ptrx_ResourceGroupMembers (GROUPID, RESOURCEID) VALUES (?, ?), (?, ?)", group, ssh[0], group, rdp[0]);
		// One group save spreads each field to the matching protocol: terminalType to the SSH
		// settings, background and serverbpp to the RDP settings.
		assertTrue(new JSONObject(api("admin", path, "RESGRPID=" + group + "&terminalType=linux&background=on&serverbpp=24")).getBoolean("IS_SUCCESS"));
		assertEquals("linux", rows("SELECT TerminalType FROM AMP_CONNECTION_SSH_SETTINGS WHERE ACCOUNT_ID = ?", ssh[1]).get(0).get("TERMINALTYPE"));
		Map<String, Object> rdpRow = rows("SELECT Background, ServerBPP FROM AMP_CONNECTION_RDP_SETTINGS WHERE ACCOUNT_ID = ?", rdp[1]).get(0);
		assertEquals(List.of("on", "24"), List.of(rdpRow.get("BACKGROUND"), rdpRow.get("SERVERBPP")));
		JSONObject groupRead = new JSONObject(api("admin", "/api/AMPServletRequestHandler/getAdvConnectionSettings", pairs("resGrpId", group)));
		// The group reports rdp, ssh and vnc in that order.
		assertEquals("[\"rdp\",\"ssh\",\"vnc\"]", groupRead.getJSONArray("supportedConnectionTypes").toString());
		// Accounts of different OS types share no connection type.
		JSONObject mixed = new JSONObject(api("admin", "/api/AMPServletRequestHandler/getAdvConnectionSettings", "accountId=" + ssh[1] + "&accountId=" + rdp[1]));
		// Repeated accountId parameters are read as a list.
		assertEquals(0, mixed.getJSONArray("supportedConnectionTypes").length());

		// An account of an OS type with RDP and SSH reports each protocol's disk mapping.
		String os = unique("dual");
		// A new OS type linked to both the RDP and the SSH helper, so one account can have rows in
		// both settings tables.
		sql("INSERT INTO Ptrx_OSType (OSNAME, SYNCTYPE) VALUES (?, 'linux')", os);
		sql("INSERT INTO Ptrx_ResTypeAutoLogon (OSID, HELPERID) SELECT o.OSID, h.HELPERID FROM Ptrx_OSType o, Ptrx_AutoLogonHelper h"
				+ " WHERE o.OSNAME = ? AND h.HELPERNAME IN ('Windows Remote Desktop', 'SSH')", os);
		long[] dual = resourceWithAccount(os, os, "127.0.0.1", "root", userId("admin"));
		// Settings rows are written directly with different MapDisk values, so the read must keep
		// the two apart.
		sql("INSERT INTO AMP_CONNECTION_RDP_SETTINGS (ACCOUNT_ID, RESOURCE_ID, MapDisk) VALUES (?, ?, 'on')", dual[1], dual[0]);
		sql("INSERT INTO AMP_CONNECTION_SSH_SETTINGS (ACCOUNT_ID, RESOURCE_ID, TerminalType, MapDisk) VALUES (?, ?, 'xterm', 'off')", dual[1], dual[0]);
		JSONObject dualRead = new JSONObject(api("admin", "/api/AMPServletRequestHandler/getAdvConnectionSettings", pairs("accountId", dual[1])));
		// RDP's mapping is reported as mapDisk, and SSH's as mapdisk_ssh.
		assertEquals(List.of("on", "off"), List.of(dualRead.getString("mapDisk"), dualRead.getString("mapdisk_ssh")));
	}

	@Test
	void c11GatewaySettingsFeedTheLaunchPort() throws Exception {
		// Snapshots of the gateway rows, the GATEWAY_PORT setting and the static launch port, all
		// restored in finally because the server is shared.
		List<Map<String, Object>> before = rows("SELECT GATEWAY_ATTRIBUTE, DATA FROM Amp_GateWay");
		List<Map<String, Object>> port = rows("SELECT VALUE FROM PTRX_SETTINGS WHERE NAME = 'GATEWAY_PORT'");
		Long launchPort = PersistenceHandler.sparkGatewayPort;
		try {
			String path = "/api/AMPServletRequestHandler/updateGatewaySettings";
			JSONObject saved = new JSONObject(api("admin", path,
					"port=9393&recording=1&sslProtocols=TLSv1.2&sslProtocols=TLSv1.1&recwarning=1&chipersuits=A%0D%0AB"));
			assertTrue(saved.getBoolean("IS_SUCCESS"));
			JSONObject settings = new JSONObject(api("admin", "/api/AMPUtils/getGatewaySettings", Map.of()));
			JSONObject data = settings.getJSONObject("data");
			// Read back: protocols joined by commas, recwarning 1 as true, and the line break
			// turned into a comma.
			assertEquals(List.of("9393", "1", "TLSv1.2,TLSv1.1", "true", "A,B"), List.of(data.get("port"), data.get("recording"),
					data.get("sslProtocols"), data.get("recwarning"), data.get("cipherSuites")));
			// The screen model marks recording_yes, sslProtocol2 and recwarning_yes as checked and
			// carries no sslProtocol1.
			assertEquals(List.of("checked", "checked", "checked"), List.of(settings.get("recording_yes"), settings.get("sslProtocol2"), settings.get("recwarning_yes")));
			assertFalse(settings.has("sslProtocol1"));
			assertEquals("9393", new JSONObject(api("admin", "/api/AMPUtils/getGateWaySettingsRestApi", Map.of())).getString("port"));
			long[] ssh = connection("ssh", "Linux");
			// A launch model fetched after the save uses the saved port.
			assertEquals(9393, new JSONObject(api("admin", "/api/SSH/getSSHModel", pairs("ACCOUNT_ID", ssh[1]))).getLong("GATEWAY_PORT"));
			List<Map<String, Object>> audits = audits("RESOURCENAME = 'Gateway Settings'");
			assertEquals("Gateway Settings Updated", audits.get(audits.size() - 1).get("OP"));

			// A bad port is stored as sent but leaves the launch port alone; three protocols tick all three boxes.
			api("admin", path, "port=abc&sslProtocols=x&sslProtocols=y&sslProtocols=z");
			settings = new JSONObject(api("admin", "/api/AMPUtils/getGatewaySettings", Map.of()));
			assertEquals("abc", settings.getJSONObject("data").getString("port"));
			assertEquals("TLSv1,TLSv1.1,TLSv1.2", settings.getJSONObject("data").getString("sslProtocols"));
			// An unknown first value leaves no leading comma.
			api("admin", path, "sslProtocols=SSLv3&sslProtocols=TLSv1.2");
			assertEquals("TLSv1.2", rows("SELECT DATA FROM Amp_GateWay WHERE GATEWAY_ATTRIBUTE = 'sslProtocols'").get(0).get("DATA"));
			assertEquals("TLSv1.2", new JSONObject(api("admin", "/api/AMPUtils/getGatewaySettings", Map.of())).getJSONObject("data").getString("sslProtocols"));
			// The launch port is still 9393 after the bad and partial saves.
			assertEquals(9393, new JSONObject(api("admin", "/api/SSH/getSSHModel", pairs("ACCOUNT_ID", ssh[1]))).getLong("GATEWAY_PORT"));
		} finally {
			for (Map<String, Object> row : before) {
				// Puts each attribute's DATA back to its value from before the test.
				sql("UPDATE Amp_GateWay SET DATA = ? WHERE GATEWAY_ATTRIBUTE = ?", row.get("DATA"), row.get("GATEWAY_ATTRIBUTE"));
			}
			// Removes the setting when it did not exist before.
			setting("GATEWAY_PORT", port.isEmpty() ? null : (String) port.get(0).get("VALUE"));
			// Restores the static launch port captured at the start.
			PersistenceHandler.sparkGatewayPort = launchPort;
		}
	}
}
