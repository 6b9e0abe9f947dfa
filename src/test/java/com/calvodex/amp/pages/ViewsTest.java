/*
 * Drives list screens through the /view dispatcher and checks each row's cells and menu entries.
 * The connection-group test builds two connections and a group with one member. It then checks the
 * group list, the member and non-member association table with its filter and search parameters,
 * per-user connection-type limits, and the group action menu. The command-control test adds a
 * command and a group holding it through the API, then checks the command, command-group and
 * in-card tables. Both tests check that an id parameter with extra SQL text lists nothing, and the
 * dispatcher's unknown-view and unknown-user answers close the file.
 */
package com.calvodex.amp.pages;

import com.calvodex.amp.AmpTestBase;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** U4 connection-group screens and U5 command-control screens through the /view dispatcher. */
class ViewsTest extends AmpTestBase {

	@Test
	void connectionGroupScreens() throws Exception {
		// Index 1 of the returned pair is the account id, which the tables list as ACCOUNTID.
		long web = connectionResource("vw-web", "Linux", "root", "ssh")[1];
		long db = connectionResource("vw-db", "Linux", "sa", "sql")[1];
		long group = sql("INSERT INTO AMP_CONNECTION_GROUP (GROUP_NAME, DESCRIPTION, USER_ID) VALUES ('vw-group', 'd', 1)");
		sql("INSERT INTO AMP_CONNECTION_GROUP_MEMBERS (GROUP_ID, ACCOUNT_ID) VALUES (?, ?)", group, web);

		// row picks the entry whose column holds the given value, or null when none does, as the
		// user2 check shows.
		JSONObject row = row(view("admin", "ConnectionGroupView", Map.of()), "GROUP_NAME", "vw-group");
		assertEquals("GroupAssociationTableView.ec?CONNECTION_GROUP_ID=" + group,
				row.getJSONObject("menu").getJSONObject("GroupAssociationMenuItem").getString("url"));
		assertEquals("menuAction", row.getJSONObject("menu").getJSONObject("GroupActionMenuItem").getString("action"));
		assertTrue(row.getJSONObject("menu").getJSONObject("GroupAssociationMenuItem").getString("dialogConfig").contains("vw-group"));
		// The group belongs to user 1, so user2's list must not show it.
		assertNull(row(view("user2", "ConnectionGroupView", Map.of()), "GROUP_NAME", "vw-group"), "another user's group");

		Map<String, String> params = new HashMap<>(Map.of("CONNECTION_GROUP_ID", String.valueOf(group)));
		JSONArray all = view("admin", "GroupAssociationTableView", params);
		JSONObject member = row(all, "ACCOUNTID", web);
		assertEquals("Member", member.getJSONObject("cells").getJSONObject("STATUS").getString("VALUE"));
		// A member row offers only the remove action, and a non-member row only the associate
		// action.
		assertEquals(Map.of("DissociateMenuItem", Map.of("cssClass", "hand revoke", "displayString", "amp.connection_group.remove_from_group")),
				member.getJSONObject("menu").toMap());
		JSONObject other = row(all, "ACCOUNTID", db);
		assertEquals("Not a member", other.getJSONObject("cells").getJSONObject("STATUS").getString("VALUE"));
		assertEquals("[AssociateMenuItem]", other.getJSONObject("menu").keySet().toString());

		params.put("SELFILTER", "MEMBER");
		// The MEMBER filter leaves just the one member row.
		assertEquals(1, view("admin", "GroupAssociationTableView", params).length());
		// With no filter in the view's state or URL every connection is listed.
		assertEquals("(1 = 1)", new com.calvodex.amp.AMPController().getVariableValue(
				new com.adventnet.client.view.web.ViewContext("GroupAssociationTableView", null), "FILTERNAME"));
		// A NONMEMBER filter plus a search for vw-d in CONNECTION_NAME finds only the db
		// connection. The name cell shows the account user in parentheses.
		params.put("SELFILTER", "NONMEMBER");
		params.put("SEARCH_COLUMN", "CONNECTION_NAME");
		params.put("SEARCH_VALUE", "vw-d");
		JSONArray found = view("admin", "GroupAssociationTableView", params);
		assertEquals(1, found.length());
		assertEquals("vw-db (sa)", found.getJSONObject(0).getJSONObject("cells").getJSONObject("CONNECTION_NAME").getString("VALUE"));
		// An id followed by extra SQL text must list no rows at all.
		assertEquals(0, view("admin", "GroupAssociationTableView", Map.of("CONNECTION_GROUP_ID", group + " OR 1=1")).length());

		// Mapping user2 to connection type 3 limits the user to sql connections, as the assertion
		// message states. The mapping is removed in finally.
		sql("INSERT INTO AMP_CONNECTION_TYPE_USER_MAPPING (USER_ID, CONNECTION_TYPE_ID) VALUES (2, 3)");
		try {
			JSONArray sqlOnly = view("user2", "GroupAssociationTableView", Map.of("CONNECTION_GROUP_ID", String.valueOf(group)));
			assertNotNull(row(sqlOnly, "ACCOUNTID", db));
			assertNull(row(sqlOnly, "ACCOUNTID", web), "an ssh connection for a user limited to sql");
		} finally {
			sql("DELETE FROM AMP_CONNECTION_TYPE_USER_MAPPING WHERE USER_ID = 2");
		}

		JSONArray actions = new JSONArray(api("admin", "/api/AMPUtils/getConnectionGroupActionMenu", Map.of("GROUP_ID", group)));
		// Entry 1 of the menu links to the group's advanced settings. For a group with no members,
		// that entry is marked disable and has no url.
		assertEquals("ConfigureGroupAdvSettings.ec?GROUP_ID=" + group, actions.getJSONObject(1).getString("url"));
		long empty = sql("INSERT INTO AMP_CONNECTION_GROUP (GROUP_NAME, USER_ID) VALUES ('vw-empty', 1)");
		actions = new JSONArray(api("admin", "/api/AMPUtils/getConnectionGroupActionMenu", Map.of("GROUP_ID", empty)));
		assertEquals("disable", actions.getJSONObject(1).getString("class"));
		assertFalse(actions.getJSONObject(1).has("url"));

		JSONObject typed = row(view("admin", "GroupPasswordsAMP", Map.of()), "ACCOUNTID", web);
		// The type cell shows the connection type ssh in upper case.
		assertEquals("SSH", typed.getJSONObject("cells").getJSONObject("CONNECTION_TYPE").getString("VALUE"));
	}

	@Test
	void commandControlScreens() throws Exception {
		long command = new JSONObject(api("admin", "/api/AMPServletRequestUtils/addSSHCommand",
				Map.of("commandName", "vw-cmd", "command", "ls -la", "description", "list"))).getLong("commandId");
		long group = new JSONObject(api("admin", "/api/AMPServletRequestUtils/addCommandGroup", Map.of("commandGroupName", "vw-cmd-group",
				"description", "g", "addCommandId", command, "auditCommandExecution", "on"))).getLong("commandGroupId");

		JSONObject row = row(view("admin", "CommandsTableView", Map.of()), "COMMAND_ID", command);
		JSONObject associated = row.getJSONObject("cells").getJSONObject("Associate_to");
		// VALUE is a count of command groups, while ACTUAL_VALUE lists their names.
		assertEquals("1 command group(s)", associated.getString("VALUE"));
		assertEquals("Command groups: vw-cmd-group", associated.getString("ACTUAL_VALUE"));
		assertEquals("#/admin/commandsControl/EditCommands/" + command,
				row.getJSONObject("menu").getJSONObject("editCommandsMenuItem").getString("link"));
		assertEquals("vw-cmd", row.getJSONObject("menu").getJSONObject("commandsDetailsMenuItem").getString("displayName"));

		row = row(view("admin", "CommandsGroupTableView", Map.of()), "COMMAND_GROUP_ID", group);
		assertEquals("1 command(s)", row.getJSONObject("cells").getJSONObject("Associated_commands").getString("VALUE"));
		// An auditCommandExecution of on shows as a message key rather than translated text.
		assertEquals("java.PciReportUtil.Enabled", row.getJSONObject("cells").getJSONObject("AUDIT_COMMAND_EXECUTION").getString("VALUE"));
		assertEquals(group, row.getJSONObject("menu").getJSONObject("commandGroupDetailsMenuItem").getLong("commandsGroupId"));

		// The in-card table is scoped to one group and searched in the COMMAND column. The
		// substring -la matches ls -la, while an unrelated value matches nothing.
		Map<String, String> card = new HashMap<>(Map.of("COMMANDS_GROUP_ID", String.valueOf(group), "SEARCH_COLUMN", "COMMAND", "SEARCH_VALUE", "-la"));
		JSONArray inCard = view("admin", "CommandsTableViewInCard", card);
		assertEquals(1, inCard.length());
		assertEquals("ls -la", inCard.getJSONObject(0).getJSONObject("cells").getJSONObject("COMMAND").getString("ACTUAL_VALUE"));
		card.put("SEARCH_VALUE", "nothing-like-it");
		assertEquals(0, view("admin", "CommandsTableViewInCard", card).length());
		// A group id with extra SQL text must list no commands.
		assertEquals(0, view("admin", "CommandsTableViewInCard", Map.of("COMMANDS_GROUP_ID", "1 OR 1=1")).length());

		// An unknown view name answers 404, and the user nobody is refused with 401.
		assertEquals(404, post("admin", "/view/NoSuchView", Map.of()).statusCode());
		assertEquals(401, post("nobody", "/view/CommandsTableView", Map.of()).statusCode());
	}
}
