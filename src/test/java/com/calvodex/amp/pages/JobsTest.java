/*
 * Exercises background and utility paths of the running server: listing discovery profiles and
 * their templates, licence counts for connection users, bootstrapping organisation tables from a
 * prepopulated XML file, and push notifications and SNMP traps. Each test either calls /api
 * endpoints or calls the utility classes directly, then checks the returned JSON or database rows.
 * Push and trap delivery is observed by attaching one logging Handler to the notifier and trap-job
 * loggers. That handler collects every logged message into a shared list, which the test clears
 * before each step. Tests that change the XML file, settings or audit flags restore them in
 * finally blocks, so later tests see the shipped state.
 */
package com.calvodex.amp.pages;

import com.calvodex.amp.AmpTestBase;
import com.calvodex.amp.audit.AMPAuditConstants;
import com.calvodex.amp.utils.AMPNotificationUtils;
import com.calvodex.amp.utils.AMPUserUtil;
import com.calvodex.amp.utils.AmpSnmpTrapOID;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;
import com.zoho.yali.pushnotification.PushNotifier;
import com.adventnet.passtrix.notification.pmpnotifier.YaliPushNotifier;
import com.adventnet.passtrix.runnable.SnmpTrapJob;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.*;

/** U6 discovery profiles, U7 connection users and licence counts, U8 organisation bootstrap, U10 push notifications and traps with their OIDs. */
class JobsTest extends AmpTestBase {

	@Test
	void discoveryProfilesAndTheirConnections() throws Exception {
		// The id that sql returns for this insert is the PROFILEID the list entry must carry.
		// PROFILETYPE 4 matches the discoveryId the list is asked for.
		long profile = sql("INSERT INTO Ptrx_DiscoveryProfiles (NAME, DESCRIPTION, PROFILETYPE) VALUES ('jb-linux', 'subnet', 4)");
		JSONArray profiles = new JSONObject(api("admin", "/api/AMPDiscovery/getProfileList", Map.of("discoveryId", 4))).getJSONArray("profiles");
		// Each entry is compared as a whole map of PROFILEID, NAME and DESCRIPTION, so any extra
		// key fails the check. The id is cast to int because org.json returns small numbers as
		// Integer.
		assertTrue(profiles.toList().contains(Map.of("PROFILEID", (int) profile, "NAME", "jb-linux", "DESCRIPTION", "subnet")));
		assertFalse(profiles.toString().contains("Dummy_Linux_Discovery_Profile"));
		JSONObject data = new JSONObject(api("admin", "/api/AMPDiscovery/getProfileData", Map.of("profileId", profile)));
		assertEquals("jb-linux", data.getJSONObject("profiles").getString("NAME"));
		assertTrue(data.getBoolean("isEdit"));

		// The two resources share host and account and differ only in the last argument. Only the
		// one given 1 may appear among user 1's connections.
		long[] owned = resourceWithAccount("jb-host", "Linux", "127.0.0.1", "root", 1);
		resourceWithAccount("jb-host-user2", "Linux", "127.0.0.1", "root", 2);
		JSONObject added = new JSONObject(api("admin", "/api/AMPDiscovery/addNewProfile", Map.of("discoveryId", 4, "userId", 1)));
		assertEquals("discovery-profile-template", added.getString("templateName"));
		List<Object> connections = added.getJSONArray("connections").toList();
		assertTrue(connections.contains(Map.of("resName", "jb-host", "resId", (int) owned[0])), connections.toString());
		assertFalse(connections.toString().contains("jb-host-user2"));
		// Discovery type 3 answers with an empty JSON object instead of a template, so the
		// template belongs to type 4 only.
		assertEquals("{}", api("admin", "/api/AMPDiscovery/addNewProfile", Map.of("discoveryId", 3, "userId", 1)));
	}

	/** The licence grants no connection user, so the allowed count is the negative of the users in connection roles. */
	@Test
	void connectionUsersAgainstTheRefusingLicence() throws Exception {
		// The licence allows 0 connection users, so the allowed count below is 0 minus the users
		// in connection roles. For example, one such user gives -1.
		assertEquals("0", api("admin", "/api/AMPUserUtil/getLicenseConnectionUserCount", Map.of()));
		long users = Long.parseLong(api("admin", "/api/AMPUserUtil/getConnectionUserCount", Map.of()));
		assertTrue(users >= 1, "user2's Password User role implies the connection roles");
		assertEquals(-users, Long.parseLong(api("admin", "/api/AMPUserUtil/getAllowedConnectionUserCount", Map.of())));

		// Role 4 maps to true, while role 1 is absent from the map rather than mapped to false.
		Map<Long, Boolean> connectionRoles = AMPUserUtil.isConnectionTypeRoleMap();
		assertTrue(connectionRoles.get(4L));
		assertFalse(connectionRoles.containsKey(1L));
		assertTrue(AMPUserUtil.isConnectionTypeRole(4L));
		assertFalse(AMPUserUtil.isConnectionTypeRole(1L), "admin-type roles never count");
		ArrayList<String> roles = new ArrayList<>(List.of("ConnectRemoteApp"));
		assertTrue(AMPUserUtil.isUserWithFeatureRoles(2L, roles));
		assertFalse(AMPUserUtil.isUserWithFeatureRoles(1L, roles));
		// An empty role list never matches, even for a user who holds the role.
		assertFalse(AMPUserUtil.isUserWithFeatureRoles(2L, new ArrayList<>()));
		// Three ids, two of them user 2 and one user 1, count as 2 rather than the array length of
		// 3.
		assertEquals(2L, AMPUserUtil.getUsersInConnectionRole(new Long[] { 2L, 1L, 2L }));
	}

	@Test
	void organisationBootstrapAddsTheRowsOfItsFile() throws Exception {
		// The bootstrap reads this file under the server directory. Its shipped text is kept and
		// written back in the finally block, so other tests and later runs see the original rows.
		Path file = Path.of(PasstrixliteUtil.getSystemProperty("server.dir"), "conf", "Amp", "amp-prepopulated-data-msp.xml");
		String shipped = Files.readString(file);
		assertEquals(200, post("admin", "/api/AMPOrgUtil/populateAMPTablesFromXML", Map.of()).statusCode());
		try {
			// The replacement holds one row per table, written as attributes on an element named
			// after the table.
			Files.writeString(file, "<amp-prepopulated-data><AMP_SSH_COMMANDS COMMAND_NAME=\"jb-org-cmd\" COMMAND=\"uptime\"/>"
					+ "<AMP_COMMANDS_GROUP COMMAND_GROUP_NAME=\"jb-org-group\" AUDIT_COMMAND_EXECUTION=\"true\"/></amp-prepopulated-data>");
			api("admin", "/api/AMPOrgUtil/populateAMPTablesFromXML", Map.of());
			assertEquals("uptime", rows("SELECT COMMAND FROM AMP_SSH_COMMANDS WHERE COMMAND_NAME = 'jb-org-cmd'").get(0).get("COMMAND"));
			// The attribute text true is read back as a boolean column value.
			assertEquals(true, rows("SELECT AUDIT_COMMAND_EXECUTION A FROM AMP_COMMANDS_GROUP WHERE COMMAND_GROUP_NAME = 'jb-org-group'").get(0).get("A"));
			// Loading the same rows a second time is expected to fail with status 500, not to be
			// skipped.
			assertEquals(500, post("admin", "/api/AMPOrgUtil/populateAMPTablesFromXML", Map.of()).statusCode(), "the same rows twice");
			Files.delete(file);
			// With the file deleted, the error body carries a Cannot read message.
			assertTrue(post("admin", "/api/AMPOrgUtil/populateAMPTablesFromXML", Map.of()).body().contains("Cannot read"));
		} finally {
			Files.writeString(file, shipped);
		}
	}

	@Test
	void pushesReachTheirUsersAndTrapsTheirOids() throws Exception {
		// The list is synchronized because the handler runs on whichever thread logs, including
		// the trap job that may finish after the request returns.
		List<String> pushes = java.util.Collections.synchronizedList(new ArrayList<>());
		// Records every message logged by the three loggers below. flush and close have nothing to
		// release.
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				pushes.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		Logger yali = Logger.getLogger(YaliPushNotifier.class.getName());
		Logger push = Logger.getLogger(PushNotifier.class.getName());
		Logger trap = Logger.getLogger(SnmpTrapJob.class.getName());
		yali.addHandler(handler);
		push.addHandler(handler);
		trap.addHandler(handler);
		try {
			JSONObject model = new JSONObject().put("jb", 1);
			AMPNotificationUtils.requestForCurrentModelExcludeUser(List.of(2L), model);
			// The exact text shows the model goes to the ConnectionSocket endpoint with user 2
			// excluded, and that NOTIFICATION_TYPE 9 is added to the caller's object.
			assertEquals(List.of("push endpoint=ConnectionSocket excludedUsers=[2] {\"jb\":1,\"NOTIFICATION_TYPE\":9}"), pushes);
			pushes.clear();
			AMPNotificationUtils.notifyUser(List.of(1L, 2L), new JSONObject().put("jb", 2));
			// Two users give two pushes, one per user, and the second is addressed to user 2 on
			// NotificationChannel.
			assertEquals(2, pushes.size());
			assertTrue(pushes.get(1).contains("\"endpoint\":\"NotificationChannel\"") && pushes.get(1).contains("\"userId\":2"));
			pushes.clear();
			AMPNotificationUtils.updateConnectionModel(new JSONObject());
			assertTrue(pushes.get(0).contains("ConnectionSocket") && pushes.get(0).contains("\"NOTIFICATION_TYPE\":7"));

			// A launch retrieves the account's password: the host's notice reaches the module's listener, which pushes the tile update.
			pushes.clear();
			// Index 1 of the returned pair is the account id that the tile push must carry as
			// ACCOUNT_ID.
			long[] ssh = connectionResource(unique("push"), "Linux", "root", "ssh");
			api("admin", "/api/SSH/getSSHModel", pairs("ACCOUNT_ID", ssh[1]));
			assertTrue(pushes.stream().anyMatch(p -> p.contains("ConnectionSocket") && p.contains("\"ACCOUNT_ID\":" + ssh[1])), pushes.toString());

			// A trap goes out with the module's OID for its operation.
			pushes.clear();
			// A trap needs both a trap host and the audit operation flagged for traps. Both are
			// reset in the finally block.
			setting("SNMPTRAP_HOST", "localhost");
			sql("UPDATE PTRX_AUDIT_OPERATION SET SNMPTRAP = TRUE WHERE OPERATION_NAME = 'RemoteApp Added'");
			try {
				api("admin", "/api/AMPServletRequestHandler/addRemoteApp", pairs("referenceName", unique("trap"), "applicationName", "trap.exe"));
				// The trap is sent asynchronously, so this loop polls the captured messages every
				// 100 ms for at most 50 rounds, about five seconds, before asserting.
				for (int i = 0; i < 50 && pushes.stream().noneMatch(p -> p.startsWith("snmp trap ")); i++) {
					Thread.sleep(100);
				}
				assertTrue(pushes.stream().anyMatch(p -> p.startsWith("snmp trap .1.3.6.1.4.1.2162.100.4.1.2.20001 ")), pushes.toString());
			} finally {
				setting("SNMPTRAP_HOST", null);
				sql("UPDATE PTRX_AUDIT_OPERATION SET SNMPTRAP = FALSE WHERE OPERATION_NAME = 'RemoteApp Added'");
			}
		} finally {
			// The handler is removed from every logger so later tests do not keep writing to this
			// list.
			yali.removeHandler(handler);
			push.removeHandler(handler);
			trap.removeHandler(handler);
		}
		// Trap OIDs for operations share one prefix and differ only in the last number, which
		// depends on the audit operation.
		assertEquals(".1.3.6.1.4.1.2162.100.4.1.2.20045", AmpSnmpTrapOID.getTrapOID(AMPAuditConstants.CONNECTION_ADDED));
		assertEquals(".1.3.6.1.4.1.2162.100.4.1.2.null", AmpSnmpTrapOID.getTrapOID("no such operation"));
	}
}
