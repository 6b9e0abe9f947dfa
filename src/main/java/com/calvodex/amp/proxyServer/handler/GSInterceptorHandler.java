/*
 * Serves as the handler for the HTTPS gateway server. createConnection asks the PAM access layer
 * to create a gateway session for a resource and browser session. It then turns the returned
 * connection id and resource URI into a routing path prefixed with GS_. getConnectionDetails
 * passes a session id through to the same access layer, and getInterceptorInstance builds an
 * HttpsTargetInterceptor throttled by the given rate limit. init does nothing.
 */
package com.calvodex.amp.proxyServer.handler;

import com.calvodex.amp.pam.AMPPAMConnector;
import com.calvodex.amp.proxyServer.HttpsTargetInterceptor;
import com.calvodex.amp.proxyServer.entity.GSSessionDetails;
import com.calvodex.amp.proxyServer.interfaces.InterceptorHandler;
import com.calvodex.amp.proxyServer.utils.GatewayServerLogger;
import com.calvodex.amp.restapi.entity.HttpsGatewayAPIResponse;
import com.predic8.membrane.core.interceptor.Interceptor;
import com.predic8.membrane.core.interceptor.ratelimit.LazyRateLimit;

import java.util.logging.Logger;

public class GSInterceptorHandler implements InterceptorHandler{

	private static Logger logger = Logger.getLogger(GSInterceptorHandler.class.getName());
	private static GatewayServerLogger gatewayServerLogger = GatewayServerLogger.getInstance();

	@Override
	public void init() {

	}

	@Override
	public String createConnection(Long resourceId, String jSessionId, Long accountId) throws Exception {
		// The session id goes through logSecret, not the plain log call used for the resource and
		// account ids.
		gatewayServerLogger.logSecret(logger,"Entering GSInterceptorHandler createConnection method jsesionid", jSessionId);
		gatewayServerLogger.log(logger,"Entering GSInterceptorHandler createConnection method resourceId- "+resourceId);
		gatewayServerLogger.log(logger,"Entering GSInterceptorHandler createConnection method accountId- "+accountId);
		// For https gateway server
		GSSessionDetails gsSessionDetails= AMPPAMConnector.ampPamAccess.createGatewaySession(resourceId, jSessionId);
		// A failing createGatewaySession call propagates out of this method, since it declares
		// throws Exception.
		String urlPath = getConnectionUrlPath(gsSessionDetails.getConnectionId(), gsSessionDetails.getResourceUri());
		gatewayServerLogger.log(logger,"End GSInterceptorHandler createConnection method connectionId- "+gsSessionDetails.getConnectionId()
		+" urlpath- "+urlPath);
		return urlPath;
	}

	@Override
	public Interceptor getInterceptorInstance(LazyRateLimit rateLimitObj) {
		// Copies the duration and request count out of the rate limit object, so the interceptor
		// is not handed the object itself.
		return new HttpsTargetInterceptor(rateLimitObj.getRequestLimitDuration(), rateLimitObj.getRequestLimit());
	}

	@Override
	public HttpsGatewayAPIResponse getConnectionDetails(Long jSessionId) {
		gatewayServerLogger.logSecret(logger,"Entering GSInterceptorHandler getConnectionDetails method jsessionid",String.valueOf(jSessionId));
		HttpsGatewayAPIResponse gatewayAPIResponse= AMPPAMConnector.ampPamAccess.getHttpsGatewayConnectionDetails(jSessionId);
		gatewayServerLogger.log(logger,"End GSInterceptorHandler getConnectionDetails method");
		return gatewayAPIResponse;
	}

	private String getConnectionUrlPath(String connectionId, String targetUri) {
		// Plain string concatenation, so connectionId "12" and targetUri "app/home" give
		// "GS_12_/app/home"; a null part appears as the text "null".
		return "GS_" + connectionId + "_/" + targetUri;
	}
}
