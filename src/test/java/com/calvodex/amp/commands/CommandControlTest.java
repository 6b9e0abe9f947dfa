/*
 * Drives command control end to end through the /api dispatcher as admin. It covers adding and
 * editing commands and groups, CSV and encrypted-zip import, attaching groups to accounts,
 * resources and resource groups, and the handshake and allow-list checks, then verifies each
 * effect with SQL against the tables and the user audit. Every request goes through one shared
 * client, because import step 2 relies on what step 1 uploaded in the same session. Every name
 * carries the per-instance prefix u, so tests sharing the database never collide. Form fields
 * travel as flat name/value varargs in which a name may repeat to send several ids.
 */
package com.calvodex.amp.commands;

import com.adventnet.passtrix.edition.FeatureEditionMapper;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.amp.AmpTestBase;
import com.calvodex.amp.utils.CommandControlUtils;
import com.toremote.gateway.client.SessionInformation;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Command control (K1–K6) through the start program's /api dispatcher, logged in as admin. */
class CommandControlTest extends AmpTestBase {
	/** Keeps the login session between the two import steps, as the browser does. */
	private final HttpClient browser = browser();
	/**
	 * A base-36 nanoTime prefix, unique to each test instance, so LIKE u + '%' queries count only
	 * rows this test created and reruns against the same database never hit duplicate names.
	 */
	private final String u = "k" + Long.toString(System.nanoTime(), 36);

	/** POSTs name/value pairs (names may repeat) to /api/<cls>/<method> and answers the JSON body. */
	private JSONObject call(String cls, String method, Object... kv) throws Exception {
		// Every call goes through the shared browser client, so requests in a sequence share one
		// login session. That matters for the two-step import, where step 2 maps columns of the
		// file step 1 uploaded.
		return new JSONObject(ok(post(browser, request("admin", "/api/" + cls + "/" + method), pairs(kv))));
	}

	/**
	 * Shorthand for the AMPServletRequestUtils endpoints, which serve every command and group
	 * operation here except the handshake computations in CommandControlUtils.
	 */
	private JSONObject cc(String method, Object... kv) throws Exception {
		return call("AMPServletRequestUtils", method, kv);
	}

	/** Import step 1: the form fields and the file as a multipart upload. */
	private JSONObject upload(Object... fields) throws Exception {
		return new JSONObject(ok(multipart(browser, "admin", "/api/AMPServletRequestUtils/importCommandsFromCSV", fields)));
	}

	/**
	 * Fails the test on an unsuccessful add and answers the new COMMAND_ID, which later calls pass
	 * back as commandId or COMMAND_ID depending on the endpoint.
	 */
	private long addCommand(String name, String command) throws Exception {
		JSONObject added = cc("addSSHCommand", "commandName", name, "command", command, "description", "d " + name);
		assertTrue(added.getBoolean("isSuccess"), added.toString());
		return added.getLong("commandId");
	}

	private long addGroup(String name, boolean audit, Object... commandIds) throws Exception {
		// Four fixed slots hold the name and the audit flag, then two slots per command. For
		// example, two ids give 8 slots with addCommandId repeated, and the audit flag is sent as
		// the checkbox values "on" or "off".
		Object[] kv = new Object[4 + commandIds.length * 2];
		kv[0] = "commandGroupName";
		kv[1] = name;
		kv[2] = "auditCommandExecution";
		kv[3] = audit ? "on" : "off";
		for (int i = 0; i < commandIds.length; i++) {
			kv[4 + 2 * i] = "addCommandId";
			kv[5 + 2 * i] = commandIds[i];
		}
		JSONObject added = cc("addCommandGroup", kv);
		assertTrue(added.getBoolean("isSuccess"), added.toString());
		return added.getLong("commandGroupId");
	}

	/**
	 * Reads the first column of the first row, whatever its label, so it also works for the summed
	 * sub-select counts in k4.
	 */
	private static long count(String query, Object... values) throws Exception {
		return ((Number) rows(query, values).get(0).values().iterator().next()).longValue();
	}

	@Test
	void k1SshCommandsAddEditShowAndDelete() throws Exception {
		// Validity flips once the name is taken, and a blank name is never allowed.
		assertTrue(cc("isCommandNameValid", "commandName", u + "ls").getBoolean("isAllowed"));
		long ls = addCommand(u + "ls", "ls -l");
		assertFalse(cc("isCommandNameValid", "commandName", u + "ls").getBoolean("isAllowed"));
		assertFalse(cc("isCommandNameValid", "commandName", " ").getBoolean("isAllowed"));
		// A duplicate name or a missing command is reported through isSuccess false rather than an
		// HTTP error.
		assertFalse(cc("addSSHCommand", "commandName", u + "ls", "command", "ls").getBoolean("isSuccess"), "duplicate name");
		assertFalse(cc("addSSHCommand", "commandName", u + "nocmd").getBoolean("isSuccess"), "no command");
		long pwd = addCommand(u + "pwd", "pwd");
		long g1 = addGroup(u + "g1", false), g2 = addGroup(u + "g2", false);

		assertTrue(cc("isCommandNameValidForEdit", "commandId", pwd, "commandName", u + "pwd").getBoolean("isAllowed"));
		assertFalse(cc("isCommandNameValidForEdit", "commandId", pwd, "commandName", u + "ls").getBoolean("isAllowed"));
		// Repeating associateCommandGroupId attaches both groups in one edit; the second edit
		// sends only a dissociate for g2, which leaves g1 attached as the membership query then
		// shows.
		assertTrue(cc("editSSHCommand", "commandId", pwd, "commandName", u + "pwd2", "command", "pwd -P", "description", "where",
				"associateCommandGroupId", g1, "associateCommandGroupId", g2).getBoolean("isSuccess"));
		assertTrue(cc("editSSHCommand", "commandId", pwd, "commandName", u + "pwd2", "command", "pwd -P", "description", "where",
				"dissociateCommandGroupId", g2).getBoolean("isSuccess"));
		assertEquals(List.of(Map.of("COMMAND_NAME", u + "pwd2", "COMMAND", "pwd -P", "DESCRIPTION", "where")),
				rows("SELECT COMMAND_NAME, COMMAND, DESCRIPTION FROM AMP_SSH_COMMANDS WHERE COMMAND_ID = ?", pwd));
		assertEquals(List.of(Map.of("COMMAND_GROUP_ID", g1)), rows("SELECT COMMAND_GROUP_ID FROM AMP_COMMANDS_GROUP_MEMBERS WHERE COMMAND_ID = ?", pwd));
		// Without a commandId the edit is refused.
		assertFalse(cc("editSSHCommand", "commandName", "x", "command", "y").getBoolean("isSuccess"), "no id");

		JSONObject details = cc("getCommandDetails", "COMMAND_ID", pwd);
		assertEquals("pwd -P", details.getString("command"));
		// Every group comes back in the list, but only the one the command belongs to has
		// isAssociated true.
		for (Object group : details.getJSONArray("commandsGroup")) {
			JSONObject g = (JSONObject) group;
			assertEquals(g.getLong("command_group_id") == g1, g.getBoolean("isAssociated"), g.toString());
		}
		// The card view joins the group names into one string and shows "-" when the command has
		// none.
		assertEquals(u + "g1", cc("getCommandDetailsForCardView", "COMMAND_ID", pwd).getString("associatedCommandGroups"));
		assertEquals("-", cc("getCommandDetailsForCardView", "COMMAND_ID", ls).getString("associatedCommandGroups"));
		JSONObject forDelete = cc("getCommandDetailsForDelete", "COMMAND_ID", pwd);
		assertTrue(forDelete.getBoolean("hasGroup"));
		assertEquals(List.of(u + "g1"), forDelete.getJSONArray("commandsGroup").toList());
		assertTrue(cc("getAllCommands").getJSONArray("commands").toString().contains("\"" + u + "ls\""));

		// Deleting pwd must also drop its group memberships, which the count of rows left for pwd
		// checks afterwards.
		assertTrue(cc("deleteCommand", "COMMAND_ID", pwd).getBoolean("isSuccess"));
		long a = addCommand(u + "a", "a"), b = addCommand(u + "b", "b");
		// Bulk delete takes the ids as a repeated command_id field; afterwards only ls survives
		// among this test's commands.
		assertTrue(cc("bulkDeleteCommands", "command_id", a, "command_id", b).getBoolean("isSuccess"));
		assertEquals(List.of(Map.of("COMMAND_ID", ls)), rows("SELECT COMMAND_ID FROM AMP_SSH_COMMANDS WHERE COMMAND_NAME LIKE ?", u + "%"));
		assertEquals(0, count("SELECT COUNT(*) FROM AMP_COMMANDS_GROUP_MEMBERS WHERE COMMAND_ID = ?", pwd));
		// The audit resource name starts with the command name, hence the LIKE on u + "ls%".
		assertEquals(1, count("SELECT COUNT(*) FROM Ptrx_UserAudit WHERE OPERATIONNAME = 'Command Added' AND USERNAME = 'admin' AND RESOURCENAME LIKE ?", u + "ls%"));
	}

	@Test
	void k2ImportFromCsvAndPasswordProtectedZip() throws Exception {
		// The CSV mixes a BOM, a header that is imported as data, a blank line, a row with an
		// empty command, an HTML name and a repeated i1. Expected outcome: 3 rows succeed (header,
		// i1, i2) and 3 fail with an audit (i3, the HTML name, the second i1).
		String csv = "\uFEFF" + u + "name,command,description,group\n" + u + "i1,\"ls -a\",all files," + u + "ig\n\n" + u + "i2,uptime,,"
				+ u + "ig\n" + u + "i3,,empty command,\n<b>" + u + "</b>,id,harmful name,\n" + u + "i1,ls,taken name,\n";
		Path dir = Files.createTempDirectory("k9zip");
		JSONObject first = upload("step", "1", "file", Files.writeString(dir.resolve("cmds.csv"), csv));
		assertTrue(first.getBoolean("isSuccess"));
		// Step 1 returns the first row split into cells with the BOM removed, so the UI can offer
		// columns for mapping.
		assertEquals(List.of(u + "name", "command", "description", "group"), first.getJSONArray("firstRow").toList());
		// Columns are mapped by index string, and an empty string means unmapped; leaving the
		// command column unmapped fails the whole step.
		assertFalse(cc("importCommandsFromCSV", "step", "2", "commandName", "0", "command", "", "description", "", "associateToGroup", "").getBoolean("isSuccess"),
				"command column not mapped");
		JSONObject second = cc("importCommandsFromCSV", "step", "2", "commandName", "0", "command", "1", "description", "2", "associateToGroup", "3");
		// isSuccess is false as soon as any row is rejected, even though good rows were still
		// saved.
		assertFalse(second.getBoolean("isSuccess"), "rows were rejected");
		assertEquals(3, second.getInt("successCount"), "the first row is a row too");
		// The group column creates group ig on first use and adds both good rows to it.
		assertEquals(List.of(Map.of("COMMAND_NAME", u + "i1", "COMMAND", "ls -a"), Map.of("COMMAND_NAME", u + "i2", "COMMAND", "uptime")),
				rows("SELECT c.COMMAND_NAME, c.COMMAND FROM AMP_SSH_COMMANDS c JOIN AMP_COMMANDS_GROUP_MEMBERS m ON m.COMMAND_ID = c.COMMAND_ID"
						+ " JOIN AMP_COMMANDS_GROUP g ON g.COMMAND_GROUP_ID = m.COMMAND_GROUP_ID WHERE g.COMMAND_GROUP_NAME = ? ORDER BY 1", u + "ig"));
		assertEquals(0, count("SELECT COUNT(*) FROM AMP_SSH_COMMANDS WHERE COMMAND_NAME IN (?, ?)", u + "i3", "<b>" + u + "</b>"));
		assertEquals(3, count("SELECT COUNT(*) FROM Ptrx_UserAudit WHERE OPERATIONNAME = 'Command Add Failed' AND (RESOURCENAME LIKE ? OR RESOURCENAME LIKE ?)",
				u + "i%", "<b>" + u + "%"));

		// The zip holds one AES-encrypted CSV without a header, so its first row is already data.
		Path zip = dir.resolve("cmds.zip");
		Path entry = zip.resolveSibling("zipped.csv");
		Files.writeString(entry, u + "z1,whoami,me," + u + "ig\n" + u + "z2,id,ids," + u + "zg\n");
		ZipParameters parameters = new ZipParameters();
		parameters.setEncryptFiles(true);
		parameters.setEncryptionMethod(EncryptionMethod.AES);
		try (ZipFile zipFile = new ZipFile(zip.toFile(), "s3cret".toCharArray())) {
			zipFile.addFile(entry.toFile(), parameters);
		}
		// A wrong password yields an empty firstRow rather than a failed response.
		JSONObject wrong = upload("step", "1", "isPasswordProtectedZip", "true", "zipPassword", "wrong", "file", zip);
		assertEquals(0, wrong.getJSONArray("firstRow").length());
		// filename picks the entry inside the archive to read.
		JSONObject zipped = upload("step", "1", "isPasswordProtectedZip", "true", "zipPassword", "s3cret", "filename", "zipped.csv", "file", zip);
		assertEquals(List.of(u + "z1", "whoami", "me", u + "ig"), zipped.getJSONArray("firstRow").toList());
		// Mapping description to "" stores NULL even though the file has a value, as the z2 check
		// shows; the new group zg is created with auditing off.
		JSONObject imported = cc("importCommandsFromCSV", "step", "2", "commandName", "0", "command", "1", "description", "", "associateToGroup", "3");
		assertTrue(imported.getBoolean("isSuccess"));
		assertEquals(2, imported.getInt("successCount"));
		// The group ig now holds i1 and i2 from the first import plus z1.
		assertEquals(3, count("SELECT COUNT(*) FROM AMP_COMMANDS_GROUP_MEMBERS m JOIN AMP_COMMANDS_GROUP g ON g.COMMAND_GROUP_ID = m.COMMAND_GROUP_ID"
				+ " WHERE g.COMMAND_GROUP_NAME = ?", u + "ig"));
		assertEquals(1, count("SELECT COUNT(*) FROM AMP_COMMANDS_GROUP WHERE COMMAND_GROUP_NAME = ? AND AUDIT_COMMAND_EXECUTION = FALSE", u + "zg"));
		assertEquals(1, count("SELECT COUNT(*) FROM AMP_SSH_COMMANDS WHERE COMMAND_NAME = ? AND DESCRIPTION IS NULL", u + "z2"));

		// two files in one upload: the rows of both are imported
		Path a = Files.writeString(dir.resolve("a.csv"), u + "m1,ls,,\n" + u + "m2,pwd,,\n");
		Path b = Files.writeString(dir.resolve("b.csv"), u + "m3,id,,\n");
		// firstRow shows only the first file's first row, but step 2 imports the rows of both
		// files, 2 + 1 = 3.
		assertEquals(List.of(u + "m1", "ls"), upload("step", "1", "file", a, "file", b).getJSONArray("firstRow").toList());
		assertEquals(3, cc("importCommandsFromCSV", "step", "2", "commandName", "0", "command", "1", "description", "", "associateToGroup", "")
				.getInt("successCount"));
		assertEquals(3, count("SELECT COUNT(*) FROM AMP_SSH_COMMANDS WHERE COMMAND_NAME LIKE ?", u + "m%"));
	}

	@Test
	void k3CommandGroups() throws Exception {
		long c1 = addCommand(u + "c1", "c1"), c2 = addCommand(u + "c2", "c2");
		assertTrue(cc("isCommandsGroupNameValid", "commandGroupName", u + "grp").getBoolean("isAllowed"));
		// The group starts with auditing on and holding c1, so the later edit can show both
		// settings change.
		long g = addGroup(u + "grp", true, c1);
		long other = addGroup(u + "other", false);
		assertFalse(cc("isCommandsGroupNameValid", "commandGroupName", u + "grp").getBoolean("isAllowed"));
		assertFalse(cc("addCommandGroup", "commandGroupName", u + "grp").getBoolean("isSuccess"), "duplicate name");
		// The edit check passes for the group's own current name and fails when another group asks
		// for it.
		assertTrue(cc("isCommandsGroupNameValidForEdit", "commandsGroupId", g, "commandsGroupName", u + "grp").getBoolean("isAllowed"));
		assertFalse(cc("isCommandsGroupNameValidForEdit", "commandsGroupId", other, "commandsGroupName", u + "grp").getBoolean("isAllowed"));

		// The edit omits auditCommandExecution, and an absent checkbox field switches auditing
		// off. In the same call c2 is added and c1 removed, leaving one member.
		assertTrue(cc("editCommandGroup", "commandsGroupId", g, "commandGroupName", u + "grp2", "description", "two", "addCommandId", c2,
				"removeCommandId", c1).getBoolean("isSuccess"));
		JSONObject details = cc("getCommandsGroupDetails", "COMMAND_GROUP_ID", g);
		assertEquals(u + "grp2", details.getString("commandsGroupName"));
		assertFalse(details.getBoolean("auditCommandExecution"), "unchecked box turns audit off");
		assertEquals(1, cc("getCommandGroupDetailsForCardView", "COMMAND_GROUP_ID", g).getInt("commandCount"));
		JSONArray members = cc("getCommandsForCommandGroup", "commandGroupId", g).getJSONArray("commands");
		assertEquals(1, members.length());
		assertEquals(c2, members.getJSONObject(0).getLong("commandId"));
		for (Object o : cc("getAllCommandsForGroup", "commandsGroupId", g).getJSONArray("commands")) {
			JSONObject command = (JSONObject) o;
			// This endpoint reports association as the strings "checked" or "", unlike the boolean
			// in getCommandDetails.
			assertEquals(command.getLong("commandId") == c2 ? "checked" : "", command.getString("isAssociated"));
		}
		assertTrue(cc("getAllCommandsGroup").getJSONArray("commandsGroup").toString().contains(u + "grp2"));
		// Removing members is audited with a reason that names the removed commands.
		assertTrue(count("SELECT COUNT(*) FROM Ptrx_UserAudit WHERE REASON = ?", "Commands removed from the group: " + u + "c1") == 1);

		// Deleting groups, singly or in bulk, must leave their member commands in place.
		assertTrue(cc("deleteCommandsGroup", "COMMANDS_GROUP_ID", g).getBoolean("isSuccess"));
		long g3 = addGroup(u + "g3", false);
		assertTrue(cc("bulkDeleteCommandsGroup", "commands_group_id", other, "commands_group_id", g3).getBoolean("isSuccess"));
		assertEquals(0, count("SELECT COUNT(*) FROM AMP_COMMANDS_GROUP WHERE COMMAND_GROUP_NAME LIKE ?", u + "%"));
		assertEquals(2, count("SELECT COUNT(*) FROM AMP_SSH_COMMANDS WHERE COMMAND_ID IN (?, ?)", c1, c2), "commands stay");
	}

	@Test
	void k4AttachGroupsSingleAndBulk() throws Exception {
		// resourceWithAccount answers the resource id at index 0 and the account id at index 1;
		// sql answers the new resource group id.
		long[] r1 = resourceWithAccount(u + "r1", "Linux", "10.0.9.1", "root", userId("admin"));
		long[] r2 = resourceWithAccount(u + "r2", "Linux", "10.0.9.2", "oper", userId("admin"));
		long rg = sql("INSERT INTO Ptrx_ResourceGroup (GROUPNAME) VALUES (?)", u + "rg");
		long g1 = addGroup(u + "a1", false), g2 = addGroup(u + "a2", false);

		// Each level keeps its own mapping table: the account gets g1 and g2, the resource g2, and
		// the resource group g1.
		assertTrue(cc("associateCommandGroupToAccount", "accountId", r1[1], "commandsGroupId", g1, "commandsGroupId", g2).getBoolean("isSuccess"));
		assertTrue(cc("associateCommandGroupToResource", "resourceId", r1[0], "commandsGroupId", g2).getBoolean("isSuccess"));
		assertTrue(cc("associateCommandGroupToResourceGroup", "resourceGroupId", rg, "commandsGroupId", g1).getBoolean("isSuccess"));
		JSONObject forAccount = cc("getCommandGroupsForAccount", "accountId", r1[1]);
		assertEquals(2, forAccount.getJSONArray("associatedCommandsGroup").length());
		// Groups already attached are left out of the non-associated list.
		assertFalse(forAccount.getJSONArray("nonAssociatedCommandsGroup").toString().contains(u + "a"));
		assertEquals(g2, cc("getCommandGroupsForResource", "resourceId", r1[0]).getJSONArray("associatedCommandsGroup").getJSONObject(0).getLong("commandGroupId"));
		assertEquals(g1, cc("getCommandGroupsForResourceGroup", "resourceGroupId", rg).getJSONArray("associatedCommandsGroup").getJSONObject(0).getLong("commandGroupId"));
		// Attaching two groups to the account in one call writes a single audit row for that
		// resource and account.
		assertEquals(1, count("SELECT COUNT(*) FROM Ptrx_UserAudit WHERE OPERATIONNAME = 'Command Control Configured' AND RESOURCENAME = ? AND ACCOUNTNAME = 'root'", u + "r1"));

		assertTrue(cc("clearAssociatedCommandsGroupForAccount", "accountId", r1[1]).getBoolean("isSuccess"));
		assertTrue(cc("clearAssociatedCommandsGroupForResource", "resourceId", r1[0]).getBoolean("isSuccess"));
		assertTrue(cc("clearAssociatedCommandsGroupForResourceGroup", "resourceGroupId", rg).getBoolean("isSuccess"));
		// Sums the mapping rows across all three levels for both resources and the group, so one
		// number covers every table.
		String mappings = "SELECT (SELECT COUNT(*) FROM AMP_ACCOUNT_COMMAND_GROUP_MAPPING WHERE ACCOUNT_ID IN (?, ?))"
				+ " + (SELECT COUNT(*) FROM AMP_RESOURCE_COMMAND_GROUP_MAPPING WHERE RESOURCE_ID IN (?, ?))"
				+ " + (SELECT COUNT(*) FROM AMP_RES_GROUP_COMMAND_GROUP_MAPPING WHERE GROUP_ID = ?)";
		assertEquals(0, count(mappings, r1[1], r2[1], r1[0], r2[0], rg));

		// configureTo picks the level: 0 accounts, 1 resources, 2 resource groups. The total
		// becomes 2 accounts × 2 groups + 2 resources × 1 group + 1 group mapping = 7.
		assertTrue(cc("bulkConfigureCommandsGroup", "configureTo", 0, "accountId", r1[1], "accountId", r2[1], "commandsGroupId", g1, "commandsGroupId", g2).getBoolean("isSuccess"));
		assertTrue(cc("bulkConfigureCommandsGroup", "configureTo", 1, "resourceId", r1[0], "resourceId", r2[0], "commandsGroupId", g1).getBoolean("isSuccess"));
		assertTrue(cc("bulkConfigureCommandsGroup", "configureTo", 2, "resourceGroupId", rg, "commandsGroupId", g2).getBoolean("isSuccess"));
		assertEquals(7, count(mappings, r1[1], r2[1], r1[0], r2[0], rg));
		// Clearing accounts and resources leaves only the single resource-group mapping, so the
		// count is 1.
		assertTrue(cc("bulkClearCommandGroupConfiguration", "configureTo", 0, "accountId", r1[1], "accountId", r2[1]).getBoolean("isSuccess"));
		assertTrue(cc("bulkClearCommandGroupConfiguration", "configureTo", 1, "resourceId", r1[0], "resourceId", r2[0]).getBoolean("isSuccess"));
		assertEquals(1, count(mappings, r1[1], r2[1], r1[0], r2[0], rg));
		assertTrue(cc("bulkClearCommandGroupConfiguration", "configureTo", 2, "resourceGroupId", rg).getBoolean("isSuccess"));
		assertEquals(0, count(mappings, r1[1], r2[1], r1[0], r2[0], rg));
	}

	@Test
	void k5EnforcementLevelsHandshakeAndAllowList() throws Exception {
		long[] lin = resourceWithAccount(u + "lin", "Linux", "10.0.8.1", "root", userId("admin"));
		long[] win = resourceWithAccount(u + "win", "Windows", "10.0.8.2", "Administrator", userId("admin"));
		long rg = sql("INSERT INTO Ptrx_ResourceGroup (GROUPNAME) VALUES (?)", u + "rg");
		sql("INSERT INTO Ptrx_ResourceGroupMembers (GROUPID, RESOURCEID) VALUES (?, ?)", rg, lin[0]);
		long home = addCommand(u + "home", "cd /home/%LOGINNAME%/%ACCOUNTNAME%@%DNSNAME%");
		long marker = addCommand(u + "bl", "###BLACKLIST###");
		// The Java literal stores the command with two backslashes, yet the allow-list later
		// matches the typed command with one.
		long win32 = addCommand(u + "dir", "dir C:\\\\tmp");
		long accountGroup = addGroup(u + "acc", true, home, marker, win32);
		long resourceGroupLevel = addGroup(u + "res", false, addCommand(u + "df", "df -h"));
		long rgGroup = addGroup(u + "rgg", false, addCommand(u + "id", "id"));
		// Only the resource-group level is configured at first; lin reaches it through its
		// membership row in rg.
		cc("associateCommandGroupToResourceGroup", "resourceGroupId", rg, "commandsGroupId", rgGroup);
		Object[] ids = { "accountId", lin[1], "resourceId", lin[0], "userName", "alice" };

		// The most specific configured level wins outright: resource group, then resource, then
		// account, with no merging between levels.
		assertEquals("id", call("CommandControlUtils", "getCommandsForHandshakeParam", ids).getString("COMMANDS"), "resource group level");
		cc("associateCommandGroupToResource", "resourceId", lin[0], "commandsGroupId", resourceGroupLevel);
		assertEquals("df -h", call("CommandControlUtils", "getCommandsForHandshakeParam", ids).getString("COMMANDS"), "resource level hides group level");
		cc("associateCommandGroupToAccount", "accountId", lin[1], "commandsGroupId", accountGroup);
		// The answer is keyed by command id as a string; of the account group's three commands the
		// marker entry is dropped, leaving 2.
		JSONObject computed = call("CommandControlUtils", "getLevelComputedCommands", ids);
		assertEquals(2, computed.length(), "account level only, marker dropped: " + computed);
		assertEquals("cd /home/alice/root@10.0.8.1", computed.getJSONObject(String.valueOf(home)).getString("COMMAND"));
		JSONObject handshake = call("CommandControlUtils", "getCommandsForHandshakeParam", ids);
		// The account group audits execution, so every allowed command is also audit-required.
		assertEquals(handshake.getString("COMMANDS"), handshake.getString("AUDIT_REQUIRED_COMMANDS"));
		assertFalse(handshake.getString("COMMANDS").contains("BLACKLIST"));
		assertTrue(CommandControlUtils.isCommandControlConfigured(lin[1], lin[0], "alice"));

		SessionInformation session = new SessionInformation();
		// Without a cmdList property nothing is allowed; a null session is refused too.
		assertFalse(CommandControlUtils.isCommandAllowed("ls", session), "no list");
		session.getProperties().put("cmdList", handshake.getString("COMMANDS"));
		assertTrue(CommandControlUtils.isCommandAllowed("cd /home/alice/root@10.0.8.1", session));
		assertTrue(CommandControlUtils.isCommandAllowed("dir C:\\tmp", session), "doubled backslash in the entry");
		// Only the winning account-level list is checked, and matching is exact, so a trailing
		// space fails.
		assertFalse(CommandControlUtils.isCommandAllowed("df -h", session), "other levels are not merged");
		assertFalse(CommandControlUtils.isCommandAllowed("cd /home/alice/root@10.0.8.1 ", session), "exact match");
		assertFalse(CommandControlUtils.isCommandAllowed("ls", null));

		// A Windows account has no SSH autologon: its own groups count for the handshake but not for enforcement.
		cc("associateCommandGroupToAccount", "accountId", win[1], "commandsGroupId", resourceGroupLevel);
		Object[] winIds = { "accountId", win[1], "resourceId", win[0], "userName", "alice" };
		// The Windows account gets no computed commands at all, while the handshake still sends
		// its account-level df -h.
		assertEquals(0, call("CommandControlUtils", "getLevelComputedCommands", winIds).length());
		assertEquals("df -h", call("CommandControlUtils", "getCommandsForHandshakeParam", winIds).getString("COMMANDS"));
	}

	@Test
	void k6ViewCountsAndDefaultCommandAudits() throws Exception {
		long c = addCommand(u + "v", "v");
		long g1 = addGroup(u + "v1", false, c), g2 = addGroup(u + "v2", false, c);
		// c belongs to both groups, while g1 holds just c.
		assertEquals(2, CommandControlUtils.getAssociatedCommandsGroupCount(c));
		assertEquals(1, CommandControlUtils.getCommandsCountForGroup(g1));
		assertEquals(List.of(u + "v1", u + "v2"), CommandControlUtils.getAssociatedCommandsGroup(c).stream().sorted().toList());
		long[] res = resourceWithAccount(u + "vr", "Linux", "10.0.7.1", "root", userId("admin"));
		cc("associateCommandGroupToAccount", "accountId", res[1], "commandsGroupId", g2);
		// Attached group ids come back as strings, not numbers.
		assertEquals(List.of(String.valueOf(g2)), CommandControlUtils.getCommandGroupsForAccountAsStringArray(res[1]));

		// The cold-start audit of the default commands sits behind the licence check, which refuses.
		String defaults = "SELECT COUNT(*) FROM Ptrx_UserAudit WHERE USERNAME = 'java.PMPPDFTheme.System' AND IPADDRESS = 'localhost' AND RESOURCENAME LIKE 'Default Commands%'";
		assertTrue(PersistenceInitializer.isColdStart());
		assertFalse(FeatureEditionMapper.isRAMLicensed());
		assertEquals(0, count(defaults));
		// Called directly, with null, it writes the audit rows that the refused startup path
		// skipped: one for creating the default group and one listing the commands added to it.
		CommandControlUtils.addAuditForDefaultCommands(null);
		assertEquals(2, count(defaults), "group added, commands added to it");
		assertEquals(1, count(defaults + " AND REASON LIKE 'Commands added to the group: %List Directory%' AND REASON LIKE '%Working Directory%'"));
		// A separate Command Added row is written for each default command, checked here for List
		// Directory.
		assertEquals(1, count("SELECT COUNT(*) FROM Ptrx_UserAudit WHERE USERNAME = 'java.PMPPDFTheme.System' AND OPERATIONNAME = 'Command Added' AND RESOURCENAME LIKE 'List Directory%'"));
	}
}
