// Stand-in for the host server's start: opens the database, starts the module and its gateway, and serves them over HTTP.
package com.adventnet.mfw;

import com.adventnet.client.themes.web.ThemesAPI;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.passtrix.PMPThreadLocal;
import com.adventnet.passtrix.client.PassTrixFilter;
import com.adventnet.passtrix.utils.UserUtils;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.amp.pam.AMPPAMConnector;
import com.calvodex.amp.proxyServer.HttpJumpServerUtil;
import com.calvodex.amp.proxyServer.constants.GatewayResponseContent;
import com.calvodex.amp.proxyServer.provider.InterceptorProvider;
import com.calvodex.amp.service.AmpService;
import com.calvodex.amp.websessionrecording.SessionRecordingServlet;
import com.calvodex.amp.websessionrecording.externalstorage.StorageFilter;
import com.calvodex.amp.websessionrecording.externalstorage.zmstorage.ZMStorageAuthServlet;
import com.calvodex.amp.websessionrecording.task.WebsiteSessionRecordingUploadTask;
import com.calvodex.passtrix.framework.factory.PasstrixAPIFactory;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;
import org.eclipse.jetty.security.AbstractLoginService;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Credential;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.MultipartConfigElement;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class Starter {
	public static Server server;

	public static void main(String[] args) throws Exception {
		start().join();
	}

	/** Starts everything once per JVM; settings: amp.data.dir, amp.db.url, http.port, https.gateway.port, http.gateway.port. */
	public static synchronized Server start() throws Exception {
		if (server != null) {
			return server;
		}
		File dataDir = new File(System.getProperty("amp.data.dir", "data")).getAbsoluteFile();
		System.setProperty("server.dir", System.getProperty("server.dir", dataDir.getPath()));
		System.setProperty("amp.db.url", System.getProperty("amp.db.url",
				"jdbc:h2:file:" + new File(dataDir, "db/amp") + ";MODE=PostgreSQL;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE"));
		System.setProperty("serverstarttime", new java.text.SimpleDateFormat("MMM-dd-yyyy HH:mm:ss").format(new java.util.Date())); // shown on the support page
		PersistenceInitializer.initialize();
		startStorageServer(new File(dataDir, "external-storage"));

		AmpService service = new AmpService();
		service.create(null);
		service.start();

		bootGateway();
		installModuleConf("conf/Amp/amp-prepopulated-data-msp.xml");
		PasstrixAPIFactory.getSchedulerAPI().schedule(new WebsiteSessionRecordingUploadTask(), 10, 60, TimeUnit.MINUTES);

		server = new Server(Integer.parseInt(PasstrixliteUtil.getSystemProperty("http.port", "8080")));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS | ServletContextHandler.SECURITY);
		context.setSecurityHandler(basicLogin());
		context.addFilter(new FilterHolder((Filter) (req, resp, chain) -> {
			try {
				HttpServletRequest request = (HttpServletRequest) req;
				PMPThreadLocal.setRequest(request);
				PMPThreadLocal.setLoginName(request.getRemoteUser());
				PMPThreadLocal.setUserId(userId(request.getRemoteUser()));
				request.setAttribute("THEME_DIR", ThemesAPI.getThemeDirForRequest(request));
				loginSession(request, (HttpServletResponse) resp);
				chain.doFilter(req, resp);
			} finally {
				PMPThreadLocal.clear();
			}
		}), "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addFilter(PassTrixFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(ApiServlet.class, "/api/*").getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
		context.addServlet(ViewServlet.class, "/view/*");
		context.addServlet(SessionRecordingServlet.class, "/SessionRecordingServlet");
		context.addServlet(StorageFilter.class, "/StorageFilter");
		context.addServlet(ZMStorageAuthServlet.class, "/ZMStorageAuthServlet/*");
		server.setHandler(context);
		server.start();
		return server;
	}

	/** The host's install lays the module's conf files (module resources) into the server folder; one already there is kept. */
	private static void installModuleConf(String name) throws Exception {
		Path target = Path.of(HttpJumpServerUtil.getServerPath(), name);
		if (!Files.exists(target)) {
			Files.createDirectories(target.getParent());
			try (java.io.InputStream in = Starter.class.getResourceAsStream("/" + name)) {
				Files.copy(in, target);
			}
		}
	}

	/** The host's gateway boot, in its order, in the host's folders: conf/ and the JRE's cacerts where the key store creation reads it. */
	private static void bootGateway() throws Exception {
		AMPPAMConnector.ampPamAccess = new HostPamAccess();
		Files.createDirectories(Path.of(HttpJumpServerUtil.getServerPath(), "conf"));
		Path cacerts = Path.of(HttpJumpServerUtil.getServerPath(), "jre", "lib", "security", "cacerts");
		if (!Files.exists(cacerts)) {
			Files.createDirectories(cacerts.getParent());
			Files.copy(Path.of(System.getProperty("java.home"), "lib", "security", "cacerts"), cacerts);
		}
		HttpJumpServerUtil.populateJumpServerConfigWithDefaultValue(false);
		HttpJumpServerUtil.createHttpsKeyStore();
		HttpJumpServerUtil.createHttpsTrustStore();
		GatewayResponseContent.initialize();
		InterceptorProvider.initializeInterceptor();
		HttpJumpServerUtil.getInstance().initJumpServers();
	}

	/** The external recording storage's replacement on this machine; the module's storage settings and the host trust store point at it. */
	private static void startStorageServer(File folder) throws Exception {
		String applicationKey = PasstrixliteUtil.getSystemProperty("zmStorage.applicationKey", "amp-recordings");
		StorageServer storage = StorageServer.start(folder, Integer.parseInt(PasstrixliteUtil.getSystemProperty("storage.server.port", "0")), applicationKey,
				PasstrixliteUtil.getSystemProperty("storage.server.clientId", "amp-recording-client"),
				PasstrixliteUtil.getSystemProperty("storage.server.clientSecret", "amp-recording-secret"));
		String address = "127.0.0.1:" + storage.getPort();
		System.setProperty("zmStorage.applicationKey", applicationKey);
		System.setProperty("zmStorage.uploadDomain", address);
		System.setProperty("zmStorage.URI", "https://" + address + "/oauth/v2/auth?response_type=code&client_id=");
		System.setProperty("pmp.truststore.path", storage.getTrustStore().getPath());
		System.setProperty("pmp.truststore.password", storage.getTrustStorePassword());
	}

	private static ConstraintSecurityHandler basicLogin() {
		Constraint constraint = new Constraint(Constraint.__BASIC_AUTH, Constraint.ANY_AUTH);
		constraint.setAuthenticate(true);
		ConstraintMapping mapping = new ConstraintMapping();
		mapping.setPathSpec("/*");
		mapping.setConstraint(constraint);
		ConstraintSecurityHandler security = new ConstraintSecurityHandler();
		security.setAuthenticator(new BasicAuthenticator());
		security.setRealmName("AMP");
		security.addConstraintMapping(mapping);
		security.setLoginService(new AbstractLoginService() {
			{
				setName("AMP");
			}

			@Override
			protected String[] loadRoleInfo(UserPrincipal user) {
				// the roles granted to the user and the feature roles they imply
				return query("SELECT DISTINCT r.NAME FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID JOIN AaaAuthorizedRole ar"
						+ " ON ar.ACCOUNT_ID = a.ACCOUNT_ID LEFT JOIN AaaImpliedRole i ON i.ROLE_ID = ar.ROLE_ID"
						+ " JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID OR r.ROLE_ID = i.IMPLIEDROLE_ID WHERE l.NAME = ?", user.getName()).toArray(new String[0]);
			}

			@Override
			protected UserPrincipal loadUserInfo(String username) {
				List<String> hash = query("SELECT p.PASSWORD FROM AaaLogin l JOIN AaaPassword p ON p.LOGIN_ID = l.LOGIN_ID WHERE l.NAME = ?", username);
				return hash.isEmpty() ? null : new UserPrincipal(username, new Credential() {
					@Override
					public boolean check(Object credentials) {
						return credentials != null && hash.get(0).equalsIgnoreCase(sha256(credentials.toString()));
					}
				});
			}
		});
		return security;
	}

	/**
	 * The host's single sign-on: a logged-in browser without a live login session of its own gets one, an ACTIVE
	 * AaaAccSession row with its AaaAccHttpSession row, and its SSO_ID as the SSO cookie (the name the module reads),
	 * and the name of the authenticator that let it in (session attribute PMP_AUTHRULE_NAME).
	 */
	private static void loginSession(HttpServletRequest request, HttpServletResponse response) {
		Long userId = userId(request.getRemoteUser());
		if (userId == null) {
			return;
		}
		String cookieName = PasstrixliteUtil.getSystemProperty("org.apache.catalina.authenticator.Constants.SSO_SESSION_COOKIE_NAME", "JSESSIONIDSSO");
		for (Cookie cookie : request.getCookies() == null ? new Cookie[0] : request.getCookies()) {
			if (cookieName.equals(cookie.getName()) && userId.equals(UserUtils.getUserIdFromJsessionSSO(cookie.getValue()))) {
				return;
			}
		}
		String ssoId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		try (Connection conn = RelationalAPI.getInstance().getConnection();
				PreparedStatement session = conn.prepareStatement("INSERT INTO AaaAccSession (ACCOUNT_ID, USER_HOST, STATUS) SELECT a.ACCOUNT_ID, ?, 'ACTIVE'"
						+ " FROM AaaAccount a JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID WHERE l.NAME = ?", Statement.RETURN_GENERATED_KEYS);
				PreparedStatement http = conn.prepareStatement("INSERT INTO AaaAccHttpSession (SESSION_ID, SSO_ID) VALUES (?, ?)")) {
			session.setString(1, request.getRemoteAddr());
			session.setString(2, request.getRemoteUser());
			session.executeUpdate();
			try (ResultSet keys = session.getGeneratedKeys()) {
				keys.next();
				http.setLong(1, keys.getLong(1));
			}
			http.setString(2, ssoId);
			http.executeUpdate();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		Cookie cookie = new Cookie(cookieName, ssoId);
		cookie.setPath("/");
		cookie.setHttpOnly(true);
		response.addCookie(cookie);
		request.getSession().setAttribute("PMP_AUTHRULE_NAME", "Authenticator"); // the local authenticator let this login in; the page header audits it
	}

	private static Long userId(String loginName) {
		List<String> ids = loginName == null ? List.of() : query("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", loginName);
		return ids.isEmpty() ? null : Long.valueOf(ids.get(0));
	}

	private static List<String> query(String sql, String value) {
		List<String> values = new ArrayList<>();
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, value);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					values.add(rs.getString(1));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return values;
	}

	private static String sha256(String text) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
