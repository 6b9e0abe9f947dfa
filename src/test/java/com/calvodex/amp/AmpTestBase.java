/*
 * Shared base for the HTTP tests. startProgram boots the server once per JVM, with its data
 * directory, in-memory database and ports set through system properties. Subclasses then talk to
 * it through request, post, multipart and api, which send Basic credentials whose password is the
 * user name. Results are checked either over HTTP (ok, view, row, sso) or directly in the database
 * through sql and rows, which borrow connections from RelationalAPI. Fixture helpers such as
 * resourceWithAccount and setting write rows directly, so a test can build state the API would not
 * create.
 */
package com.calvodex.amp;

import com.adventnet.mfw.Starter;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Base64;
import java.util.Map;
import com.adventnet.db.api.RelationalAPI;
import java.util.stream.Collectors;

/** Starts the program once per test run (in-memory database, free ports) and calls it over HTTP as a logged-in user. */
public abstract class AmpTestBase {
	/**
	 * One shared client with no cookie store, so each call through it carries only its
	 * credentials; browser() gives a client that keeps cookies.
	 */
	protected static final HttpClient CLIENT = HttpClient.newHttpClient();
	/**
	 * Read back from the system property each time startProgram runs, so every test class talks to
	 * the one server that was started first.
	 */
	protected static int httpPort;
	/**
	 * Incremented only inside the synchronized unique().
	 */
	private static int counter;

	@BeforeAll
	static void startProgram() throws Exception {
		// The setup runs only while Starter.server is null, so later test classes reuse the
		// running server and the properties it was started with.
		if (Starter.server == null) {
			System.setProperty("amp.data.dir", Files.createTempDirectory("amp-test").toString());
			// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its last connection
			// closes, so data survives between the separate connections that sql and rows open.
			System.setProperty("amp.db.url", "jdbc:h2:mem:amptest;MODE=PostgreSQL;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE");
			System.setProperty("http.port", String.valueOf(freePort()));
			System.setProperty("https.gateway.port", String.valueOf(freePort()));
			System.setProperty("http.gateway.port", String.valueOf(freePort()));
			// read once when WebSessionUtils loads
			System.setProperty("extension.webSessionRecording.configuredUrls", "intranet.example.test,*.apps.example.test");
			Starter.start();
		}
		httpPort = Integer.parseInt(System.getProperty("http.port"));
	}

	/** A free port below the range the system hands out to outgoing connections, so a stopped listener can bind it again. */
	protected static int freePort() throws IOException {
		// Starts at a random port from 20000 to 29999 and counts up until a bind succeeds; the
		// probe socket is closed on return, leaving the port to the program.
		for (int port = 20000 + new java.util.Random().nextInt(10000); ; port++) {
			try (ServerSocket socket = new ServerSocket(port)) {
				return port;
			} catch (IOException busy) {
				// taken: try the next one
			}
		}
	}

	protected static String form(Map<String, ?> params) {
		// Both names and values are URL-encoded; a map cannot repeat a name, which is why pairs
		// exists.
		return params.entrySet().stream().map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
				+ URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
	}

	/** A form body of name/value pairs; names may repeat. */
	protected static String pairs(Object... kv) {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			// Only values are encoded, and names go in as given. Arguments are read two at a time,
			// so an odd count throws ArrayIndexOutOfBoundsException at the last name.
			form.append(i > 0 ? "&" : "").append(kv[i]).append('=').append(URLEncoder.encode(String.valueOf(kv[i + 1]), StandardCharsets.UTF_8));
		}
		return form.toString();
	}

	/** A request to path as the user (password = name). */
	protected static HttpRequest.Builder request(String user, String path) {
		// Always aimed at the loopback address and at the port set by startProgram, so the URI is
		// only correct after that method has run.
		return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + httpPort + path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
	}

	/** A browser: keeps the session cookie between calls. */
	protected static HttpClient browser() {
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	/** POSTs a form body (form or pairs) through the client. */
	protected static HttpResponse<String> post(HttpClient client, HttpRequest.Builder request, String body) throws Exception {
		// The Content-Type header is added to the given builder, so each builder should be posted
		// only once.
		return client.send(request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/** POSTs the parameters as a form to path (e.g. "/api/AMPUtils/getGatewaySettings") as the user. */
	protected static HttpResponse<String> post(String user, String path, Map<String, ?> params) throws Exception {
		return post(CLIENT, request(user, path), form(params));
	}

	/** POSTs the fields as multipart form data through the client; a Path value goes as a file of its name. */
	protected static HttpResponse<String> multipart(HttpClient client, String user, String path, Object... fields) throws Exception {
		// The boundary is built from nanoTime and is assumed not to occur inside any field's
		// bytes.
		String boundary = "amp" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < fields.length; i += 2) {
			Path file = fields[i + 1] instanceof Path ? (Path) fields[i + 1] : null;
			// Each part is the boundary line, a Content-Disposition with the field name (plus
			// filename for a Path), a blank line, the raw bytes and a CRLF; no per-part
			// Content-Type is sent.
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + (file != null ? "\"; filename=\"" + file.getFileName() : "")
					+ "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.write(file != null ? Files.readAllBytes(file) : String.valueOf(fields[i + 1]).getBytes(StandardCharsets.UTF_8));
			body.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		// The closing boundary with its trailing -- ends the multipart body.
		body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return client.send(request(user, path).header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** The body of a 200 answer. */
	protected static String ok(HttpResponse<String> response) {
		// Any status other than exactly 200 fails the test, with the path, status and body in the
		// message.
		if (response.statusCode() != 200) {
			throw new AssertionError(response.uri().getPath() + " answered " + response.statusCode() + ": " + response.body());
		}
		return response.body();
	}

	/** The body of a successful POST. */
	protected static String api(String user, String path, Map<String, ?> params) throws Exception {
		return ok(post(user, path, params));
	}

	/** The body of a successful POST of a form body (pairs). */
	protected static String api(String user, String path, String body) throws Exception {
		return ok(post(CLIENT, request(user, path), body));
	}

	/** The SSO cookie's value the program hands the user's logged-in browser. */
	protected static String sso(String user) throws Exception {
		// getAMPConnectionTypes is called only for its Set-Cookie headers; when no JSESSIONIDSSO
		// cookie comes back, orElseThrow fails the call.
		String cookie = post(user, "/api/ConnectionUtils/getAMPConnectionTypes", Map.of()).headers().allValues("Set-Cookie").stream()
				.filter(c -> c.startsWith("JSESSIONIDSSO=")).findFirst().orElseThrow();
		// The value runs from just after the cookie name to the first semicolon, where the
		// cookie's attributes begin.
		return cookie.substring("JSESSIONIDSSO=".length(), cookie.indexOf(';'));
	}

	/** Runs an INSERT/UPDATE/DELETE with bound values; answers the generated key of an insert, else the row count. */
	protected static long sql(String statement, Object... values) throws Exception {
		try (Connection conn = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = conn.prepareStatement(statement, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			int count = ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				// An INSERT that generates no key, such as an INSERT ... SELECT matching no row,
				// falls back to its count of 0.
				return statement.trim().toUpperCase().startsWith("INSERT") && keys.next() ? keys.getLong(1) : count;
			}
		}
	}

	/** The rows of a query with bound values, each a map of upper-case column name to value. */
	protected static List<Map<String, Object>> rows(String query, Object... values) throws Exception {
		List<Map<String, Object>> rows = new ArrayList<>();
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(query)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Map<String, Object> row = new HashMap<>();
					for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
						// Labels are upper-cased, so callers use one spelling whatever case the
						// database reports; for example the alias M, or TerminalType read as
						// TERMINALTYPE.
						row.put(rs.getMetaData().getColumnLabel(c).toUpperCase(), rs.getObject(c));
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}

	protected static long userId(String login) throws Exception {
		// get(0) throws IndexOutOfBoundsException for an unknown login.
		return ((Number) rows("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", login).get(0).get("USER_ID")).longValue();
	}

	/** A name no other test uses. */
	protected static synchronized String unique(String prefix) {
		// The base-36 nanoTime separates runs, and the counter separates calls that fall in the
		// same nanosecond; synchronized keeps concurrent increments from being lost.
		return prefix + "-" + Long.toString(System.nanoTime(), 36) + "-" + (++counter);
	}

	/** Stores the setting in PTRX_SETTINGS; null removes it. */
	protected static void setting(String name, String value) throws Exception {
		if (value == null) {
			sql("DELETE FROM PTRX_SETTINGS WHERE NAME = ?", name);
		} else {
			// MERGE with KEY (NAME) updates the row of that name or inserts it, so repeated calls
			// do not fail on duplicates; VALUE is quoted as a column name.
			sql("MERGE INTO PTRX_SETTINGS (NAME, \"VALUE\") KEY (NAME) VALUES (?, ?)", name, value);
		}
	}

	/** The audit rows matching the condition, oldest first; OP is the operation name, also of rows that carry only its id. */
	protected static List<Map<String, Object>> audits(String condition, Object... values) throws Exception {
		// condition is pasted into the SQL text, and its ? marks are bound to values. COALESCE
		// prefers the name stored on the audit row and falls back to the operation table's name
		// for OPERATIONTYPE.
		return rows("SELECT * FROM (SELECT a.*, COALESCE(a.OPERATIONNAME, o.OPERATION_NAME) OP FROM Ptrx_UserAudit a LEFT JOIN PTRX_AUDIT_OPERATION o"
				+ " ON o.OPERATION_ID = a.OPERATIONTYPE) WHERE " + condition + " ORDER BY AUDITID", values);
	}

	/** The rows of the /view screen as the user. */
	protected static JSONArray view(String user, String name, Map<String, ?> params) throws Exception {
		return new JSONObject(api(user, "/view/" + name, params)).getJSONArray("rows");
	}

	/** The row whose column holds the value, or null. */
	protected static JSONObject row(JSONArray rows, String column, Object value) {
		for (int i = 0; i < rows.length(); i++) {
			// Every row's cells object must hold the column, or getJSONObject throws. Values are
			// compared as strings, so 42 matches "42".
			JSONObject cell = rows.getJSONObject(i).getJSONObject("cells").getJSONObject(column);
			if (String.valueOf(value).equals(String.valueOf(cell.opt("VALUE")))) {
				return rows.getJSONObject(i);
			}
		}
		return null;
	}

	/** A host resource of the OS type (e.g. "Linux", "Windows") owned by the user, with one account; answers {resourceId, accountId}. */
	protected static long[] resourceWithAccount(String name, String osName, String address, String loginName, long ownerId) throws Exception {
		// The resource id comes back from sql as the generated key and ties together the OS
		// membership, owner, password and account rows.
		long resourceId = sql("INSERT INTO Ptrx_Resource (RESOURCENAME, IPADDRESS) VALUES (?, ?)", name, address);
		// Inserts nothing, without error, when no OS type has that name.
		sql("INSERT INTO Ptrx_ResourceSystemMembers (RESOURCEID, OSID) SELECT ?, OSID FROM Ptrx_OSType WHERE OSNAME = ?", resourceId, osName);
		sql("INSERT INTO Ptrx_Owner (RESOURCEID, USERID) VALUES (?, ?)", resourceId, ownerId);
		long passwordId = sql("INSERT INTO Ptrx_Passwords (PASSWORD) VALUES (?)",
				com.adventnet.passtrix.ed.PMPAPI.getInstance().getPMPED().encryptPassword("secret-" + name));
		long accountId = sql("INSERT INTO Ptrx_Account (RESOURCEID, LOGINNAME, PASSWDID) VALUES (?, ?, ?)", resourceId, loginName, passwordId);
		return new long[] { resourceId, accountId };
	}

	/** resourceWithAccount at 127.0.0.1 owned by admin, with a connection row of the type (e.g. "rdp", "ssh"). */
	protected static long[] connectionResource(String name, String osName, String loginName, String type) throws Exception {
		long[] ids = resourceWithAccount(name, osName, "127.0.0.1", loginName, userId("admin"));
		// The connection type is looked up by name; an unknown type adds no row.
		sql("INSERT INTO AMP_CONNECTION_DETAILS (RESOURCE_ID, CONNECTION_TYPE_ID) SELECT ?, CONNECTION_TYPE_ID FROM AMP_CONNECTION_TYPE_DETAILS"
				+ " WHERE CONNECTION_TYPE = ?", ids[0], type);
		return ids;
	}
}
