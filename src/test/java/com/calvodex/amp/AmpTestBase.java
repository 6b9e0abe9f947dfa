package com.calvodex.amp;

import com.adventnet.mfw.Starter;
import org.junit.jupiter.api.BeforeAll;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
	protected static final HttpClient CLIENT = HttpClient.newHttpClient();
	protected static int httpPort;

	@BeforeAll
	static void startProgram() throws Exception {
		if (Starter.server == null) {
			System.setProperty("amp.data.dir", Files.createTempDirectory("amp-test").toString());
			System.setProperty("amp.db.url", "jdbc:h2:mem:amptest;MODE=PostgreSQL;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE");
			System.setProperty("http.port", String.valueOf(freePort()));
			System.setProperty("https.gateway.port", String.valueOf(freePort()));
			System.setProperty("http.gateway.port", String.valueOf(freePort()));
			Starter.start();
		}
		httpPort = Integer.parseInt(System.getProperty("http.port"));
	}

	protected static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	protected static String form(Map<String, ?> params) {
		return params.entrySet().stream().map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
				+ URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
	}

	/** POSTs the parameters as a form to path (e.g. "/api/AMPUtils/getGatewaySettings") as the user (password = name). */
	protected static HttpResponse<String> post(String user, String path, Map<String, ?> params) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + httpPort + path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form(params))).build();
		return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
	}

	/** The body of a successful POST. */
	protected static String api(String user, String path, Map<String, ?> params) throws Exception {
		HttpResponse<String> response = post(user, path, params);
		if (response.statusCode() != 200) {
			throw new AssertionError(path + " answered " + response.statusCode() + ": " + response.body());
		}
		return response.body();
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
						row.put(rs.getMetaData().getColumnLabel(c).toUpperCase(), rs.getObject(c));
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}

	/** A host resource of the OS type (e.g. "Linux", "Windows") owned by the user, with one account; answers {resourceId, accountId}. */
	protected static long[] resourceWithAccount(String name, String osName, String address, String loginName, long ownerId) throws Exception {
		long resourceId = sql("INSERT INTO Ptrx_Resource (RESOURCENAME, IPADDRESS) VALUES (?, ?)", name, address);
		sql("INSERT INTO Ptrx_ResourceSystemMembers (RESOURCEID, OSID) SELECT ?, OSID FROM Ptrx_OSType WHERE OSNAME = ?", resourceId, osName);
		sql("INSERT INTO Ptrx_Owner (RESOURCEID, USERID) VALUES (?, ?)", resourceId, ownerId);
		long passwordId = sql("INSERT INTO Ptrx_Passwords (PASSWORD) VALUES (?)",
				com.adventnet.passtrix.ed.PMPAPI.getInstance().getPMPED().encryptPassword("secret-" + name));
		long accountId = sql("INSERT INTO Ptrx_Account (RESOURCEID, LOGINNAME, PASSWDID) VALUES (?, ?, ?)", resourceId, loginName, passwordId);
		return new long[] { resourceId, accountId };
	}
}
