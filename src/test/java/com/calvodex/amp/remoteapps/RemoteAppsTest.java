/*
 * Tests remote application handling through the /api dispatcher as admin: adding, renaming and
 * removing apps, associating them with Windows resources from either side, shared app lists, a
 * user's effective app access from user, group, account and resource-group shares, cleanup when
 * associations or shares go away, and the discover menu item. Apps, resources, users and groups
 * get unique names so tests do not clash in the shared database. Many setups insert rows directly
 * with sql and then read the outcome back through the endpoints.
 */
package com.calvodex.amp.remoteapps;

import com.adventnet.passtrix.client.util.ClientUtil;
import com.calvodex.amp.AmpTestBase;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Remote apps (R1–R5) over HTTP to the start program, as admin, on Windows resources and apps made here. */
class RemoteAppsTest extends AmpTestBase {
	/** POSTs name/value pairs (names may repeat) as admin to /api/<path>; answers the body. */
	private static String call(String path, Object... pairs) throws Exception {
		// pairs turns the varargs into name/value pairs, so a name such as app_ids can appear more
		// than once.
		return api("admin", "/api/" + path, pairs(pairs));
	}

	private static JSONObject json(String path, Object... pairs) throws Exception {
		return new JSONObject(call(path, pairs));
	}

	/** A Windows resource with one account and an RDP connection row: {resourceId, accountId}. */
	private static long[] windows() throws Exception {
		return connectionResource(unique("win"), "Windows", "administrator", "rdp");
	}

	private static long addApp(String refName) throws Exception {
		// The answer must report IS_SUCCESS and the new appId; the message in the answer is shown
		// if the check fails.
		JSONObject added = json("AMPServletRequestHandler/addRemoteApp", "referenceName", refName, "applicationName", refName + ".exe",
				"appParameters", "/x");
		assertTrue(added.getBoolean("IS_SUCCESS"), added.toString());
		return added.getLong("appId");
	}

	/** A user whose own role grants ConnectRemoteApp: {userId, ptrxRoleId}. */
	private static long[] remoteAppUser() throws Exception {
		String n = unique("user");
		// Each insert's result is taken as the new row's id and chained on: user, then login, then
		// account.
		long userId = sql("INSERT INTO AaaUser (FIRST_NAME, MIDDLE_NAME, LAST_NAME, EMAIL) VALUES (?, ?, '', ?)", n, n, n + "@localhost");
		long account = sql("INSERT INTO AaaAccount (LOGIN_ID) VALUES (?)", sql("INSERT INTO AaaLogin (USER_ID, NAME) VALUES (?, ?)", userId, n));
		long aaaRole = sql("INSERT INTO AaaRole (NAME) VALUES (?)", "role-" + n);
		// The new role implies ConnectRemoteApp and the account holds the new role, so the right
		// comes only through that role.
		sql("INSERT INTO AaaImpliedRole (ROLE_ID, IMPLIEDROLE_ID) SELECT ?, ROLE_ID FROM AaaRole WHERE NAME = 'ConnectRemoteApp'", aaaRole);
		sql("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (?, ?)", account, aaaRole);
		// The Ptrx_Role row links the new role, and its id is answered second for calls that take
		// a role id.
		return new long[] { userId, sql("INSERT INTO Ptrx_Role (AAAROLE_ROLEID, ROLENAME, ROLETYPE) VALUES (?, ?, 2)", aaaRole, "role-" + n) };
	}

	private static long list(long... appIds) throws Exception {
		// Repeats remoteAppIds once per app: list(a, b) sends remoteAppIds=a and remoteAppIds=b.
		List<Object> pairs = new ArrayList<>();
		for (long id : appIds) {
			pairs.add("remoteAppIds");
			pairs.add(id);
		}
		// The body is trimmed before parsing; the answer is the list id.
		return Long.parseLong(call("RemoteAppUtil/addSharedRemoteAppList", pairs.toArray()).trim());
	}

	private static Set<Long> appsOf(long listId) throws Exception {
		// A TreeSet, so comparisons ignore the order of rows.
		Set<Long> apps = new TreeSet<>();
		rows("SELECT REMOTE_APP_ID FROM AMP_SHARED_REMOTE_APP_MAPPING WHERE SHARED_REMOTE_APP_LIST_ID = ?", listId)
				.forEach(r -> apps.add((Long) r.get("REMOTE_APP_ID")));
		return apps;
	}

	private static Set<String> ids(JSONArray items, String key) {
		// Values become strings, so numeric and string ids compare alike.
		Set<String> ids = new TreeSet<>();
		for (int i = 0; i < items.length(); i++) {
			ids.add(String.valueOf(items.getJSONObject(i).get(key)));
		}
		return ids;
	}

	@Test
	void r1AddEditRemoveApps() throws Exception {
		String ref = unique("notepad");
		long appId = addApp(ref);
		assertEquals(ref + ".exe", rows("SELECT APPLICATION_NAME FROM AMP_REMOTE_APPLICATIONS WHERE APPLICATION_ID = ?", appId).get(0).get("APPLICATION_NAME"));
		assertEquals(1, audits("OP = ? AND RESOURCENAME = ?", "RemoteApp Added", ref).size());
		assertTrue(json("AMPServletRequestHandler/isRemoteAppRefNameExists", "refName", ref).getBoolean("isNameExists"));
		assertFalse(json("AMPServletRequestHandler/isRemoteAppRefNameExists", "refName", unique("none")).getBoolean("isNameExists"));

		// the reference name is checked on add and on a rename, not when an app keeps its own name
		JSONObject taken = json("AMPServletRequestHandler/addRemoteApp", "referenceName", ref, "applicationName", "other.exe");
		// Adding with a taken reference name fails with a message key and writes one failure
		// audit.
		assertEquals("java.amp.remoteAppName.exists", taken.getString("MESSAGE"));
		assertEquals(1, audits("OP = ? AND RESOURCENAME = ?", "RemoteApp Add Failed", ref).size());
		// An empty application name is refused.
		assertFalse(json("AMPServletRequestHandler/addRemoteApp", "referenceName", unique("empty"), "applicationName", "").getBoolean("IS_SUCCESS"));
		long otherId = addApp(unique("calc"));
		String renamed = unique("renamed");
		// Editing appId while keeping ref succeeds, because the name belongs to that app.
		assertTrue(json("AMPServletRequestHandler/addRemoteApp", "isEdit", "true", "appId", appId, "referenceName", ref,
				"applicationName", "edited.exe").getBoolean("IS_SUCCESS"));
		// Editing otherId to ref fails, because another app holds that name.
		assertFalse(json("AMPServletRequestHandler/addRemoteApp", "isEdit", "true", "appId", otherId, "referenceName", ref,
				"applicationName", "x.exe").getBoolean("IS_SUCCESS"));
		assertTrue(json("AMPServletRequestHandler/addRemoteApp", "isEdit", "true", "appId", appId, "referenceName", renamed,
				"applicationName", "edited.exe").getBoolean("IS_SUCCESS"));
		assertEquals(renamed, rows("SELECT REMOTE_NAME FROM AMP_REMOTE_APPLICATIONS WHERE APPLICATION_ID = ?", appId).get(0).get("REMOTE_NAME"));

		// removal is refused while the app is mapped to a Windows resource
		long[] win = windows();
		sql("INSERT INTO AMP_REMOTE_APPLICATIONS_MAPPING (RESOURCE_ID, APPLICATION_ID) VALUES (?, ?)", win[0], appId);
		JSONObject refused = json("AMPServletRequestHandler/removeRemoteApp", "app_ids", appId);
		assertFalse(refused.getBoolean("IS_SUCCESS"));
		assertEquals("RemoteApp Delete Failed As It Is Associated With Connections", refused.getString("MESSAGE"));
		assertEquals(1, rows("SELECT * FROM AMP_REMOTE_APPLICATIONS WHERE APPLICATION_ID = ?", appId).size());
		// With one mapped app and one free app, only the free one is removed and the message
		// reports a partial delete.
		JSONObject partly = json("AMPServletRequestHandler/removeRemoteApp", "app_ids", appId, "app_ids", otherId);
		assertEquals("amp.remoteApp.deleted.partially", partly.getString("MESSAGE"));
		assertTrue(rows("SELECT * FROM AMP_REMOTE_APPLICATIONS WHERE APPLICATION_ID = ?", otherId).isEmpty());

		// once the resource is no longer Windows, its mapping goes and the app with it
		sql("UPDATE Ptrx_ResourceSystemMembers SET OSID = (SELECT OSID FROM Ptrx_OSType WHERE OSNAME = 'Linux') WHERE RESOURCEID = ?", win[0]);
		// Removal now succeeds and takes the stale mapping row with it.
		assertTrue(json("AMPServletRequestHandler/removeRemoteApp", "app_ids", appId).getBoolean("IS_SUCCESS"));
		assertTrue(rows("SELECT * FROM AMP_REMOTE_APPLICATIONS_MAPPING WHERE APPLICATION_ID = ?", appId).isEmpty());
		assertTrue(rows("SELECT * FROM AMP_REMOTE_APPLICATIONS WHERE APPLICATION_ID = ?", appId).isEmpty());
	}

	@Test
	void r2AssociateBothWaysAndTileList() throws Exception {
		long[] win1 = windows();
		long[] win2 = windows();
		long a = addApp(unique("a"));
		long b = addApp(unique("b"));
		long c = addApp(unique("c"));
		// selectedApps repeats, one pair per app.
		JSONObject done = json("AMPServletRequestHandler/associateRemoteApp", "RESOURCE_ID", win1[0], "selectedApps", a, "selectedApps", b);
		assertTrue(done.getBoolean("IS_SUCCESS"));
		JSONObject forAssociate = json("AMPServletRequestHandler/getRemoteAppsForAssociate", "RESOURCE_ID", win1[0]);
		assertEquals(Set.of(a + "", b + ""), ids(forAssociate.getJSONArray("selectedApps"), "id"));
		assertTrue(ids(forAssociate.getJSONArray("unSelectedApps"), "id").contains(c + ""));

		// Associating from the app's side adds c to both resources at once.
		assertTrue(json("AMPServletRequestHandler/associateConnectionsToApp", "appId", c, "selectedConnections", win1[0],
				"selectedConnections", win2[0]).getBoolean("IS_SUCCESS"));
		JSONObject connections = json("ConnectionUtils/getConnectionsForApp", "appId", c);
		assertEquals(Set.of(win1[0] + "", win2[0] + ""), ids(connections.getJSONArray("selectedConnections"), "resId"));
		String win1Name = (String) rows("SELECT RESOURCENAME FROM Ptrx_Resource WHERE RESOURCEID = ?", win1[0]).get(0).get("RESOURCENAME");
		// The count of three assumes one audit per app associated with win1: a and b from the
		// resource side and c from the app side.
		assertEquals(3, audits("OP = ? AND RESOURCENAME = ?", "RemoteApp Associated", win1Name).size());

		// the tile of each account lists the apps of its own resource
		JSONObject tile1 = json("ConnectionUtils/getConnectionTileModelForAccount", "accountId", win1[1]);
		assertEquals(Set.of(a + "", b + "", c + ""), ids(tile1.getJSONArray("REMOTE_APPS"), "app_id"));
		JSONObject tile2 = json("ConnectionUtils/getConnectionTileModelForAccount", "accountId", win2[1]);
		assertEquals(Set.of(c + ""), ids(tile2.getJSONArray("REMOTE_APPS"), "app_id"));
		// An account whose resource has any app is flagged as having remote apps.
		assertTrue(tile2.getBoolean("is_remote_app_associated"));

		// a failed association is audited against the requested resource, here one without accounts so no account id can stand for it
		String bareName = unique("bare");
		long bare = sql("INSERT INTO Ptrx_Resource (RESOURCENAME, IPADDRESS) VALUES (?, '127.0.0.1')", bareName);
		// The request names a and a second app id; the association fails with the failure message
		// key.
		JSONObject failed = json("AMPServletRequestHandler/associateRemoteApp", "RESOURCE_ID", bare, "selectedApps", a, "selectedApps", 999);
		assertEquals("amp.remoteApp.Associated.fail", failed.getString("MESSAGE"));
		assertEquals(1, audits("OP = ? AND RESOURCENAME = ?", "RemoteApp Association Failed", bareName).size());
	}

	@Test
	void r3ShareListsAndAppSelection() throws Exception {
		long a = addApp(unique("a"));
		long b = addApp(unique("b"));
		long c = addApp(unique("c"));
		long ab = list(a, b);
		assertEquals(Set.of(a, b), appsOf(ab));
		// The same apps in another order give the same list id, so lists are matched by their set
		// of apps.
		assertEquals(ab, list(b, a));
		long onlyA = list(a);
		long abc = list(a, b, c);
		// Three different app sets give three different ids.
		assertEquals(3, new TreeSet<>(List.of(onlyA, abc, ab)).size());
		assertEquals(Set.of(a), appsOf(onlyA));
		assertEquals(abc, list(c, a, b));

		long[] win = windows();
		long[] user = remoteAppUser();
		json("AMPServletRequestHandler/associateRemoteApp", "RESOURCE_ID", win[0], "selectedApps", a, "selectedApps", b, "selectedApps", c);
		// Shares list ab directly with the user for account win[1].
		sql("INSERT INTO AMP_ACCOUNT_USER_REMOTE_APP_MAPPING (ACCOUNT_ID, USER_ID, SHARED_REMOTE_APP_LIST_ID) VALUES (?, ?, ?)", win[1], user[0], ab);
		JSONObject shared = json("RemoteAppUtil/getAssociatedRemoteApp", "entityId", win[1], "userEntityId", user[0], "operationType", "accountUserShare")
				.getJSONObject("REMOTE_APPS");
		assertEquals(Set.of(a + "", b + ""), ids(shared.getJSONArray("SELECTED_REMOTE_APP_LIST"), "REMOTE_APP_ID"));
		assertEquals(Set.of(c + ""), ids(shared.getJSONArray("UNSELECTED_REMOTE_APP_LIST"), "REMOTE_APP_ID"));
		// Sending entityId twice makes a bulk request, which answers no selected apps even for the
		// shared account.
		JSONObject bulk = json("RemoteAppUtil/getAssociatedRemoteApp", "entityId", win[1], "entityId", win[1], "userEntityId", user[0],
				"operationType", "accountUserShare").getJSONObject("REMOTE_APPS");
		assertEquals(0, bulk.getJSONArray("SELECTED_REMOTE_APP_LIST").length());

		JSONObject model = json("RemoteAppUtil/getRemoteAppModelForResource", "resourceId", win[0]);
		assertTrue(model.getBoolean("HAS_SELECTED_REMOTE_APP"));
		// The model echoes the resource id and reports that it has selected apps.
		assertEquals(win[0], model.getLong("RESOURCE_ID"));
	}

	@Test
	void r3EffectiveAccessFromUserGroupAndResourceGroupShares() throws Exception {
		long a = addApp(unique("a"));
		long b = addApp(unique("b"));
		long[] win = windows();
		long[] user = remoteAppUser();
		long u = user[0];
		// admin's access to the new Windows account is complete.
		assertEquals("complete", json("RemoteAppUtil/getSharedRemoteApp", "accountId", win[1], "userId", userId("admin")).getString("ACCESS_TYPE"));
		long[] linux = resourceWithAccount(unique("lin"), "Linux", "127.0.0.1", "root", userId("admin"));
		// For the new user on a Linux account, the access type is readonly.
		assertEquals("readonly", json("RemoteAppUtil/getSharedRemoteApp", "accountId", linux[1], "userId", u).getString("ACCESS_TYPE"));

		// a readonly user share with a list limits the user to those apps
		sql("INSERT INTO Ptrx_ResourceUser (RESOURCEID, SHAREDUSERID, ACCESSTYPE) VALUES (?, ?, 'readonly')", win[0], u);
		sql("INSERT INTO AMP_RESOURCE_USER_REMOTE_APP_MAPPING (RESOURCE_ID, USER_ID, SHARED_REMOTE_APP_LIST_ID) VALUES (?, ?, ?)", win[0], u, list(a));
		JSONObject limited = json("RemoteAppUtil/getSharedRemoteApp", "accountId", win[1], "userId", u);
		assertTrue(limited.getBoolean("IS_REMOTE_APP_ONLY"));
		// REMOTE_APP_LIST is keyed by app id.
		assertEquals(Set.of(a + ""), limited.getJSONObject("REMOTE_APP_LIST").keySet());
		assertEquals(Set.of(a + ""), json("RemoteAppUtil/getSharedRemoteAppForDomainAuthentication", "resourceId", win[0], "userId", u)
				.getJSONObject("REMOTE_APP_LIST").keySet());
		// A calculatedAccessType parameter decides the access type answered.
		assertEquals("readwrite", json("RemoteAppUtil/getSharedRemoteApp", "accountId", win[1], "userId", u, "calculatedAccessType", "readwrite")
				.getString("ACCESS_TYPE"));
		// a complete share with a group the user is not in gives the user nothing
		long otherGroup = sql("INSERT INTO Ptrx_UserGroup (USERGROUPNAME) VALUES (?)", unique("other"));
		sql("INSERT INTO Ptrx_ResUserGroup (RESOURCEID, USERGROUPID, ACCESSTYPE) VALUES (?, ?, 'complete')", win[0], otherGroup);
		assertEquals(Set.of(a + ""), json("RemoteAppUtil/getSharedRemoteAppForDomainAuthentication", "resourceId", win[0], "userId", u)
				.getJSONObject("REMOTE_APP_LIST").keySet());

		// a readonly user-group share adds its list; a readwrite account share wins over both
		long group = sql("INSERT INTO Ptrx_UserGroup (USERGROUPNAME) VALUES (?)", unique("group"));
		sql("INSERT INTO Ptrx_UserGroupMembers (USERGROUPID, USERID) VALUES (?, ?)", group, u);
		sql("INSERT INTO Ptrx_ResUserGroup (RESOURCEID, USERGROUPID, ACCESSTYPE) VALUES (?, ?, 'readonly')", win[0], group);
		sql("INSERT INTO AMP_RESOURCE_USERGROUP_REMOTE_APP_MAPPING (RESOURCE_ID, USER_GROUP_ID, SHARED_REMOTE_APP_LIST_ID) VALUES (?, ?, ?)",
				win[0], group, list(b));
		assertEquals(Set.of(a + "", b + ""), json("RemoteAppUtil/getSharedRemoteApp", "accountId", win[1], "userId", u)
				.getJSONObject("REMOTE_APP_LIST").keySet());
		sql("INSERT INTO Ptrx_AccountUser (ACCOUNTID, SHAREDUSERID, ACCESSTYPE) VALUES (?, ?, 'readwrite')", win[1], u);
		JSONObject readwrite = json("RemoteAppUtil/getSharedRemoteApp", "accountId", win[1], "userId", u);
		assertEquals("readwrite", readwrite.getString("ACCESS_TYPE"));
		// With readwrite access there is no REMOTE_APP_LIST in the answer.
		assertFalse(readwrite.has("REMOTE_APP_LIST"));
		// Removes the account share, so the resource-group checks below start from the group
		// shares alone.
		sql("DELETE FROM Ptrx_AccountUser WHERE ACCOUNTID = ?", win[1]);

		// a readonly resource-group share keeps the limit, a complete one lifts it
		long resourceGroup = sql("INSERT INTO Ptrx_ResourceGroup (GROUPNAME) VALUES (?)", unique("rg"));
		sql("INSERT INTO Ptrx_ResourceGroupMembers (GROUPID, RESOURCEID) VALUES (?, ?)", resourceGroup, win[0]);
		sql("INSERT INTO Ptrx_ResGrpUser (GROUPID, SHAREDUSERID, ACCESSTYPE) VALUES (?, ?, 'readonly')", resourceGroup, u);
		assertTrue(json("RemoteAppUtil/getSharedRemoteApp", "accountId", win[1], "userId", u).getBoolean("IS_REMOTE_APP_ONLY"));
		sql("UPDATE Ptrx_ResGrpUser SET ACCESSTYPE = 'complete' WHERE GROUPID = ?", resourceGroup);
		// A complete resource-group share answers accessible from both endpoints.
		assertEquals("accessible", json("RemoteAppUtil/getSharedRemoteApp", "accountId", win[1], "userId", u).getString("ACCESS_TYPE"));
		assertEquals("accessible", json("RemoteAppUtil/getSharedRemoteAppForDomainAuthentication", "resourceId", win[0], "userId", u)
				.getString("ACCESS_TYPE"));
	}

	@Test
	void r4CleanupOnDissociationAndLostShares() throws Exception {
		long a = addApp(unique("a"));
		long b = addApp(unique("b"));
		long[] win1 = windows();
		long[] win2 = windows();
		long[] user = remoteAppUser();
		// Both resources get a and b; list1 = {a, b} is then shared as a user share on win1 and a
		// user-group share on win2's account.
		json("AMPServletRequestHandler/associateRemoteApp", "RESOURCE_ID", win1[0], "selectedApps", a, "selectedApps", b);
		json("AMPServletRequestHandler/associateRemoteApp", "RESOURCE_ID", win2[0], "selectedApps", a, "selectedApps", b);
		long group = sql("INSERT INTO Ptrx_UserGroup (USERGROUPNAME) VALUES (?)", unique("group"));
		long list1 = list(a, b);
		sql("INSERT INTO AMP_RESOURCE_USER_REMOTE_APP_MAPPING (RESOURCE_ID, USER_ID, SHARED_REMOTE_APP_LIST_ID) VALUES (?, ?, ?)", win1[0], user[0], list1);
		sql("INSERT INTO AMP_ACCOUNT_USERGROUP_REMOTE_APP_MAPPING (ACCOUNT_ID, USER_GROUP_ID, SHARED_REMOTE_APP_LIST_ID) VALUES (?, ?, ?)",
				win2[1], group, list1);

		// dissociating app a from win1 on the app's side drops a (not an id of the resource) from the lists shared on win1
		assertTrue(json("AMPServletRequestHandler/associateConnectionsToApp", "appId", a, "selectedConnections", win2[0])
				.getBoolean("IS_SUCCESS"));
		assertTrue(rows("SELECT * FROM AMP_REMOTE_APPLICATIONS_MAPPING WHERE RESOURCE_ID = ? AND APPLICATION_ID = ?", win1[0], a).isEmpty());
		assertEquals(Set.of(b), appsOf(list1));

		// dissociating b from win2 on the resource's side drops b from the lists shared on win2's accounts
		assertTrue(json("AMPServletRequestHandler/associateRemoteApp", "RESOURCE_ID", win2[0], "selectedApps", a).getBoolean("IS_SUCCESS"));
		assertEquals(Set.of(), appsOf(list1));

		// a user whose role loses its shares keeps only the user-group ones
		sql("INSERT INTO AMP_ACCOUNT_USER_REMOTE_APP_MAPPING (ACCOUNT_ID, USER_ID, SHARED_REMOTE_APP_LIST_ID) VALUES (?, ?, ?)", win2[1], user[0], list(a));
		// user[1] is the Ptrx_Role id from remoteAppUser.
		call("RemoteAppUtil/removeRemoteAppShareForRoleUsers", "roleId", user[1]);
		assertTrue(rows("SELECT * FROM AMP_RESOURCE_USER_REMOTE_APP_MAPPING WHERE USER_ID = ?", user[0]).isEmpty());
		assertTrue(rows("SELECT * FROM AMP_ACCOUNT_USER_REMOTE_APP_MAPPING WHERE USER_ID = ?", user[0]).isEmpty());
		// The user-group mapping on win2's account survives the role cleanup.
		assertEquals(1, rows("SELECT * FROM AMP_ACCOUNT_USERGROUP_REMOTE_APP_MAPPING WHERE USER_GROUP_ID = ?", group).size());
		sql("INSERT INTO AMP_RESOURCE_USER_REMOTE_APP_MAPPING (RESOURCE_ID, USER_ID, SHARED_REMOTE_APP_LIST_ID) VALUES (?, ?, ?)", win2[0], user[0], list(a));
		// Clearing all of the user's shares removes the resource-level mapping added just before.
		call("RemoteAppUtil/removeRemoteAppShareForUser", "userId", user[0]);
		assertTrue(rows("SELECT * FROM AMP_RESOURCE_USER_REMOTE_APP_MAPPING WHERE USER_ID = ?", user[0]).isEmpty());
	}

	@Test
	void r5DiscoverItemFollowsTheServerOs() throws Exception {
		// Adds an app so the view has at least one row.
		addApp(unique("view"));
		JSONArray rows = view("admin", "remoteAppTableView", Map.of());
		assertTrue(rows.length() > 0);
		for (int i = 0; i < rows.length(); i++) {
			JSONObject menu = rows.getJSONObject(i).getJSONObject("menu");
			assertTrue(menu.has("EditRemoteAppMenuItem"));
			// Edit is always offered; Discover is offered only when the server runs Windows.
			assertEquals(ClientUtil.isWindows, menu.has("DiscoverRemoteAppMenuItemId"));
		}
		assertFalse(ClientUtil.isWindows, "this machine is not Windows, so the item must be off");
	}
}
