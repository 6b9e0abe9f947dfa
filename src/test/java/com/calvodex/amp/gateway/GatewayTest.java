/*
 * Drives a gateway server end to end against three local target sites: two TLS servers, each with
 * its own self-signed key pair, and one plain HTTP server. Only the first TLS site's certificate
 * is imported into the gateway's trust store. The tests call the admin API to start, stop and
 * reconfigure the listeners, then write raw HTTP/1.1 over sockets through the gateway ports and
 * assert on the response text, database rows and audit entries. The target sites echo back the
 * cookies, path and Content-Encoding they received, so the assertions can see what the gateway
 * forwarded. `targets()` must run first because every test uses its ports and certificate, and
 * tests that change static settings by reflection restore them in `finally`.
 */
package com.calvodex.amp.gateway;

import com.adventnet.passtrix.ed.PMPAPI;
import com.calvodex.amp.AmpTestBase;
import com.calvodex.amp.proxyServer.HttpJumpServerUtil;
import com.calvodex.amp.proxyServer.handler.SingleSessionInterceptorHandler;
import com.calvodex.amp.proxyServer.provider.InterceptorProvider;
import com.calvodex.amp.proxyServer.responsehandler.ResponseProcessor;
import com.calvodex.amp.proxyServer.utils.GatewayServerCustomPropertyUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs G1–G10: the administrator through /api, the browser through the gateway's ports to web sites on 127.0.0.1. */
class GatewayTest extends AmpTestBase {

	/**
	 * Prefix for the listener-management API methods; each call goes through the base class's
	 * `api` helper as the admin user.
	 */
	private static final String API = "/api/HttpJumpServerUtil/";
	/**
	 * Temporary directory holding the generated key stores and the exported PEM; it is created
	 * once per class run.
	 */
	private static Path dir;
	/**
	 * Ephemeral loopback ports of the three target sites; `untrustedPort`'s certificate is never
	 * imported, which `g10` and `g6` rely on.
	 */
	private static int sitePort, untrustedPort, plainPort;

	/**
	 * Runs once before all tests, so every test shares the same sites and trust-store entry.
	 */
	@BeforeAll
	static void targets() throws Exception {
		dir = Files.createTempDirectory("gw-test");
		for (String name : new String[] { "site", "untrusted" }) {
			keytool("-genkeypair", "-alias", name, "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1",
					"-validity", "2", "-storetype", "JKS", "-keystore", dir.resolve(name + ".jks").toString(), "-storepass", "changeit", "-keypass", "changeit");
		}
		// Only the `site` certificate is exported, so the gateway later trusts that site and not
		// the `untrusted` one.
		keytool("-exportcert", "-rfc", "-alias", "site", "-keystore", dir.resolve("site.jks").toString(), "-storepass", "changeit",
				"-file", dir.resolve("site.pem").toString());
		// `target` starts the accept loop in the background and returns at once; the socket is
		// already bound, so early connections wait in the backlog.
		sitePort = target(tls("site"), "https");
		untrustedPort = target(tls("untrusted"), "https");
		// The plain site uses an ordinary loopback server socket with a backlog of 50.
		plainPort = target(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()), "http");
		// G3: the administrator imports the web site's certificate into the gateway's trust store
		HttpResponse<String> imported = multipart(CLIENT, "admin", "/api/HttpsTargetConnectionUtil/importCertificateIntoTrustStore",
				"certificateName", "gw-site-cert", "file", dir.resolve("site.pem"));
		// The import answer is checked as plain text, not parsed as JSON, and the body is shown on
		// failure.
		assertTrue(imported.body().contains("status=true"), imported.body());
	}

	// ---- G1, G2, G3: the administrator

	@Test
	void g1StartStopRestartListeners() throws Exception {
		// The port is read before stopping so the refused-connection check below targets the same
		// listener.
		int port = HttpJumpServerUtil.getJumpServerPort(true).intValue();
		JSONObject stopped = json(api("admin", API + "stopJumpServer", Map.of("isSecure", true)));
		assertFalse(stopped.getBoolean("isRunning"));
		// A refused connection proves that the port is really closed, not just that the flag in
		// the answer is false.
		assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
		// The stopped state is also persisted as a setting row.
		assertEquals("false", rows("SELECT \"VALUE\" FROM PTRX_SETTINGS WHERE NAME = 'HTTPS_GATEWAYSERVER_STATUS'").get(0).get("VALUE"));
		assertTrue(json(api("admin", API + "startJumpServer", Map.of("isSecure", true))).getBoolean("isRunning"));
		// Starting an already running listener must still report success and running, so repeated
		// starts are harmless.
		JSONObject restarted = json(api("admin", API + "startJumpServer", Map.of("isSecure", true)));
		assertTrue(restarted.getBoolean("isSuccess") && restarted.getBoolean("isRunning"));
		new Socket("127.0.0.1", port).close();
		assertTrue(json(api("admin", API + "getJumpServerConfig", Map.of())).getBoolean("isHttpsServerRunning"));

		// `isSecure` false selects the plain HTTP listener.
		assertTrue(json(api("admin", API + "startJumpServer", Map.of("isSecure", false))).getBoolean("isRunning"));
		assertTrue(json(api("admin", API + "getJumpServerConfig", Map.of())).getBoolean("isHttpServerRunning"));
		// no configuration row: nothing starts and nothing claims to
		long httpPort = HttpJumpServerUtil.getJumpServerPort(false);
		// Removing the row simulates a missing configuration; the `finally` reinserts it so later
		// tests such as `g7g8` still find an HTTP port.
		sql("DELETE FROM PTRX_JUMP_SERVER_CONFIGURATION WHERE IS_SECURE = FALSE");
		try {
			JSONObject none = json(api("admin", API + "startJumpServer", Map.of("isSecure", false)));
			assertFalse(none.getBoolean("isSuccess"));
			assertFalse(none.getBoolean("isRunning"));
			assertFalse(HttpJumpServerUtil.isJumpServerRunning(false));
		} finally {
			sql("INSERT INTO PTRX_JUMP_SERVER_CONFIGURATION (IS_SECURE, PORT) VALUES (FALSE, ?)", httpPort);
		}
	}

	@Test
	void g2UpdateConfigurationChecksPortsAndKeyStoreThenRestartsAndAudits() throws Exception {
		// The original ports are kept for the restore in `finally` and for the unchanged-port
		// checks at the end.
		long httpsPort = HttpJumpServerUtil.getJumpServerPort(true), httpPort = HttpJumpServerUtil.getJumpServerPort(false);
		String keyStore = HttpJumpServerUtil.getDefaultKeyStorePath();
		int newPort = freePort();
		try {
			JSONObject updated = json(api("admin", API + "updateJumpServerConfig",
					Map.of("isHttps", true, "port", newPort, "keyStorePath", keyStore, "keyStorePassword", "")));
			assertTrue(updated.getBoolean("isSuccess"), updated.toString());
			assertTrue(updated.getBoolean("isRunning"));
			// The row's password column is stored encrypted and is decrypted with the product API
			// for comparison.
			Map<String, Object> row = rows("SELECT PORT, KEYSTORE_PASSWORD FROM PTRX_JUMP_SERVER_CONFIGURATION WHERE IS_SECURE = TRUE").get(0);
			assertEquals((long) newPort, row.get("PORT"));
			assertEquals(HttpJumpServerUtil.getDefaultKeyStorePassword(), PMPAPI.getInstance().getPMPED().decryptPassword((String) row.get("KEYSTORE_PASSWORD")));
			// A successful connect shows the listener was restarted on the new port.
			new Socket("127.0.0.1", newPort).close();
			assertEquals("admin", lastAudit("Jump Server Running").get("OPERATEDBY"));
		} finally {
			// Always restores the original HTTPS port, because `gatewayPort()` and the other tests
			// read it from the configuration.
			json(api("admin", API + "updateJumpServerConfig", Map.of("isHttps", true, "port", httpsPort, "keyStorePath", keyStore, "keyStorePassword", "")));
		}
		assertEquals(httpsPort, HttpJumpServerUtil.getJumpServerPort(true));
		assertTrue(HttpJumpServerUtil.isJumpServerRunning(true));

		// refusals: each leaves a failure audit with its reason and changes nothing
		Object[][] refused = {
				{ Map.of("isHttps", true, "port", ""), "amp.jump_server_audit.port_empty" },
				{ Map.of("isHttps", true, "port", 70000), "amp.jump_server_audit.port_empty" },
				{ Map.of("isHttps", true, "port", httpPort), "jump_server.update_failed.port_cannot_be_same" },
				{ Map.of("isHttps", true, "port", freePort(), "keyStorePath", keyStore, "keyStorePassword", "wrong"),
						"amp.jump_server_audit.invalid_keyStrore_path_orPassword" },
				{ Map.of("isHttps", false, "port", httpsPort), "jump_server.update_failed.port_cannot_be_same" } };
		// Each pair holds request parameters and the expected failure reason; for example, port
		// 70000 is out of range and reports the same reason as an empty port.
		for (Object[] c : refused) {
			// `lastAudit` takes the most recent failure row, so each refusal must add its own
			// audit for the reason check to be meaningful.
			JSONObject answer = json(api("admin", API + "updateJumpServerConfig", (Map<String, ?>) c[0]));
			assertFalse(answer.getBoolean("isSuccess"));
			assertEquals(c[1], lastAudit("Jump Server Update Failed").get("REASON"), c[0].toString());
		}
		// The refusal also returns the reason key as `message`.
		assertEquals("jump_server.update_failed.port_cannot_be_same", json(api("admin", API + "updateJumpServerConfig",
				Map.of("isHttps", false, "port", httpsPort))).getString("message"));
		// Neither port moved after all the refusals.
		assertEquals(httpsPort, HttpJumpServerUtil.getJumpServerPort(true));
		assertEquals(httpPort, HttpJumpServerUtil.getJumpServerPort(false));
	}

	@Test
	void g3TrustStoreRefusesWrongPasswordAndHoldsImportedCertificate() throws Exception {
		// The details answer carries both the trust-store path and its password, which are used to
		// open the store directly as JKS.
		JSONObject details = json(api("admin", API + "getJumpServerTrustStoreDetails", Map.of()));
		KeyStore trustStore = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(details.getString("httpsTrustStorePath"))) {
			trustStore.load(in, details.getString("httpsTrustStorePassword").toCharArray());
		}
		// The certificate imported in `targets()` under `gw-site-cert` must be present as a
		// trusted-certificate entry.
		assertTrue(trustStore.isCertificateEntry("gw-site-cert"));
		// Targets a different store (`site.jks`) with a wrong password; the answer must refuse it
		// by name.
		HttpResponse<String> wrong = multipart(CLIENT, "admin", "/api/HttpsTargetConnectionUtil/importCertificateIntoTrustStore",
				"certificateName", "gw-other", "file", dir.resolve("site.pem"), "trustStorePath", dir.resolve("site.jks").toString(), "trustStorePassword", "nope");
		assertTrue(wrong.body().contains("status=false") && wrong.body().contains("invalid_truststore_password"), wrong.body());
		// The gateway's own trust-store path is unchanged after the refused import.
		assertEquals(details.getString("httpsTrustStorePath"), json(api("admin", API + "getJumpServerTrustStoreDetails", Map.of())).getString("httpsTrustStorePath"));
	}

	// ---- G4, G5, G9, G10: the browser through the HTTPS gateway (single-session model)

	@Test
	void g4g5g9OpenSessionAndProxyThroughGateway() throws Exception {
		// `webResource` returns {resourceId, accountId} for a site whose URL points at the trusted
		// TLS site.
		long[] site = webResource("gw-site", "https://127.0.0.1:" + sitePort + "/app/index.html");
		String sso = sso("admin");
		// The API returns the launch path as a quoted JSON string without a leading slash.
		assertEquals("\"app/index.html\"", open(sso, site));
		// The session row is found through the HTTP session whose SSO_ID equals the browser's SSO
		// cookie value.
		List<Map<String, Object>> session = rows("SELECT d.RESOURCE_ID, d.ACCOUNT_ID, d.FIRST_TIME FROM AMP_HTTPS_GATEWAY_SINGLE_SESSION_DETAILS d"
				+ " JOIN AaaAccHttpSession h ON h.SESSION_ID = d.JSESSION_ID WHERE h.SSO_ID = ?", sso);
		// `FIRST_TIME` is true until the first proxied request.
		assertEquals(List.of(site[0], site[1], true), List.of(session.get(0).get("RESOURCE_ID"), session.get(0).get("ACCOUNT_ID"), session.get(0).get("FIRST_TIME")));

		// first request: the browser's old cookies are withheld from the target and expired
		String first = https("/app/index.html", "JSESSIONIDSSO=" + sso + "; old=1");
		assertTrue(first.startsWith("HTTP/1.1 200"), first);
		assertTrue(first.contains("cookie[]"), first);
		// The withheld cookie is expired through a Set-Cookie with an empty value and the epoch
		// date.
		assertTrue(first.contains("Set-Cookie: old=\"\";expires=Thu, 01 Jan 1970"), first);
		assertTrue(first.contains("Set-Cookie: site=1;; Path=/"), first);
		// The gateway adds these security headers to the proxied response.
		for (String header : new String[] { "Strict-Transport-Security: max-age=63072000", "X-XSS-Protection: 1; mode=block", "X-Content-Type-Options: nosniff" }) {
			assertTrue(first.contains(header), header);
		}
		// After the first request the flag is false, so the withholding above happens only once
		// per session.
		assertEquals(false, rows("SELECT FIRST_TIME FROM AMP_HTTPS_GATEWAY_SINGLE_SESSION_DETAILS WHERE RESOURCE_ID = ?", site[0]).get(0).get("FIRST_TIME"));
		// later requests: the site's cookies pass, the product's do not
		String later = https("/app/page", "JSESSIONIDSSO=" + sso + "; site=1; pmpcc=x");
		assertTrue(later.contains("cookie[site=1] path[/app/page]"), later);
		assertTrue(https("/app/redirect", "JSESSIONIDSSO=" + sso).contains("Location: https://127.0.0.1:" + gatewayPort() + "/app/index.html"));
		String moved = https("/app/moved", "JSESSIONIDSSO=" + sso);
		// A 301 to another host gives the gateway's message page with status 301.
		assertTrue(moved.startsWith("HTTP/1.1 301") && moved.contains("301_response_message"), moved);
		String product = https("/app/product", "JSESSIONIDSSO=" + sso);
		// When the site tries to set the SSO cookie (`/app/product`), the gateway answers 400
		// instead.
		assertTrue(product.startsWith("HTTP/1.1 400") && product.contains("product_cookie_usage_response_message"), product);
		// HTML host rewriting for the resources of the html_manipulation setting
		setStatic(GatewayServerCustomPropertyUtils.class, "htmlManipulationResourcesProperty", String.valueOf(site[0]));
		ResponseProcessor.initialize();
		assertTrue(https("/app/index.html", "JSESSIONIDSSO=" + sso).contains("href=\"https://127.0.0.1:" + gatewayPort() + "/app/next\""));

		// a websocket upgrade is tunnelled to the site
		try (Socket ws = gatewaySocket(null)) {
			ws.getOutputStream().write(("GET /ws HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nCookie: JSESSIONIDSSO=" + sso + "\r\n\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			assertTrue(readHead(ws.getInputStream()).startsWith("HTTP/1.1 101"));
			ws.getOutputStream().write("ping".getBytes(StandardCharsets.ISO_8859_1));
			assertEquals("ping", new String(ws.getInputStream().readNBytes(4), StandardCharsets.ISO_8859_1));
		}

		// G9: the session API for the live session, then for unknown and missing cookies
		JSONObject details = json(api("admin", "/api/HttpsGatewayServer/getResourceDetails", Map.of("jsessionsso", sso)));
		// The numeric status codes are compared exactly as returned by the session API.
		assertEquals(50200, details.getInt("statusCode"));
		assertEquals(gatewayPort(), details.getInt("gatewayPort"));
		assertEquals("app/index.html", details.getJSONArray("connection").getJSONObject(0).getString("uri"));
		assertEquals(site[1], details.getJSONArray("connection").getJSONObject(0).getLong("ACCOUNTID"));
		// An unknown cookie and a missing parameter give two different status codes.
		assertEquals(50604, json(api("admin", "/api/HttpsGatewayServer/getResourceDetails", Map.of("jsessionsso", "unknown"))).getInt("statusCode"));
		assertEquals(50704, json(api("admin", "/api/HttpsGatewayServer/getResourceDetails", Map.of())).getInt("statusCode"));
	}

	@Test
	void g5RefusesUnknownSessionAndUserWithoutShareAndLimitsRate() throws Exception {
		// An SSO value with no session is answered 400 by the gateway without contacting the site.
		String unknown = https("/app/index.html", "JSESSIONIDSSO=no-such-session");
		assertTrue(unknown.startsWith("HTTP/1.1 400") && unknown.contains("unauthenticated_response_message"), unknown);
		long[] site = webResource("gw-refused", "https://127.0.0.1:" + sitePort + "/app/index.html");
		String user2 = sso("user2");
		// user2 gets a gateway session, but the resource belongs to the admin and is not shared
		// yet.
		open(user2, site);
		String refused = https("/app/index.html", "JSESSIONIDSSO=" + user2);
		assertTrue(refused.startsWith("HTTP/1.1 400") && refused.contains("unauthorized_response_message"), refused);
		// After the share row is inserted, the same cookie is accepted, so access is checked again
		// on each request.
		sql("INSERT INTO Ptrx_ResourceUser (RESOURCEID, SHAREDUSERID, ACCESSTYPE) VALUES (?, ?, ?)", site[0], userId("user2"), "readonly");
		assertTrue(https("/app/index.html", "JSESSIONIDSSO=" + user2).startsWith("HTTP/1.1 200"));

		// rate limit per client address (from 127.0.0.2 so other tests' requests are not counted)
		int limit = HttpJumpServerUtil.getHttpsGatewayThreshold();
		StringBuilder requests = new StringBuilder();
		// Builds limit+1 pipelined requests, and only the last asks to close. For example, with
		// limit 3 the first three get the unauthenticated page and the fourth is rate limited.
		for (int i = 0; i <= limit; i++) {
			requests.append("GET /x HTTP/1.1\r\nHost: 127.0.0.1\r\n").append(i == limit ? "Connection: close\r\n" : "").append("\r\n");
		}
		try (Socket socket = gatewaySocket(InetAddress.getByName("127.0.0.2"))) {
			socket.getOutputStream().write(requests.toString().getBytes(StandardCharsets.ISO_8859_1));
			String all = new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
			// Splitting with -1 keeps trailing parts, so the number of parts minus one equals the
			// number of occurrences.
			assertEquals(limit, all.split("unauthenticated_response_message", -1).length - 1);
			// The last 400 response on the connection carries the rate-limit message.
			assertTrue(all.substring(all.lastIndexOf("HTTP/1.1 400")).contains("Rate_limit_exceeded"));
		}
	}

	@Test
	void g10UntrustedSiteCertificateGivesInvalidCertificatePage() throws Exception {
		long[] site = webResource("gw-untrusted", "https://127.0.0.1:" + untrustedPort + "/app/index.html");
		String sso = sso("admin");
		open(sso, site);
		String page = https("/app/index.html", "JSESSIONIDSSO=" + sso);
		// A site whose certificate is not in the gateway's trust store gets a 501 page naming an
		// SSL exception.
		assertTrue(page.startsWith("HTTP/1.1 501") && page.contains("ssl_exception_during_request"), page);
		// the bypass setting leaves the host name check of the JVM's other https connections in place
		HostnameVerifier jvmVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		setStatic(GatewayServerCustomPropertyUtils.class, "byPassCertificateValidation", true);
		try {
			// With the bypass flag set, this site is still answered 501.
			assertTrue(https("/app/index.html", "JSESSIONIDSSO=" + sso).startsWith("HTTP/1.1 501"));
			assertSame(jvmVerifier, HttpsURLConnection.getDefaultHostnameVerifier());
		} finally {
			setStatic(GatewayServerCustomPropertyUtils.class, "byPassCertificateValidation", false);
		}
	}

	// ---- G6, G7, G8: legacy GS model, plain HTTP gateway, target connections

	@Test
	void g6LegacyGsModelUnderItsSetting() throws Exception {
		// Legacy model: the resource also needs a target connection, which is given the site's
		// host, port and path.
		long[] site = webResource("gw-legacy", "https://127.0.0.1:" + sitePort + "/app/index.html");
		targetConnection(site[0], "Legacy", "127.0.0.1:" + sitePort + "/app/index.html");
		String sso = sso("admin");
		HostnameVerifier jvmVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		// Setting the old-model flag takes effect only after the interceptor is initialized and
		// the HTTPS listener is started again.
		setStatic(GatewayServerCustomPropertyUtils.class, "oldModelProperty", true);
		try {
			InterceptorProvider.initializeInterceptor();
			assertTrue(json(api("admin", API + "startJumpServer", Map.of("isSecure", true))).getBoolean("isRunning"));
			String path = open(sso, site);
			// The launch path embeds the resource id; for id 42 it would be
			// `"GS_42_/app/index.html"`.
			assertEquals("\"GS_" + site[0] + "_/app/index.html\"", path);
			String page = https("/GS_" + site[0] + "_/app/index.html", "JSESSIONIDSSO=" + sso + "; a=b");
			// The `GS_<id>_` prefix is removed before forwarding; `a=b` passes and the SSO cookie
			// does not.
			assertTrue(page.startsWith("HTTP/1.1 200") && page.contains("cookie[a=b] path[/app/index.html]"), page);
			// The site's cookie gets the gateway host as its domain and the `GS_<id>_` prefix as
			// its path, so the browser returns it on later requests.
			assertTrue(page.contains("Set-Cookie: site=1; domain=127.0.0.1; path=/GS_" + site[0] + "_/"), page);
			// the cookie's domain becomes the gateway host the browser used; accepted encodings claim no encoded request body
			String named = send(gatewaySocket(null), "/GS_" + site[0] + "_/app/index.html", "localhost:" + gatewayPort(), sso);
			assertTrue(named.contains("Set-Cookie: site=1; domain=localhost; path=/GS_" + site[0] + "_/") && named.contains("encoding[]"), named);
			assertTrue(https("/GS_" + site[0] + "_/app/redirect", "JSESSIONIDSSO=" + sso)
					.contains("Location: https://127.0.0.1:" + gatewayPort() + "/GS_" + site[0] + "_/app/index.html"));
			// Without the SSO cookie the legacy model answers with its invalid-session page.
			assertTrue(https("/GS_" + site[0] + "_/app/index.html", "a=b").contains("invalid_session"));
			// another user's connection id opens only once the resource is shared; a closed session is refused and audited
			String user2 = sso("user2"), gs = "/GS_" + site[0] + "_/app/index.html";
			assertTrue(https(gs, "JSESSIONIDSSO=" + user2).contains("invalid_session"));
			sql("INSERT INTO Ptrx_ResourceUser (RESOURCEID, SHAREDUSERID, ACCESSTYPE) VALUES (?, ?, ?)", site[0], userId("user2"), "readonly");
			assertTrue(https(gs, "JSESSIONIDSSO=" + user2).startsWith("HTTP/1.1 200"));
			// Closing user2's account session makes the next request refused and audited under the
			// renamed resource name `gw-legacy-<id>`.
			sql("UPDATE AaaAccSession SET STATUS = 'CLOSED' WHERE SESSION_ID = (SELECT SESSION_ID FROM AaaAccHttpSession WHERE SSO_ID = ?)", user2);
			assertTrue(https(gs, "JSESSIONIDSSO=" + user2).contains("Unauthorized_access"));
			assertEquals("gw-legacy-" + site[0], lastAudit("Target Connection Access Denied").get("RESOURCENAME"));
			// a site whose certificate is not in the gateway's trust store is refused, and the JVM keeps its host name check
			long[] untrusted = webResource("gw-legacy-untrusted", "https://127.0.0.1:" + untrustedPort + "/app/index.html");
			targetConnection(untrusted[0], "Legacy untrusted", "127.0.0.1:" + untrustedPort + "/app/index.html");
			open(sso, untrusted);
			String refused = https("/GS_" + untrusted[0] + "_/app/index.html", "JSESSIONIDSSO=" + sso);
			assertTrue(refused.startsWith("HTTP/1.1 501") && refused.contains("ssl_exception_during_request"), refused);
			assertSame(jvmVerifier, HttpsURLConnection.getDefaultHostnameVerifier());
		} finally {
			// Restores the new model whatever failed: clears the flag, installs a fresh
			// single-session handler, initializes it again and restarts the HTTPS listener.
			setStatic(GatewayServerCustomPropertyUtils.class, "oldModelProperty", false);
			setStatic(InterceptorProvider.class, "interceptorHandler", new SingleSessionInterceptorHandler());
			InterceptorProvider.initializeInterceptor();
			api("admin", API + "startJumpServer", Map.of("isSecure", true));
		}
	}

	@Test
	void g7g8PlainHttpGatewayAndTargetConnections() throws Exception {
		// A resource whose URL is the plain HTTP site.
		long[] site = webResource("gw-plain", "http://127.0.0.1:" + plainPort + "/app/index.html");
		// G8: the target connection is added, then edited in place
		targetConnection(site[0], "Plain", "127.0.0.1:" + (plainPort + 1));
		targetConnection(site[0], "Plain web", "127.0.0.1:" + plainPort);
		assertEquals(List.of(Map.of("PROXY_DISPLAY_NAME", "Plain web", "TARGET_URL", "127.0.0.1:" + plainPort)),
				rows("SELECT PROXY_DISPLAY_NAME, TARGET_URL FROM PTRX_TARGET_CONNECTION_DETAILS WHERE RESOURCE_ID = ?", site[0]));
		JSONObject details = json(api("admin", "/api/HttpsTargetConnectionUtil/getTargetConnectionDetailsFromResourceId", Map.of("resourceId", site[0])));
		assertEquals("Plain web", details.getString("name"));
		assertEquals(site[0], details.getLong("gatewayConnectionId"));
		// The model lookup by account id must find the resource and report it accessible.
		JSONObject model = json(api("admin", API + "getHttpsConnectionModel", Map.of("ACCOUNT_ID", site[1])));
		assertTrue(model.getBoolean("is_accessable"));
		assertEquals(site[0], model.getLong("RESOURCE_ID"));
		// `addAudit` records a "Proxy Connection Accessed" entry under the renamed resource name.
		api("admin", API + "addAudit", Map.of("resourceId", site[0], "ipAddress", "127.0.0.1"));
		assertEquals("gw-plain-" + site[0], lastAudit("Proxy Connection Accessed").get("RESOURCENAME"));

		// G7: the browser's SSO cookie opens the site through the HTTP gateway
		assertTrue(json(api("admin", API + "startJumpServer", Map.of("isSecure", false))).getBoolean("isRunning"));
		String sso = sso("admin");
		// The plain gateway's prefix, `RID_<id>_`, plays the role of `GS_<id>_` in the legacy
		// model.
		String rid = "/RID_" + site[0] + "_";
		String page = http(rid + "/app/index.html", "JSESSIONIDSSO=" + sso + "; a=b");
		assertTrue(page.startsWith("HTTP/1.1 200") && page.contains("cookie[a=b] path[/app/index.html]"), page);
		// the site's cookie gets the gateway's context, so the browser sends it back on the next request there
		assertTrue(page.contains("Set-Cookie: site=1; domain=127.0.0.1; path=" + rid + "/"), page);
		// Host `localhost` without a port yields a cookie domain of `localhost`.
		String named = send(new Socket("127.0.0.1", HttpJumpServerUtil.getJumpServerPort(false).intValue()), rid + "/app/index.html", "localhost", sso);
		assertTrue(named.contains("Set-Cookie: site=1; domain=localhost; path=" + rid + "/") && named.contains("encoding[]"), named);
		assertTrue(http(rid + "/app/page", "JSESSIONIDSSO=" + sso + "; site=1").contains("cookie[site=1] path[/app/page]"));
		// Redirects are rewritten to the HTTP gateway's port with the RID prefix.
		assertTrue(http(rid + "/app/redirect", "JSESSIONIDSSO=" + sso).contains("Location: http://127.0.0.1:" + HttpJumpServerUtil.getJumpServerPort(false) + rid + "/app/index.html"));
		assertTrue(http(rid + "/app/index.html", "a=b").contains("Context / Session invalid"));
		// Closing the admin's account session makes the same cookie refused and audited.
		sql("UPDATE AaaAccSession SET STATUS = 'CLOSED' WHERE SESSION_ID = (SELECT SESSION_ID FROM AaaAccHttpSession WHERE SSO_ID = ?)", sso);
		assertTrue(http(rid + "/app/index.html", "JSESSIONIDSSO=" + sso).contains("Unauthorized access"));
		assertEquals("gw-plain-" + site[0], lastAudit("Target Connection Access Denied").get("RESOURCENAME"));
	}

	// ---- helpers

	private static JSONObject json(String body) {
		return new JSONObject(body);
	}

	/**
	 * Read from the configuration on every call, so it follows port changes made through the API.
	 */
	private static int gatewayPort() throws Exception {
		return HttpJumpServerUtil.getJumpServerPort(true).intValue();
	}

	/** A web resource of the admin whose URL points at a site here; answers {resourceId, accountId}. */
	private static long[] webResource(String name, String url) throws Exception {
		// The `nanoTime` suffix keeps the first name unique; the row is then renamed to
		// `name-<id>`, the form the audit checks expect.
		long[] ids = resourceWithAccount(name + System.nanoTime(), "Linux", "127.0.0.1", "web", userId("admin"));
		sql("UPDATE Ptrx_Resource SET RESOURCENAME = ?, RESOURCEURL = ? WHERE RESOURCEID = ?", name + "-" + ids[0], url, ids[0]);
		return ids;
	}

	private static void targetConnection(long resourceId, String name, String url) throws Exception {
		assertTrue(json(api("admin", "/api/HttpsTargetConnectionUtil/addTargetConnectionDetails",
				Map.of("resourceId", resourceId, "name", name, "targetUrl", url))).getBoolean("isSuccess"));
	}

	/** G4: the host opens a gateway session for the logged-in browser; answers the path it launches. */
	private static String open(String sso, long[] site) throws Exception {
		// Returns the raw response body, which is the quoted launch path.
		return api("admin", "/api/InterceptorProvider/createHttpsGatewaySession", Map.of("resourceId", site[0], "jSessionId", sso, "accountId", site[1]));
	}

	private static Map<String, Object> lastAudit(String operation) throws Exception {
		// Returns the last row the query gives; no matching audit leads to an
		// `IndexOutOfBoundsException`.
		List<Map<String, Object>> audits = audits("OP = ?", operation);
		return audits.get(audits.size() - 1);
	}

	private static void setStatic(Class<?> type, String field, Object value) throws Exception {
		// Only fields declared on `type` itself are found, and `set(null, …)` requires a static
		// field.
		java.lang.reflect.Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/**
	 * Each call opens a new TLS connection, sends one request and closes.
	 */
	private static String https(String path, String cookie) throws Exception {
		try (Socket socket = gatewaySocket(null)) {
			return exchange(socket, path, cookie);
		}
	}

	private static String http(String path, String cookie) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", HttpJumpServerUtil.getJumpServerPort(false).intValue())) {
			return exchange(socket, path, cookie);
		}
	}

	private static String exchange(Socket socket, String path, String cookie) throws IOException {
		// `Connection: close` makes the server end the stream so that `readAllBytes` returns;
		// `Host` carries the remote port. The request is ISO-8859-1 and the reply is decoded as
		// UTF-8.
		socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + socket.getPort() + "\r\nCookie: " + cookie + "\r\nConnection: close\r\n\r\n")
				.getBytes(StandardCharsets.ISO_8859_1));
		return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** A browser's request under the given host name that accepts compressed answers; answers all it got back. */
	private static String send(Socket socket, String path, String host, String sso) throws IOException {
		// `send` owns the socket it is given and closes it after reading the whole reply.
		try (socket) {
			socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: " + host + "\r\nCookie: JSESSIONIDSSO=" + sso
					+ "\r\nAccept-Encoding: gzip, deflate\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** A TLS connection to the HTTPS gateway (its certificate is self-signed), from the given local address. */
	private static Socket gatewaySocket(InetAddress from) throws Exception {
		// The trust manager accepts any server chain, so the gateway's self-signed certificate
		// passes the handshake; no client key is offered.
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String type) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String type) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		Socket plain = new Socket();
		// Binding before connecting fixes the source address with an ephemeral port; the
		// rate-limit test relies on it to be counted separately.
		if (from != null) {
			plain.bind(new InetSocketAddress(from, 0));
		}
		plain.connect(new InetSocketAddress("127.0.0.1", gatewayPort()));
		// TLS is layered on the connected socket, and `autoClose` true also closes the plain
		// socket; the handshake starts on first use.
		SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(plain, "127.0.0.1", gatewayPort(), true);
		// A stuck reply fails the read after 20 seconds instead of hanging the test.
		socket.setSoTimeout(20000);
		return socket;
	}

	private static void keytool(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		// Uses the keytool of the JDK running the tests.
		command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		System.arraycopy(args, 0, command, 1, args.length);
		// Output is merged and drained so that a full pipe cannot block the process; a non-zero
		// exit fails setup.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		process.getInputStream().readAllBytes();
		assertEquals(0, process.waitFor());
	}

	private static ServerSocket tls(String name) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(dir.resolve(name + ".jks").toFile())) {
			keyStore.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Only key managers are given: the site presents its certificate and does not ask for a
		// client one.
		context.init(keys.getKeyManagers(), null, null);
		return context.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
	}

	/** The web site: pages that echo the cookies and path they got, a redirect, a move away, a product cookie, a websocket echo. */
	private static int target(ServerSocket server, String scheme) {
		String self = scheme + "://127.0.0.1:" + server.getLocalPort();
		// Each accepted connection gets its own daemon thread; an `IOException` from `accept` ends
		// the loop.
		Thread acceptor = new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					Thread worker = new Thread(() -> serve(socket, self));
					worker.setDaemon(true);
					worker.start();
				} catch (IOException e) {
					return;
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
		return server.getLocalPort();
	}

	/**
	 * Serves one request per connection, then closes it.
	 */
	private static void serve(Socket socket, String self) {
		try (socket) {
			InputStream in = socket.getInputStream();
			String head = readHead(in);
			// The path is the second token of the request line; a missing Cookie header echoes as
			// empty.
			String path = head.split(" ")[1], cookie = header(head, "Cookie");
			OutputStream out = socket.getOutputStream();
			// For a websocket upgrade: answer 101, then copy everything read back to the client
			// until it closes.
			if (path.startsWith("/ws") && "websocket".equalsIgnoreCase(header(head, "Upgrade"))) {
				out.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				in.transferTo(out);
				return;
			}
			// Default answer: 200 with a site cookie that carries a Domain and a Path for the
			// gateway to rewrite.
			String status = "200 OK", headers = "Set-Cookie: site=1; Domain=127.0.0.1; Path=/\r\n";
			// The body links to the site's own URL so that host rewriting can be observed.
			String body = "<html><body><a href=\"" + self + "/app/next\">next</a><p>cookie[" + cookie + "] path[" + path + "] encoding[" + header(head, "Content-Encoding") + "]</p></body></html>";
			if (path.startsWith("/app/redirect")) {
				status = "302 Found";
				headers = "Location: " + self + "/app/index.html\r\n";
			} else if (path.startsWith("/app/moved")) {
				status = "301 Moved Permanently";
				// The `.invalid` top-level name is reserved and never resolves, so this is a move
				// to another host.
				headers = "Location: https://elsewhere.invalid/app\r\n";
			} else if (path.startsWith("/app/product")) {
				// This response has no site cookie; instead it tries to set the SSO cookie.
				headers = "Set-Cookie: JSESSIONIDSSO=taken; Path=/\r\n";
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// Content-Length counts UTF-8 bytes, not characters.
			out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Type: text/html; charset=UTF-8\r\nContent-Length: " + bytes.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(bytes);
			out.flush();
		} catch (IOException e) {
			// the client went away
		}
	}

	private static String header(String head, String name) {
		for (String line : head.split("\r\n")) {
			// Case-insensitive match on the first line that starts with the header name and a
			// colon; the value after the colon is trimmed, and the method returns `""` if there is
			// none.
			if (line.toLowerCase().startsWith(name.toLowerCase() + ":")) {
				return line.substring(name.length() + 1).trim();
			}
		}
		return "";
	}

	/** Reads up to the blank line that ends a request or response head. */
	private static String readHead(InputStream in) throws IOException {
		StringBuilder head = new StringBuilder();
		int c;
		// Reads one byte at a time so that nothing after the blank line is consumed; the websocket
		// echo and tunnel bytes stay in the stream. At end of stream it returns whatever was read.
		while ((c = in.read()) != -1) {
			head.append((char) c);
			if (head.length() >= 4 && head.substring(head.length() - 4).equals("\r\n\r\n")) {
				break;
			}
		}
		return head.toString();
	}
}
