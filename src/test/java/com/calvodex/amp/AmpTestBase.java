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
import java.util.Base64;
import java.util.Map;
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
}
