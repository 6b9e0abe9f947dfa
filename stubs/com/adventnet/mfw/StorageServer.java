// Stand-in for the external recording storage service: OAuth authorize and token endpoints, upload session and multipart upload, over HTTPS on 127.0.0.1.
package com.adventnet.mfw;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class StorageServer {
	private static final Logger LOGGER = Logger.getLogger(StorageServer.class.getName());
	private static final long TOKEN_SECONDS = 3600;
	private static final char[] STORE_PASSWORD = "changeit".toCharArray();
	private static StorageServer instance;

	private final File folder;
	private final String applicationKey;
	private final String clientId;
	private final String clientSecret;
	private final HttpsServer server;
	/** code -> redirect_uri it was issued for. */
	private final Map<String, String> codes = new ConcurrentHashMap<>();
	/** access token -> expiry millis. */
	private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
	private final Map<String, Boolean> refreshTokens = new ConcurrentHashMap<>();
	/** upload id -> file name announced by the upload session. */
	private final Map<String, String> uploads = new ConcurrentHashMap<>();

	private StorageServer(File folder, int port, String applicationKey, String clientId, String clientSecret) throws Exception {
		this.folder = folder;
		this.applicationKey = applicationKey;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		Files.createDirectories(new File(folder, "files").toPath());
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the one server of this JVM (port 0: a free one); files and the trust store for its certificate go to folder. */
	public static synchronized StorageServer start(File folder, int port, String applicationKey, String clientId, String clientSecret) throws Exception {
		if (instance == null) {
			instance = new StorageServer(folder, port, applicationKey, clientId, clientSecret);
			LOGGER.info("storage server on https://127.0.0.1:" + instance.getPort() + " (client id " + clientId + ")");
		}
		return instance;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public File getTrustStore() {
		return new File(folder, "truststore.p12");
	}

	public String getTrustStorePassword() {
		return new String(STORE_PASSWORD);
	}

	private String base() {
		return "https://127.0.0.1:" + getPort();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = query(ex.getRequestURI().getRawQuery());
			String method = ex.getRequestMethod();
			String filesPrefix = "/" + applicationKey + "/files/";
			if ("GET".equals(method) && "/oauth/v2/auth".equals(path)) {
				authorize(ex, query);
			} else if ("POST".equals(method) && "/oauth/v2/token".equals(path)) {
				token(ex, query);
			} else if (!path.startsWith(filesPrefix)) {
				send(ex, 404, new JSONObject().put("error", "not_found").toString());
			} else if (!isTokenValid(ex.getRequestHeaders().getFirst("Authorization"))) {
				send(ex, 401, new JSONArray().put(new JSONObject().put("error", "invalid_oauthtoken")).toString());
			} else if ("POST".equals(method) && path.equals(filesPrefix + "uploadSession") && query.get("fileName") != null) {
				String uploadId = UUID.randomUUID().toString();
				uploads.put(uploadId, new File(query.get("fileName")).getName());
				send(ex, 200, new JSONArray().put(new JSONObject().put("uploadURL", base() + filesPrefix + "upload/" + uploadId)).toString());
			} else if ("PUT".equals(method) && path.startsWith(filesPrefix + "upload/") && uploads.containsKey(path.substring(path.lastIndexOf('/') + 1))) {
				upload(ex, uploads.remove(path.substring(path.lastIndexOf('/') + 1)));
			} else {
				send(ex, 400, new JSONArray().put(new JSONObject().put("error", "invalid_request")).toString());
			}
		} catch (Exception e) {
			send(ex, 500, new JSONObject().put("error", String.valueOf(e)).toString());
		}
	}

	/** The user's consent, given at once: back to redirect_uri with a code and this accounts server. */
	private void authorize(HttpExchange ex, Map<String, String> query) throws IOException {
		String redirectUri = query.get("redirect_uri");
		if (!clientId.equals(query.get("client_id")) || redirectUri == null || !"code".equals(query.get("response_type"))) {
			send(ex, 400, new JSONObject().put("error", "invalid_client").toString());
			return;
		}
		String code = UUID.randomUUID().toString();
		codes.put(code, redirectUri);
		// This stub builds the redirect from the code and the accounts server alone, so a state
		// value sent to the authorize endpoint is not passed back, whereas OAuth 2.0 requires the
		// authorization server to return state unchanged when the client sent it.
		ex.getResponseHeaders().set("Location", redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code
				+ "&accounts-server=" + URLEncoder.encode(base(), StandardCharsets.UTF_8));
		send(ex, 302, "");
	}

	private void token(HttpExchange ex, Map<String, String> query) throws IOException {
		JSONObject reply = new JSONObject();
		boolean client = clientId.equals(query.get("client_id")) && clientSecret.equals(query.get("client_secret"));
		String grant = query.get("grant_type");
		if (client && "authorization_code".equals(grant) && query.get("code") != null
				&& query.get("redirect_uri") != null && query.get("redirect_uri").equals(codes.remove(query.get("code")))) {
			String refresh = UUID.randomUUID().toString();
			refreshTokens.put(refresh, true);
			reply.put("refresh_token", refresh);
		} else if (!(client && "refresh_token".equals(grant) && query.get("refresh_token") != null && refreshTokens.containsKey(query.get("refresh_token")))) {
			send(ex, 400, reply.put("error", client ? "invalid_code" : "invalid_client").toString());
			return;
		}
		String access = UUID.randomUUID().toString();
		accessTokens.put(access, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
		send(ex, 200, reply.put("access_token", access).put("expires_in", TOKEN_SECONDS).put("token_type", "Bearer").toString());
	}

	private boolean isTokenValid(String authorization) {
		String prefix = "Zoho-oauthtoken ";
		Long expiry = authorization == null || !authorization.startsWith(prefix) ? null : accessTokens.get(authorization.substring(prefix.length()));
		return expiry != null && expiry > System.currentTimeMillis();
	}

	/** Stores the multipart part "attach" under a new file key. */
	private void upload(HttpExchange ex, String fileName) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] body = ex.getRequestBody().readAllBytes();
		byte[] content = type == null || !type.contains("boundary=") ? null : part(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), "attach");
		if (content == null) {
			send(ex, 400, new JSONArray().put(new JSONObject().put("error", "no_file")).toString());
			return;
		}
		String fileKey = UUID.randomUUID().toString().replace("-", "");
		File target = new File(new File(new File(folder, "files"), fileKey), fileName);
		Files.createDirectories(target.getParentFile().toPath());
		Files.write(target.toPath(), content);
		send(ex, 200, new JSONArray().put(new JSONObject().put("fileKey", fileKey).put("fileName", fileName).put("size", content.length)).toString());
	}

	/** The bytes of the named form part, or null. */
	private static byte[] part(byte[] body, String boundary, String name) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		for (int start = text.indexOf(delimiter); start >= 0;) {
			int headersEnd = text.indexOf("\r\n\r\n", start);
			int next = text.indexOf("\r\n" + delimiter, headersEnd < 0 ? start : headersEnd);
			if (headersEnd < 0 || next < 0) {
				return null;
			}
			if (text.substring(start, headersEnd).contains("name=\"" + name + "\"")) {
				return text.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
			}
			start = next + 2;
		}
		return null;
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> values = new HashMap<>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** A self-signed certificate for 127.0.0.1 and localhost; its trust store is written beside the files. */
	private SSLContext sslContext() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		X500Name subject = new X500Name("CN=127.0.0.1");
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now), new Date(now - 60_000L),
				new Date(now + 3650L * 24 * 3600 * 1000), subject, pair.getPublic());
		builder.addExtension(Extension.subjectAlternativeName, false,
				new GeneralNames(new GeneralName[] { new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost") }));
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		keyStore.setKeyEntry("storage", pair.getPrivate(), STORE_PASSWORD, new X509Certificate[] { cert });
		KeyStore trustStore = KeyStore.getInstance("PKCS12");
		trustStore.load(null, null);
		trustStore.setCertificateEntry("storage", cert);
		try (FileOutputStream out = new FileOutputStream(getTrustStore())) {
			trustStore.store(out, STORE_PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, STORE_PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}
}
