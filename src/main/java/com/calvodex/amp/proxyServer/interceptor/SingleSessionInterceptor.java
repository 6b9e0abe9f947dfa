/*
 * Gateway interceptor for session traffic. On the request leg it applies rate limiting, stores an
 * SSL context on the exchange under SSL_CONTEXT, and checks the organization, authentication and
 * authorization before rewriting the cookie, referer and URI. On the response leg it rewrites
 * cookies, the Location header and the body. Each check returns false after setting its own
 * response, so the method returns RETURN and later interceptors and the target call are skipped.
 * Unexpected exceptions are logged and turned into an error response through InterceptorUtils.
 */
package com.calvodex.amp.proxyServer.interceptor;

import com.adventnet.passtrix.truststore.TrustStoreManager;
import com.adventnet.passtrix.truststore.entity.FeatureTrustStore;
import com.adventnet.passtrix.truststore.entity.FeatureTrustStoreData;
import com.calvodex.amp.proxyServer.HttpJumpServerUtil;
import com.calvodex.amp.proxyServer.entity.GatewaySession;
import com.calvodex.amp.proxyServer.utils.GatewayServerCustomPropertyUtils;
import com.calvodex.amp.proxyServer.utils.GatewayServerLogger;
import com.calvodex.amp.proxyServer.utils.InterceptorUtils;
import com.predic8.membrane.core.config.security.SSLParser;
import com.predic8.membrane.core.exchange.Exchange;
import com.predic8.membrane.core.interceptor.AbstractInterceptor;
import com.predic8.membrane.core.interceptor.Interceptor;
import com.predic8.membrane.core.interceptor.Outcome;
import com.predic8.membrane.core.interceptor.ratelimit.RateLimitStrategy;
import com.predic8.membrane.core.transport.ssl.StaticSSLContext;

import java.net.Socket;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.json.JSONObject;

/**
 * This interceptor is to handle a request and response.
 */
public class SingleSessionInterceptor extends AbstractInterceptor {

	/**
	 * The strategy is kept in a static field, so the most recently built interceptor sets it for
	 * every instance. The REQUEST_RESPONSE flow has the chain call both handleRequest and
	 * handleResponse.
	 */
	public SingleSessionInterceptor(RateLimitStrategy rateLimitStrategy) {
		SingleSessionInterceptor.rateLimitStrategy = rateLimitStrategy;
		setFlow(Interceptor.Flow.Set.REQUEST_RESPONSE);
	}

	private static Logger logger = Logger.getLogger(SingleSessionInterceptor.class.getName());

	private static GatewayServerLogger gatewayServerLogger = GatewayServerLogger.getInstance();

	/**
	 * Shared by all instances and overwritten by each constructor call.
	 */
	public static RateLimitStrategy rateLimitStrategy;

	/**
	 * Written only in the bypass branch of initSSLManager and replaced on every such request. Each
	 * request also carries its own context through the exchange property.
	 */
	protected static StaticSSLContext sslContext;

	/**
	 * Handle a request using following steps and filters.
	 * <p>
	 * If handling the request throws an unknown Exception then returns RETURN
	 * outcome to stop the processing.
	 * 
	 * @param exchange : holds request and response.
	 * @return outcome : RETURN if any error occurs else CONTINUE.
	 */

	@Override
	public Outcome handleRequest(Exchange exchange) {

		gatewayServerLogger.log(logger, "Entering SingleSessionInterceptor handleRequest method");

		try {

			// Rate limiting runs first, so a rejected request never touches the trust store or
			// session lookup.
			if (!InterceptorUtils.rateLimitFilter(exchange)) {
				return Outcome.RETURN;
			}

			// A trust store failure gets its own response, distinct from the generic request
			// exception handler at the end of the method.
			try {
				initSSLManager(exchange);
			} catch (Exception e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				InterceptorUtils.setTrustStoreExceptionResponse(exchange);
				return Outcome.RETURN;
			}

			/*
			 * Retrieve the GatewaySession details for this exchange.
			 */

			GatewaySession gatewaySessionDetails = InterceptorUtils.getGatewaySessionDetails(exchange);

			// The checks run in this order: organization, authentication, then authorization. Each
			// one writes the client response itself when it fails.
			if (!InterceptorUtils.MSPCurrentOrgFilter(gatewaySessionDetails, exchange)) {
				return Outcome.RETURN;
			}

			if (!InterceptorUtils.authenticationFilter(gatewaySessionDetails, exchange)) {
				return Outcome.RETURN;
			}

			if (!InterceptorUtils.authorizationFilter(exchange)) {
				return Outcome.RETURN;
			}

			// These rewrites run only after every check has passed, just before the request
			// continues down the chain.
			InterceptorUtils.reviseRequestCookie(exchange);
			InterceptorUtils.reviseRequestReferer(exchange);
			InterceptorUtils.reviseRequestUri(exchange);
			gatewayServerLogger.logRequestExchange(logger, exchange);
			gatewayServerLogger.log(logger, "End SingleSessionInterceptor handleRequest method");
			return Outcome.CONTINUE;

		} catch (Exception ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
			InterceptorUtils.handleRequestException(exchange);
			return Outcome.RETURN;
		}
	}

	private void initSSLManager(Exchange exchange) throws Exception {
		// In bypass mode a new SSLContext is built on every request from the wrapped platform
		// trust manager. Otherwise the gateway feature's trust store is loaded once and then
		// reused from the TrustStoreManager cache.
		if (GatewayServerCustomPropertyUtils.isByPassCertificateValidation()) {
			SSLContext context = SSLContext.getInstance("SSL");
			context.init(null, getHostNameUncheckedTrustManager(), new SecureRandom());
			sslContext = new StaticSSLContext(new SSLParser(), context);
			exchange.setProperty("SSL_CONTEXT", sslContext);
		} else {
			TrustStoreManager trustStoreManager = TrustStoreManager.getInstance();
			FeatureTrustStoreData featureTrustStoreData = FeatureTrustStoreData.HTTPS_GATEWAY_FEATURE;
			// The path and password are set only on a cache miss. Each falls back to its default
			// when the jump server details lack that key.
			if (!trustStoreManager.isFeatureTrustStoreCached(featureTrustStoreData)) {
				JSONObject httpsJumpServerDetails = HttpJumpServerUtil.getJumpServerTrustStoreDetails();
				featureTrustStoreData.setKeyStorePath(
						httpsJumpServerDetails.optString("httpsTrustStorePath", HttpJumpServerUtil.getDefaultTrustStorePath()));
				featureTrustStoreData.setKeyStorePassword(
						httpsJumpServerDetails.optString("httpsTrustStorePassword", HttpJumpServerUtil.getDefaultKeyStorePassword()));
			}
			FeatureTrustStore featureTrustStore = trustStoreManager.getFeatureTrustStoreFromCache(featureTrustStoreData);
			exchange.setProperty("SSL_CONTEXT",
					new StaticSSLContext(new SSLParser(), featureTrustStore.getSslContext()));
		}
	}

	/**
	 * The platform's trust managers with the host name check left out, for the target connections
	 * of this context only; other https connections of the JVM keep their host name check.
	 */
	private static TrustManager[] getHostNameUncheckedTrustManager() {
		// Only the first trust manager is used, and it is cast to X509ExtendedTrustManager. Any
		// other type throws ClassCastException, which handleRequest reports as a trust store
		// error.
		X509ExtendedTrustManager trustManager = (X509ExtendedTrustManager) InterceptorUtils.getTrustManager()[0];
		return new TrustManager[] { new X509ExtendedTrustManager() {
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return trustManager.getAcceptedIssuers();
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				trustManager.checkServerTrusted(chain, authType);
			}

			// The socket and engine variants forward to the two-argument check. The chain is still
			// validated, but the connection argument is dropped.
			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
				trustManager.checkServerTrusted(chain, authType);
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
				trustManager.checkServerTrusted(chain, authType);
			}

			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				trustManager.checkClientTrusted(chain, authType);
			}

			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
				trustManager.checkClientTrusted(chain, authType);
			}

			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
				trustManager.checkClientTrusted(chain, authType);
			}
		} };
	}

	/**
	 * Handle a response using following steps.
	 * <p>
	 * If handling the response throws an unknown Exception then returns RETURN
	 * outcome to stop the processing.
	 * 
	 * @param exchange : holds request and response.
	 * @return outcome : RETURN if any error occurs else CONTINUE.
	 */

	@Override
	public Outcome handleResponse(Exchange exchange) {

		gatewayServerLogger.log(logger, "Entering SingleSessionInterceptor handleResponse method");

		try {

			// Each revise step returns false after setting its own response. The body is rewritten
			// only after both the cookie and Location steps succeed.
			if (!InterceptorUtils.reviseResponseCookie(exchange)) {
				return Outcome.RETURN;
			}

			if (!InterceptorUtils.reviseResponseLocation(exchange)) {
				return Outcome.RETURN;
			}

			InterceptorUtils.reviseResponseBody(exchange);
			gatewayServerLogger.logResponseExchange(logger, exchange);
			gatewayServerLogger.log(logger, "End SingleSessionInterceptor handleResponse method");
			return Outcome.CONTINUE;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
			InterceptorUtils.handleResponseException(exchange);
			return Outcome.RETURN;
		}
	}
}
