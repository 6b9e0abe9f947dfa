/*
 * Acts as the proxy interceptor for plain-HTTP target connections. A request path carrying a
 * resource context is mapped to its target host, checked for SSO session, access rights and
 * connection validity, and then has its URI, destination, Referer, Cookie, Origin, Host and
 * Accept-Encoding rewritten for the target. handleRequest stores the target host, resource id and
 * rewritten URI as exchange properties. handleResponse and AMPInterceptorUtil.responseCookie read
 * those properties to rewrite cookies, referrer meta tags and Location headers back onto the
 * proxy's "/RID_<id>_" prefix.
 */
package com.calvodex.amp.proxyServer;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.utils.UserUtils;
import com.calvodex.amp.audit.AMPAuditConstants;
import com.calvodex.amp.audit.AMPAuditUtils;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;
import com.predic8.membrane.core.exchange.Exchange;
import com.predic8.membrane.core.http.Message;
import com.predic8.membrane.core.http.Response;
import com.predic8.membrane.core.interceptor.AbstractInterceptor;
import com.predic8.membrane.core.interceptor.Outcome;

import java.net.URL;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class HttpTargetInterceptor extends AbstractInterceptor {

	private static Logger logger = Logger.getLogger(HttpTargetInterceptor.class.getName());

	private static HttpTargetInterceptor instance = null;

	/**
	 * Lazily creates one shared instance on the first call.
	 */
	public static HttpTargetInterceptor getInstance() {
		if (instance == null) {
			instance = new HttpTargetInterceptor();
		}
		return instance;
	}

	@Override
	public Outcome handleRequest(Exchange exchange) throws Exception {

		final String proxyHostName = exchange.getOriginalHostHeaderHost();
		final int proxyPort = exchange.getHandler().getLocalPort();
		String refererToBeReplaced = null;
		String refererFromRequest = exchange.getRequest().getHeader().getFirstValue("Referer");
		String destination = exchange.getDestinations().get(0);
		String targetUri = exchange.getRequest().getUri();
		String ssoId = exchange.getRequest().getHeader().getFirstCookie(PasstrixliteUtil.getSystemProperty("org.apache.catalina.authenticator.Constants.SSO_SESSION_COOKIE_NAME", "JSESSIONIDSSO"));

		// The resource context is derived from the first destination; a "targetResourceId" entry
		// marks a request that belongs to a known connection.
		HashMap<String, String> context = HttpsTargetConnectionUtil.getContext(destination);
		// A request without a context, such as a link from the target's page that dropped the
		// prefix, is recovered from its Referer path and redirected under "/RID_<id>_/".
		if (!context.containsKey("targetResourceId") && refererFromRequest != null) {
			URL refererUrl = new URL(refererFromRequest);
			String uriPath = refererUrl.getPath();
			HashMap<String, String> contextFromReferer = HttpsTargetConnectionUtil.getContext(uriPath);
			String resourceId = contextFromReferer.get("targetResourceId");
			if (resourceId != null) {
				String redirectToUrl = "http://" + exchange.getOriginalHostHeaderHost() + ":" + exchange.getHandler().getLocalPort() + "/RID_" + resourceId + "_/" + targetUri;
				exchange.setResponse(Response.redirect(redirectToUrl, false).build());
				return Outcome.RETURN;
			}
		}

		Long resourceId = context.containsKey("targetResourceId") ? Long.parseLong(context.get("targetResourceId")) : null;
		boolean isAudit = false;

		// Both a resource id and the SSO session cookie are required; otherwise the else branch at
		// the end answers with a bad request.
		if ((resourceId != null) && (ssoId != null)) {
			Long targetId = HttpsTargetConnectionUtil.getTargetIdFromResourceId(resourceId);
			if (targetId == null) {
				logger.log(Level.SEVERE, "[HttpTargetInterceptor]: Invalid resourceId - " + resourceId);
				exchange.setResponse(Response.badRequest("Bad Request: Context invalid").build());
				return Outcome.RETURN;
			}
			Long passwordId = HttpsTargetConnectionUtil.getPasswordIdFromTargetId(targetId);
			Long userId = UserUtils.getUserIdFromJsessionSSO(ssoId);
			boolean isTargetAccessible = HttpsTargetConnectionUtil.isConnectionAccessible(passwordId, resourceId, userId);
			if (!isTargetAccessible) {
				logger.log(Level.SEVERE, "[HttpTargetInterceptor]: Invalid resourceId - " + resourceId);
				exchange.setResponse(Response.badRequest("Bad Request: Access Control is enabled, request admin for access").build());
				return Outcome.RETURN;
			}
			JSONObject auditDetails = HttpsTargetConnectionUtil.getAuditDetails(exchange, ssoId);

			// A failed connection check is audited as access denied only when audit details for
			// the session could be loaded.
			if (!TargetConnectionValidator.isValid(targetId, ssoId)) {
				if (auditDetails != null && !auditDetails.isEmpty()) {
					String connName = PersistenceHandler.getResourceName(resourceId);
					String loginUserName = auditDetails.getString("userName");
					String ipAddress = auditDetails.getString("ipAddress");
					AMPAuditUtils.connectionAudit(connName, "N/A", loginUserName, ipAddress, AMPAuditConstants.TARGET_CONNECTION_ACCESS_DENIED);
				}
				exchange.setResponse(Response.badRequest("Unauthorized access").build());
				return Outcome.RETURN;
			}

			String modifiedURI = HttpsTargetConnectionUtil.reconstructUri(targetUri);

			String targetHost = HttpsTargetConnectionUtil.getTargetUrl(targetId);

			if (refererFromRequest != null && !refererFromRequest.isEmpty()) {
				String toBeReplacedString = null;
				if (proxyPort != 80 && proxyPort != 443) {
					toBeReplacedString = proxyHostName + ":" + proxyPort;
				} else {
					toBeReplacedString = proxyHostName;
				}
				if (refererFromRequest.contains(toBeReplacedString)) {
					refererToBeReplaced = refererFromRequest.replace(toBeReplacedString, targetHost);
					refererToBeReplaced = refererToBeReplaced.replace("/RID_" + resourceId + "_", "");
					// drop the query string from the rewritten referer
					refererToBeReplaced = refererToBeReplaced.contains("?") ? refererToBeReplaced.split("\\?")[0] : refererToBeReplaced;
				}
			}

			if (refererToBeReplaced != null) {
				exchange.getRequest().getHeader().setValue("Referer", refererToBeReplaced);
			}

			// handleResponse and AMPInterceptorUtil.responseCookie read these properties; "uri"
			// keeps the URI from before the slash trim below.
			exchange.setProperty("target", targetHost);
			exchange.setProperty("resourceId", resourceId);
			exchange.setProperty("uri", modifiedURI);

			// This avoids a double slash when the URI is appended to a target host that ends in
			// "/".
			if (targetHost != null && targetHost.endsWith("/")) {
				modifiedURI = modifiedURI.substring(1);
			}

			// Proxy-owned cookies are removed before the request reaches the target.
			String cookieToReplace = AMPInterceptorUtil.getRequestCookie(exchange);

			exchange.getRequest().getHeader().setValue("Cookie", cookieToReplace);
			exchange.getRequest().setUri(modifiedURI);
			exchange.setOriginalRequestUri(modifiedURI);
			String targetDestination = "http://" + targetHost + modifiedURI;
			exchange.getDestinations().set(0, targetDestination);

			String acceptedEncoding = exchange.getRequest().getHeader().getFirstValue("Accept-Encoding");

			// The header is narrowed to a single encoding, with gzip preferred over deflate; a
			// header naming neither is left unchanged.
			if (acceptedEncoding != null) {
				if (acceptedEncoding.contains("gzip")) {
					exchange.getRequest().getHeader().setValue("Accept-Encoding", "gzip");
				} else if (acceptedEncoding.contains("deflate")) {
					exchange.getRequest().getHeader().setValue("Accept-Encoding", "deflate");
				}
			}

			// Origin and Host are set to the target, so the target sees the request as addressed
			// to itself.
			exchange.getRequest().getHeader().setValue("Origin", "http://" + targetHost);
			exchange.getRequest().getHeader().setValue("Host", targetHost);

			if (isAudit) {
				String connName = PersistenceHandler.getResourceName(resourceId);
				String loginUserName = auditDetails.getString("userName");
				String ipAddress = auditDetails.getString("ipAddress");
				AMPAuditUtils.connectionAudit(connName, "N/A", loginUserName, ipAddress, AMPAuditConstants.TARGET_CONNECTION_ACCESSED);
			}
		} else {
			exchange.setResponse(Response.badRequest("Bad Request: Context / Session invalid").build());
			return Outcome.RETURN;
		}
		return Outcome.CONTINUE;
	}

	@Override
	public Outcome handleResponse(Exchange exchange) throws Exception {

		Long resourceId = (Long) exchange.getProperty("resourceId");
		String context = "/RID_" + resourceId + "_";
		String targetHostName = (String) exchange.getProperty("target");

		Message response = exchange.getResponse();
		if (response.isHTML()) {
			AMPInterceptorUtil.updateRefererPolicy(exchange);
		}

		AMPInterceptorUtil.responseCookie(exchange);

		String redirectLocationFromResponse = exchange.getResponse().getHeader().getFirstValue("Location");
		String statusMessage = exchange.getResponse().getStatusMessage();

		// A permanent move is detected by its status message text, not its code, and is turned
		// into a forbidden response that names the new location.
		if ("Moved Permanently".equals(statusMessage)) {
			exchange.setResponse(Response.forbidden("This server is moved permanently to " + redirectLocationFromResponse + ". Update this url in connection and try again").build());
			return Outcome.RETURN;
		}

		if (redirectLocationFromResponse != null) {
			if (!redirectLocationFromResponse.startsWith("http")) {
				if (redirectLocationFromResponse.contains(targetHostName)) {
					redirectLocationFromResponse = "http://" + redirectLocationFromResponse;
				} else {
					redirectLocationFromResponse = "http://" + targetHostName + redirectLocationFromResponse;
				}
			}

			URL locationUrlFromResponse = new URL(redirectLocationFromResponse);
			String replacingURL = "";
			String uriFromLocation = locationUrlFromResponse.getFile();
			String hostFromLocation = locationUrlFromResponse.getHost();

			// Only redirects that point at the target or the proxy itself are rewritten; a
			// Location on any other host is left unchanged.
			if (hostFromLocation.contains(targetHostName) || hostFromLocation.contains(exchange.getOriginalHostHeaderHost())) {
				replacingURL = "http://" + exchange.getOriginalHostHeader();
			}

			if (!replacingURL.isEmpty()) {
				// getFile keeps the query string, and a path that already holds the prefix is not
				// prefixed again.
				if (uriFromLocation != null && !uriFromLocation.contains(context)) {
					if (uriFromLocation.startsWith("/")) {
						replacingURL = replacingURL + context + uriFromLocation;
					} else {
						replacingURL = replacingURL + context + "/" + uriFromLocation;
					}
				}
				exchange.getResponse().getHeader().setValue("Location", replacingURL);
			}
		}
		return Outcome.CONTINUE;
	}
}
