/*
 * Answers the gateway resource-details API for a caller identified by its SSO cookie value. Each
 * failed check returns an error JSON built by HttpsGatewayAPIUtils: a missing cookie, a cookie
 * with no session id, or an unreadable gateway port. If all three pass, the connection details
 * come from the current interceptor handler, and the gateway port is added to them before they are
 * returned.
 */
package com.calvodex.amp.restapi;

import com.adventnet.passtrix.AuditUtils;
import com.calvodex.amp.proxyServer.HttpJumpServerUtil;
import com.calvodex.amp.proxyServer.provider.InterceptorProvider;
import com.calvodex.amp.restapi.entity.HttpsGatewayAPIConstants;
import com.calvodex.amp.restapi.entity.HttpsGatewayAPIResponse;
import com.calvodex.amp.restapi.utils.HttpsGatewayAPIUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * This class used as CommonObject for servering API requests
 *
 */
public class HttpsGatewayServer {

	private static Logger logger = Logger.getLogger(HttpsGatewayServer.class.getName()); 

	public static JSONObject getResourceDetails(String jsessionsso) {

		if (jsessionsso == null) {
			return HttpsGatewayAPIUtils.buildResponse(HttpsGatewayAPIConstants.EMPTYJSESSIONSSO);
		}

		Long jsessionId = AuditUtils.getSessionIdFromSSO(jsessionsso);
		if(jsessionId == null){
			return HttpsGatewayAPIUtils.buildResponse(HttpsGatewayAPIConstants.NOJSESSION);
		}

		Long port = getGatewayPort();
		if(port == null) {
			return HttpsGatewayAPIUtils.buildResponse(HttpsGatewayAPIConstants.INTERNALERROR);
		}

		HttpsGatewayAPIResponse gatewayConnectionDetails = InterceptorProvider.getInterceptorHandler().getConnectionDetails(jsessionId);
		gatewayConnectionDetails.setGatewayPort(port);
		return HttpsGatewayAPIUtils.buildResponse(gatewayConnectionDetails);
	}

	/**
	 * Logs any exception from the jump server lookup and returns null, which getResourceDetails
	 * reports as INTERNALERROR.
	 */
	private static Long getGatewayPort() {
		try {
			return HttpJumpServerUtil.getJumpServerPort(true);
		} catch (Exception exception) {
			logger.log(Level.SEVERE, exception.getMessage(), exception);

		}
		return null;
	}

}
