/*
 * Checks what the page endpoints return for the admin and user2 accounts: the index and login
 * payload, the page header with its login audit, the settings and support pages, and menu item
 * building. Most checks call an /api endpoint and read the JSON answer. Tests that depend on a
 * session create a client with browser(), and the page-header test treats each such client as one
 * session. Settings switched on for a test are cleared in finally blocks. loginAudits counts the
 * admin's login audit rows, so a test can compare the count before and after a step.
 */
package com.calvodex.amp.pages;

import com.calvodex.amp.AmpTestBase;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** U1 index and login payload, U2 page header and login audit, U3 settings pages, U9 menu items, U11 support page. */
class PagesTest extends AmpTestBase {

	@Test
	void loginPayloadNamesTheUserAndTheFreeLicence() throws Exception {
		JSONObject admin = new JSONObject(api("admin", "/api/AMPIndex/getLoginData", Map.of()));
		assertTrue(admin.getBoolean("status"));
		assertEquals("admin", admin.getString("uname"));
		assertEquals("Administrator", admin.getString("USER_ROLE_NAME"));
		// A free licence shows no trial band and zero remaining days.
		assertTrue(admin.getBoolean("IS_FREE_LICENSE"));
		assertFalse(admin.getBoolean("SHOW_LICENSE_TRIAL_BAND"));
		assertEquals(0, admin.getLong("DAYS"));
		assertEquals("ConnectionsView", admin.getString("defaultTab"));

		JSONObject user = new JSONObject(api("user2", "/api/AMPIndex/getAmpIndex", Map.of()));
		assertEquals("Password User", user.getString("USER_ROLE_NAME"));
		// The index payload has no uname, unlike the login data above.
		assertFalse(user.has("uname"));

		// A session's first index call answers as its later ones for the same user agent; the session records IE or FF.
		String[] agents = { "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
				"Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1)" };
		// Each add-on prefix pairs by index with an agent above: the Chrome agent gets a web store
		// link, and the MSIE agent gets the IE add-on installer.
		String[] addons = { "https://chrome.google.com/webstore/detail/", "/addons/ie/BrowserAddon.exe" };
		for (int a = 0; a < agents.length; a++) {
			HttpClient browser = browser();
			// Two calls on one client check that the session's first answer matches its later one.
			for (int call = 0; call < 2; call++) {
				JSONObject index = new JSONObject(ok(post(browser, request("user2", "/api/AMPIndex/getAmpIndex").header("User-Agent", agents[a]), "")));
				assertTrue(index.getString("ADD_ON_URL").startsWith(addons[a]), "call " + call);
				// Exactly one of IS_BROWSER_IE and IS_BROWSER_NON_IE is present, chosen by the
				// agent, while IS_BROWSER_TYPE_IE is always present as a boolean.
				assertEquals(a == 1, index.has("IS_BROWSER_IE"));
				assertEquals(a == 0, index.has("IS_BROWSER_NON_IE"));
				assertEquals(a == 1, index.getBoolean("IS_BROWSER_TYPE_IE"));
			}
		}
	}

	/** One browser session: the first page header audits the login, later ones do not; the header's theme path feeds the index. */
	@Test
	void pageHeaderAuditsTheLoginOncePerSession() throws Exception {
		HttpClient browser = browser();
		// The count is taken before the first header call, so the check below can require exactly
		// one new login audit.
		long before = loginAudits();
		// With the property cleared, the header works out the theme path itself, and as checked
		// below it stores that path back into css.path for the index.
		System.clearProperty("css.path"); // as on a fresh start: the theme comes from the request
		JSONObject header = new JSONObject(ok(post(browser, request("admin", "/api/PrefixHTMLCode/getPrefixHTMLModel"), "")));
		assertEquals("/themes/passtrix", header.getString("CSS_PATH"));
		assertEquals("/themes/passtrix", header.getString("CSS_PATH_TITLE"));
		assertEquals("F", header.getString("LICENSE_TYPE"));
		assertTrue(header.getBoolean("IS_ADMIN"));
		// A second header on the same client must not add another audit row.
		post(browser, request("admin", "/api/PrefixHTMLCode/getPrefixHTMLModel"), "");
		assertEquals(before + 1, loginAudits());
		// Rows are ordered newest first by AUDITID, so get(0) is the audit just written.
		assertEquals("Authenticated by local authentication", rows("SELECT REASON FROM Ptrx_UserAudit WHERE USERNAME = 'admin'"
				+ " AND OPERATIONNAME = 'User Logged in' ORDER BY AUDITID DESC").get(0).get("REASON"));
		JSONObject index = new JSONObject(ok(post(browser, request("admin", "/api/AMPIndex/getAmpIndex"), "")));
		assertEquals("/themes/passtrix", index.getString("CSS_PATH"));
		assertEquals("/themes/passtrix", System.getProperty("css.path"));
		assertTrue(index.getBoolean("HAS_ROLE_LICENSE"), "a feature role the Administrator role implies");

		// With a second factor the login audit names it.
		setting("TWO_FACTOR_AUTH", "true");
		setting("TWO_FACTOR_TYPE", "EMAILPASSWORD_AUTH");
		try {
			// A fresh client is a new session, so this header audits a new login while the
			// two-factor settings are in force.
			post(browser(), request("admin", "/api/PrefixHTMLCode/getPrefixHTMLModel"), "");
		} finally {
			setting("TWO_FACTOR_AUTH", null);
			setting("TWO_FACTOR_TYPE", null);
		}
		// The reason is the local-authentication text followed by the key text for the one-time
		// password.
		assertEquals("Authenticated by local authentication jsp.home.PasstrixTitle.and_one_time_password_sent", rows("SELECT REASON FROM Ptrx_UserAudit"
				+ " WHERE USERNAME = 'admin' AND OPERATIONNAME = 'User Logged in' ORDER BY AUDITID DESC").get(0).get("REASON"));
	}

	@Test
	void settingsPagesAnswer() throws Exception {
		JSONObject general = new JSONObject(api("admin", "/api/AMPUtils/getGeneralSetingsJson", Map.of()));
		assertFalse(general.getBoolean("isSlave"));
		assertTrue(general.getBoolean("isMSPOrg"));
		// Admin holds both roles, and the next check shows user2 lacks ROLE_USER.
		assertTrue(general.getBoolean("ROLE_USER") && general.getBoolean("ROLE_HELPDESKINTEGRATION"));
		assertFalse(new JSONObject(api("user2", "/api/AMPUtils/getGeneralSetingsJson", Map.of())).getBoolean("ROLE_USER"));
		assertTrue(new JSONObject(api("user2", "/api/AMPUtils/getUserPersonalSettingsData", Map.of())).getBoolean("isAMP"));
		JSONObject warning = new JSONObject(api("admin", "/api/AMPServletRequestHandler/getJsonForSecurityWaring", Map.of()));
		assertEquals("/themes/passtrix", warning.getString("themesDir"));
		assertTrue(warning.getJSONObject("manageKeyModel").getString("curConfPath").endsWith("conf"));
		JSONObject trial = new JSONObject(api("admin", "/api/AMPServletRequestHandler/getTrailUrls", Map.of()));
		assertTrue(trial.getBoolean("IS_SUCCESS"));
		// The link's expiry_days=0 matches the zero DAYS of the free licence's login payload.
		assertTrue(trial.getString("salesUrl").endsWith("expiry_days=0"));
	}

	@Test
	void supportPageShowsProductAndServer() throws Exception {
		JSONObject info = new JSONObject(api("admin", "/api/AMPSupportPageUtil/getSupportPageInfo", Map.of()));
		assertEquals("AMP", info.getString("PRODUCT_NAME"));
		assertEquals("Calvodex", info.getString("VENDOR"));
		assertEquals("1000", info.getString("BUILD_NUMBER"));
		// The port comes from the test server itself, so this holds whatever port it was started
		// on.
		assertEquals(String.valueOf(httpPort), info.getString("SERVER_PORT"));
		// Only the H2 prefix and the trailing dots are fixed, so the rest of the database text may
		// vary.
		assertTrue(info.getString("DATABASE").startsWith("H2") && info.getString("DATABASE").endsWith("..."));
		assertTrue(info.getString("TOOL_TIP").contains(","));
		assertFalse(info.getString("SERVER_START_TIME").isEmpty());
		assertTrue(info.getString("USED_MEMORY").endsWith(" MB"));
	}

	/** Menu items: the feature role decides, a default connection type must be one of the user's, invalid input throws. */
	@Test
	void menuItemsFollowRolesAndConnectionTypes() throws Exception {
		String menu = "/api/PimClientGenerics/createMenuItem";
		// user2 holds CommandControlUser, so the item is built and returned as a plain entry
		// rather than a dropdown.
		JSONObject item = new JSONObject(api("user2", menu, Map.of("label", "SSH", "role", "CommandControlUser", "actionType", "view",
				"actionCall", "openSSH", "actionParam", "ssh")));
		assertEquals("openSSH", item.getString("actionCall"));
		assertFalse(item.getBoolean("isDropDown"));
		Map<String, String> settings = Map.of("label", "Settings", "role", "PMPSettings", "actionType", "view", "actionCall", "settings");
		// A role the user lacks yields an empty JSON object rather than an error, while admin gets
		// the full item.
		assertEquals(0, new JSONObject(api("user2", menu, settings)).length());
		assertEquals("settings", new JSONObject(api("admin", menu, settings)).getString("actionCall"));

		// Mapping user2 to rdp alone limits the user's connection types. After this, an ssh
		// default gives an empty object while rdp comes back. The mapping is deleted in finally.
		sql("INSERT INTO AMP_CONNECTION_TYPE_USER_MAPPING (USER_ID, CONNECTION_TYPE_ID) SELECT 2, CONNECTION_TYPE_ID FROM AMP_CONNECTION_TYPE_DETAILS"
				+ " WHERE CONNECTION_TYPE = 'rdp'");
		try {
			assertEquals(0, new JSONObject(api("user2", menu, Map.of("label", "SSH", "role", "CommandControlUser", "actionType", "view",
					"actionCall", "openSSH", "actionParam", "ssh"))).length());
			assertEquals("rdp", new JSONObject(api("user2", menu, Map.of("label", "RDP", "role", "CommandControlUser", "actionType", "view",
					"actionCall", "openRDP", "actionParam", "rdp"))).getString("actionParam"));
		} finally {
			sql("DELETE FROM AMP_CONNECTION_TYPE_USER_MAPPING WHERE USER_ID = 2");
		}

		JSONObject dropDown = new JSONObject(api("user2", "/api/PimClientGenerics/createDropDownMenuItem",
				Map.of("label", "Apps", "role", "ConnectRemoteApp", "actionName", "apps", "sublistID", "7")));
		assertTrue(dropDown.getBoolean("isDropDown"));
		// sublistID sent as the text 7 comes back as the number sublist.
		assertEquals(7, dropDown.getLong("sublist"));
		// The label text null is rejected with status 500 and a message in the body. An empty
		// actionType also gives 500, and isValidString reports false for an empty string.
		HttpResponse<String> invalid = post("admin", menu, Map.of("label", "null", "role", "x", "actionType", "view", "actionCall", "c"));
		assertEquals(500, invalid.statusCode());
		assertTrue(invalid.body().contains("Label is invalid"));
		assertEquals(500, post("admin", menu, Map.of("label", "L", "role", "PMPSettings", "actionType", "", "actionCall", "c")).statusCode());
		assertEquals("false", api("admin", "/api/PimClientGenerics/isValidString", Map.of("str", "")));
	}

	/**
	 * Counts the admin's User Logged in audit rows. Callers compare a count taken before a step
	 * with one taken after it.
	 */
	private static long loginAudits() throws Exception {
		return rows("SELECT AUDITID FROM Ptrx_UserAudit WHERE USERNAME = 'admin' AND OPERATIONNAME = 'User Logged in'").size();
	}
}
