// Stand-in for the host's outbound connection helper: HTTPS connections trusting the JVM trust store plus the host trust store (setting pmp.truststore.path).
package com.adventnet.passtrix;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class ProxyServerUtil {

	/** Opens an HTTPS connection to the URL; a non-https URL fails with ClassCastException as the callers expect HTTPS. */
	public static HttpsURLConnection getHTTPSURLConnection(URL url) throws IOException {
		HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
		X509TrustManager trustManager = getTrustManager();
		if (trustManager != null) {
			connection.setSSLSocketFactory(getSSLContext(trustManager).getSocketFactory());
		}
		return connection;
	}

	/** An OkHttpClient; when a host trust store is set it is trusted too, as for getHTTPSURLConnection. */
	public static OkHttpClient getOkHttpClient() throws IOException {
		X509TrustManager trustManager = getTrustManager();
		if (trustManager == null) {
			return new OkHttpClient();
		}
		return new OkHttpClient.Builder().sslSocketFactory(getSSLContext(trustManager).getSocketFactory(), trustManager).build();
	}

	private static SSLContext getSSLContext(X509TrustManager trustManager) throws IOException {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { trustManager }, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** Null when no host trust store is set (the JVM default applies); else one that accepts what either store trusts. */
	private static X509TrustManager getTrustManager() throws IOException {
		String path = PMPUtils.getConfiguration("pmp.truststore.path");
		if (!MSPUtil.isValid(path)) {
			return null;
		}
		String password = PMPUtils.getConfiguration("pmp.truststore.password");
		try (InputStream in = new FileInputStream(path)) {
			KeyStore hostStore = KeyStore.getInstance(KeyStore.getDefaultType());
			hostStore.load(in, password == null ? null : password.toCharArray());
			X509TrustManager jvm = trustManagerOf(null);
			X509TrustManager host = trustManagerOf(hostStore);
			return new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					try {
						jvm.checkClientTrusted(chain, authType);
					} catch (CertificateException e) {
						host.checkClientTrusted(chain, authType);
					}
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					try {
						jvm.checkServerTrusted(chain, authType);
					} catch (CertificateException e) {
						host.checkServerTrusted(chain, authType);
					}
				}

				public X509Certificate[] getAcceptedIssuers() {
					List<X509Certificate> issuers = new ArrayList<>(List.of(jvm.getAcceptedIssuers()));
					issuers.addAll(List.of(host.getAcceptedIssuers()));
					return issuers.toArray(new X509Certificate[0]);
				}
			};
		} catch (GeneralSecurityException e) {
			throw new IOException("host trust store " + path + " not readable", e);
		}
	}

	private static X509TrustManager trustManagerOf(KeyStore store) throws GeneralSecurityException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(store);
		for (TrustManager manager : factory.getTrustManagers()) {
			if (manager instanceof X509TrustManager) {
				return (X509TrustManager) manager;
			}
		}
		throw new GeneralSecurityException("no X509 trust manager");
	}
}
