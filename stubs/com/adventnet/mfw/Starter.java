// Stand-in for the host server's start: opens the database, starts the module and its gateway, and serves them over HTTP.
package com.adventnet.mfw;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.passtrix.PMPThreadLocal;
import com.adventnet.passtrix.client.PassTrixFilter;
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
import javax.servlet.http.HttpServletRequest;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.List;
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
		PersistenceInitializer.initialize();

		AmpService service = new AmpService();
		service.create(null);
		service.start();

		bootGateway();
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
				chain.doFilter(req, resp);
			} finally {
				PMPThreadLocal.clear();
			}
		}), "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addFilter(PassTrixFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(ApiServlet.class, "/api/*");
		context.addServlet(SessionRecordingServlet.class, "/SessionRecordingServlet");
		context.addServlet(StorageFilter.class, "/StorageFilter");
		context.addServlet(ZMStorageAuthServlet.class, "/ZMStorageAuthServlet/*");
		server.setHandler(context);
		server.start();
		return server;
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
				return query("SELECT r.NAME FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID JOIN AaaAuthorizedRole ar"
						+ " ON ar.ACCOUNT_ID = a.ACCOUNT_ID JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID WHERE l.NAME = ?", user.getName()).toArray(new String[0]);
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
