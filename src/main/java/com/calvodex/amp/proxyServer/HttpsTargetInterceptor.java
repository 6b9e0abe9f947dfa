/*
 * Runs as an HTTPS gateway step inside the Membrane proxy. On each request it throttles by client
 * IP, builds a TLS context from the gateway trust store and resolves a gateway connection ID from
 * the path, or else from the Referer. It then checks session, role, permission and connection
 * state through the PAM access layer and rewrites the request to point at the real target host.
 * The request half stores the target domain and connection ID as exchange properties. The response
 * half reads them back to rewrite redirect Location headers, so the browser keeps going through
 * the gateway's /GS_<id>_ path prefix.
 */
package com.calvodex.amp.proxyServer;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.passtrix.utils.UserUtils;
import com.calvodex.amp.audit.AMPAuditConstants;
import com.calvodex.amp.audit.AMPAuditUtils;
import com.calvodex.amp.pam.AMPPAMConnector;
import com.calvodex.amp.proxyServer.utils.GatewayServerLogger;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;
import com.predic8.membrane.core.config.security.SSLParser;
import com.predic8.membrane.core.exchange.Exchange;
import com.predic8.membrane.core.http.Message;
import com.predic8.membrane.core.http.Response;
import com.predic8.membrane.core.interceptor.AbstractInterceptor;
import com.predic8.membrane.core.interceptor.Interceptor;
import com.predic8.membrane.core.interceptor.Outcome;
import com.predic8.membrane.core.interceptor.ratelimit.LazyRateLimit;
import com.predic8.membrane.core.interceptor.ratelimit.RateLimitStrategy;
import com.predic8.membrane.core.transport.ssl.StaticSSLContext;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * Handles both directions of one exchange; handleResponse depends on the exchange properties that
 * a successful handleRequest has set.
 */
public class HttpsTargetInterceptor extends AbstractInterceptor {

    /**
     * Messages go through gatewayServerLogger, while severe failures are written to this logger
     * directly.
     */
    private static Logger logger = Logger.getLogger(HttpsTargetInterceptor.class.getName());
    private static GatewayServerLogger gatewayServerLogger = GatewayServerLogger.getInstance();
    /**
     * Created lazily by getInstance; the constructor stays public, so other instances with their
     * own rate limits can also exist.
     */
    private static HttpsTargetInterceptor instance = null;
    private static boolean isFirstTimeLaunched = true;

    /**
     * Counts requests per client IP string. It is built once per instance, so all exchanges
     * handled by the same instance share the counters.
     */
    protected RateLimitStrategy rateLimitStrategy;

    /**
     * Setting the flow to REQUEST_RESPONSE makes the proxy call both handleRequest and
     * handleResponse for each exchange.
     */
    public HttpsTargetInterceptor(Duration requestLimitDuration, int requestLimit) {
        this.rateLimitStrategy = new LazyRateLimit(requestLimitDuration, requestLimit);
        setFlow(Interceptor.Flow.Set.REQUEST_RESPONSE);
    }

    /**
     * The shared instance allows HttpJumpServerUtil.getHttpsGatewayThreshold() requests per IP per
     * one-minute window; the threshold is read only on first creation.
     */
    public static HttpsTargetInterceptor getInstance() {
        if (instance == null) {
            instance = new HttpsTargetInterceptor(Duration.ofMinutes(1L), HttpJumpServerUtil.getHttpsGatewayThreshold());
        }
        return instance;
    }

    /**
     * Replaced on every request that gets past the rate limit. The copy each exchange uses is the
     * one stored under the "SSL_CONTEXT" property, not this field.
     */
    protected static StaticSSLContext sslContext = null;

    /**
     * Target certificates are checked against the gateway's trust store, the one the administrator
     * imports target certificates into.
     */
    protected static TrustManager[] getTrustManager() throws Exception {
        // Path and password fall back to defaults when the JSON lacks them, so a missing setting
        // loads the default trust store rather than failing.
        JSONObject trustStoreDetails = HttpJumpServerUtil.getJumpServerTrustStoreDetails();
        KeyStore trustStore = KeyStore.getInstance("JKS");
        // try-with-resources closes the file stream even when load throws, for example on a wrong
        // password.
        try (InputStream trustStoreStream = new FileInputStream(trustStoreDetails.optString("httpsTrustStorePath", HttpJumpServerUtil.getDefaultTrustStorePath()))) {
            trustStore.load(trustStoreStream, trustStoreDetails.optString("httpsTrustStorePassword", HttpJumpServerUtil.getDefaultKeyStorePassword()).toCharArray());
        }
        // The factory is initialised with a trust store and no key store, so the resulting context
        // verifies target servers but presents no client certificate.
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);
        return trustManagerFactory.getTrustManagers();
    }

    /**
     * Returns true when this client IP is over its limit. The IP must already have been replaced
     * by setRealIp, or the proxy's peer address would be counted instead.
     */
    private boolean checkRateLimit(Exchange exchange) {
        gatewayServerLogger.log(logger, "Enter checkRateLimit method");
        String addr = exchange.getRemoteAddrIp();
        if (this.rateLimitStrategy.isRequestLimitReached(addr)) {
            gatewayServerLogger.log(logger, "RateLimit reached return true");
            return true;
        }
        gatewayServerLogger.log(logger, "End checkRateLimit method return false");
        return false;
    }

    private void setRealIp(Exchange exchange) {
        // When no real IP can be derived from the request, the socket address stays in place.
        String realIpAddress = HttpJumpServerUtil.getRealIPAddress(exchange.getRequest());
        if (realIpAddress != null) {
            exchange.setRemoteAddrIp(realIpAddress);
        }
    }

    /**
     * Any path that ends in RETURN skips the target call. Rate-limit, referer-redirect,
     * invalid-connection, bad-URL and invalid-session cases set their own response before
     * returning, while an SSL setup failure returns ABORT.
     */
    @Override
    public Outcome handleRequest(Exchange exchange) throws Exception {
        gatewayServerLogger.log(logger, "Enter handleRequest");
        SSLContext context = null;
        // Runs before checkRateLimit so that throttling is keyed on the forwarded client address.
        setRealIp(exchange);

        if (checkRateLimit(exchange)) {
            exchange.setResponse(Response.badRequest(I18NUtil.getMsg("java.https_gatewayserver.bad_request_page_messages.Rate_limit_exceeded")).build());
            return Outcome.RETURN;
        }
        // A fresh SSLContext is built per request, so trust store changes apply without a restart,
        // at the cost of reading the file every time.
        try {
            context = SSLContext.getInstance("SSL");
            context.init(null, HttpsTargetInterceptor.getTrustManager(), new SecureRandom());
            sslContext = new StaticSSLContext(new SSLParser(), context);
            exchange.setProperty("SSL_CONTEXT", sslContext);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            return Outcome.ABORT;
        }
        String proxyHostName = exchange.getOriginalHostHeaderHost();
        int proxyPort = exchange.getHandler().getLocalPort();
        String refererToBeReplaced = null;
        String refererFromRequest = exchange.getRequest().getHeader().getFirstValue("Referer");
        // Only the first destination is used and later overwritten; getContext parses it into
        // targetResourceId and onlyUriFromRequest.
        String destination = exchange.getDestinations().get(0);
        String targetUri = exchange.getRequest().getUri();
        // The SSO cookie name comes from a system property and defaults to JSESSIONIDSSO; this
        // session ID identifies the user in every later check.
        String ssoId = exchange.getRequest().getHeader().getFirstCookie(PasstrixliteUtil.getSystemProperty("org.apache.catalina.authenticator.Constants.SSO_SESSION_COOKIE_NAME", "JSESSIONIDSSO"));
        String orgAlphaNumId = exchange.getRequest().getHeader().getFirstCookie("ORGID");
        HashMap<String, String> connectionDetails = HttpsTargetConnectionUtil.getContext(destination);

        // Missing connection ID from URL
        if (!connectionDetails.containsKey("targetResourceId")) {
            gatewayServerLogger.log(logger, "connectionDetails doesn't contains targetResourceId so it try to get from refererUrl");
            // Sub-resources such as scripts are often requested without the /GS_ prefix, so the
            // connection ID is recovered from the page that referred to them.
            if (refererFromRequest != null) {
                URL refererUrl = new URL(refererFromRequest);
                String uriPath = refererUrl.getPath();
                HashMap<String, String> contextFromReferer = HttpsTargetConnectionUtil.getContext(uriPath);
                String gatewayConnectionId = contextFromReferer.get("targetResourceId");
                if (gatewayConnectionId != null) {
                    gatewayServerLogger.log(logger, "connectionDetails contains targetResourceId so it to redirect again.");
                    // Drops one leading slash so the joined URL has no double slash; for example,
                    // targetUri "/app/x" with ID "abc" gives the path "/GS_abc_/app/x".
                    String actualUri = targetUri != null && targetUri.startsWith("/") ? targetUri.substring(1) : targetUri;
                    // The redirect reuses the browser's host header and the listener's local port,
                    // so the client comes back to this gateway with the prefixed path.
                    String redirectToUrl = "https://" + exchange.getOriginalHostHeaderHost() + ":" + exchange.getHandler().getLocalPort() + "/GS_" + gatewayConnectionId + "_/" + actualUri;
                    exchange.setResponse(Response.redirect(redirectToUrl, false).build());
                    return Outcome.RETURN;
                }
                gatewayServerLogger.log(logger, "From refererUrl also doesn't able to get targetResourceId");
            }
        }

        // Null here, or a missing SSO cookie, sends the request to the invalid_session branch at
        // the end.
        String gatewayConnectionId = connectionDetails.containsKey("targetResourceId") ? connectionDetails.get("targetResourceId") : null;
        boolean isAudit = false;

        // Evaluation order matters: the null checks run first, so the PAM lookup is never given a
        // null ID or session.
        if (gatewayConnectionId != null && ssoId != null && AMPPAMConnector.ampPamAccess.isgatewayConnectionIdValid(gatewayConnectionId, ssoId, orgAlphaNumId)) {
            gatewayServerLogger.log(logger, "Gateway Connection ID: " + gatewayConnectionId);
            // The gateway connection ID is a per-session handle; the resource and user IDs derived
            // here drive every authorisation check that follows.
            Long resourceId = AMPPAMConnector.ampPamAccess.getResourceIdFromGatewayConnectionId(gatewayConnectionId);
            Long userId = UserUtils.getUserIdFromJsessionSSO(ssoId);

            // Don't have role to access the feature
            if (!AMPPAMConnector.ampPamAccess.isUserHasFeatureRole(exchange, resourceId, userId)) {
                gatewayServerLogger.log(logger, "User don't have role to access the feature so return bad request.");
                return Outcome.RETURN;
            }

            // Don't have permission to access this resource
            if (!AMPPAMConnector.ampPamAccess.isHttpsResourceAccessible(exchange, resourceId, userId)) {
                gatewayServerLogger.log(logger, "User don't have permission to access this resource so return bad request.");
                return Outcome.RETURN;
            }

            // Used to map user details in auditlog
            JSONObject auditDetails = HttpsTargetConnectionUtil.getAuditDetails(exchange, ssoId);

            // Target connection is not active
            if (!AMPPAMConnector.ampPamAccess.isTargetConnectionValid(resourceId, ssoId)) {
                gatewayServerLogger.log(logger, "Target connection was not active");
                // Audit invalid connection
                if (auditDetails != null && !auditDetails.isEmpty()) {
                    // Audit fields are read only when getAuditDetails returned a non-empty object,
                    // since getString throws on a missing key.
                    String connName = PersistenceHandler.getResourceName(resourceId);
                    String loginUserName = auditDetails.getString("userName");
                    String ipAddress = auditDetails.getString("ipAddress");
                    AMPAuditUtils.connectionAudit(connName, "N/A", loginUserName, ipAddress, AMPAuditConstants.TARGET_CONNECTION_ACCESS_DENIED);
                }

                exchange.setResponse(Response.badRequest(I18NUtil.getMsg("java.https_gatewayserver.bad_request_page_messages.Unauthorized_access")).build());
                return Outcome.RETURN;
            }

            // The stored target may carry a path, for example "host:8443/app". Only its part
            // before the first slash becomes the host used below.
            String targetHostWithUri = AMPPAMConnector.ampPamAccess.getTargetUrl(resourceId);
            if ("".equals(targetHostWithUri) || targetHostWithUri == null) {
                logger.log(Level.SEVERE, "[HttpsTargetInterceptor]: Invalid resourceUrl - " + resourceId);
                exchange.setResponse(Response.badRequest(I18NUtil.getMsg("java.https_gatewayserver.bad_request_page_messages.Invalid_Resource_url")).build());
                return Outcome.RETURN;
            }
            // For example, "tgt.local/app/home" gives "tgt.local".
            String targetDomain = getDomainFromTargetHost(targetHostWithUri);
            // This is the request path with the /GS_<id>_ prefix already stripped, which is what
            // the target server expects.
            String modifiedURI = connectionDetails.get("onlyUriFromRequest");

            // These properties are the state handed to handleResponse for Location rewriting.
            exchange.setProperty("target", targetDomain);
            exchange.setProperty("gatewayConnectionId", gatewayConnectionId);
            exchange.setProperty("uri", modifiedURI);
            if (targetDomain != null && targetDomain.endsWith("/")) {
                modifiedURI = modifiedURI.substring(1);
            }

            if (refererFromRequest != null && !refererFromRequest.isEmpty()) {
                String toBeReplacedString = null;
                // On default ports browsers omit the port from the URL, so matching must use the
                // bare host name.
                if (proxyPort == 80 || proxyPort == 443) {
                    toBeReplacedString = proxyHostName;
                } else {
                    toBeReplacedString = proxyHostName + ":" + proxyPort;
                }
                // A Referer pointing at some other host is left as sent.
                if (refererFromRequest.contains(toBeReplacedString)) {
                    refererToBeReplaced = refererFromRequest.replace(toBeReplacedString, targetDomain);
                    refererToBeReplaced = refererToBeReplaced.replace("/GS_" + gatewayConnectionId + "_", "");
                    // The query string is dropped, so only scheme, host and path reach the target.
                    refererToBeReplaced = refererToBeReplaced.contains("?") ? refererToBeReplaced.split("\\?")[0] : refererToBeReplaced;
                }
            }

            if (refererToBeReplaced != null) {
                exchange.getRequest().getHeader().setValue("Referer", refererToBeReplaced);
            }
            // Replaces the whole Cookie header with what AMPInterceptorUtil builds for the target,
            // so the browser's cookies, including the SSO cookie, are not forwarded unless that
            // utility includes them.
            String cookieToReplace = AMPInterceptorUtil.getRequestCookie(exchange);
            exchange.getRequest().getHeader().setValue("Cookie", cookieToReplace);
            // Both the request URI and the original request URI are updated, so later steps see
            // the stripped path.
            exchange.getRequest().setUri(modifiedURI);
            exchange.setOriginalRequestUri(modifiedURI);
            // The destination is always HTTPS on the default port unless targetDomain carries a
            // port, since the domain keeps any ":port" it had.
            String targetDestination = "https://" + targetDomain + modifiedURI;
            exchange.getDestinations().set(0, targetDestination);
            gatewayServerLogger.log(logger, "TargetHost: " + targetDomain);
            gatewayServerLogger.log(logger, "modifiedUri : " + modifiedURI);
            gatewayServerLogger.log(logger, "destination: " + destination);

            // Mapping accepted encoding - gzip or deflate
            String acceptedEncoding = exchange.getRequest().getHeader().getFirstValue("Accept-Encoding");
            // Narrows the header to a single encoding, with gzip preferred over deflate, so only
            // one of those two can come back in the response body.
            if (acceptedEncoding != null) {
                if (acceptedEncoding.contains("gzip")) {
                    exchange.getRequest().getHeader().setValue("Accept-Encoding", "gzip");
                } else if (acceptedEncoding.contains("deflate")) {
                    exchange.getRequest().getHeader().setValue("Accept-Encoding", "deflate");
                }
            }

            // Origin and Host are set to the target so that host checks on the target side match
            // its own name rather than the gateway's.
            exchange.getRequest().getHeader().setValue("Origin", "https://" + targetDomain);
            exchange.getRequest().getHeader().setValue("Host", targetDomain);

            if (isAudit) {
                String connName = PersistenceHandler.getResourceName(resourceId);
                String loginUserName = auditDetails.getString("userName");
                String ipAddress = auditDetails.getString("ipAddress");
                AMPAuditUtils.connectionAudit(connName, "N/A", loginUserName, ipAddress, AMPAuditConstants.TARGET_CONNECTION_ACCESSED);
            }

            gatewayServerLogger.log(logger, "End handleRequest method");
            return Outcome.CONTINUE;
        } else {
            gatewayServerLogger.log(logger, "GatewayConnectionId was null. So we return bad request.");
            exchange.setResponse(Response.badRequest(I18NUtil.getMsg("java.https_gatewayserver.bad_request_page_messages.invalid_session")).build());
            return Outcome.RETURN;
        }
    }

    /**
     * Relies on the "gatewayConnectionId" and "target" properties set by handleRequest; a null
     * target reaching the Location branch would throw at targetHostName.endsWith or contains.
     */
    public Outcome handleResponse(Exchange exchange) throws Exception {
        gatewayServerLogger.log(logger, "Enter handleResponse method");
        String gatewayConnectionId = (String) exchange.getProperty("gatewayConnectionId");
        // For example, ID "abc" gives "/GS_abc_", the prefix the browser must keep so that later
        // requests resolve to the same connection.
        String context = "/GS_" + gatewayConnectionId + "_";
        String targetHostName = (String)exchange.getProperty("target");
        Message response = exchange.getResponse();

        // A false result from updateRefererPolicy replaces the target's HTML page with an error
        // page instead of passing the page on.
        if (response.isHTML()) {
            boolean isUpdated = AMPInterceptorUtil.updateRefererPolicy(exchange);
            if (!isUpdated) {
                gatewayServerLogger.log(logger, "Unable to update referer policy from response");
                exchange.setResponse(Response.badRequest(I18NUtil.getMsg("java.https_gatewayserver.bad_request_page_messages.failed_to_decode_body")).build());
                return Outcome.RETURN;
            }
        }

        // Cookie handling happens before any redirect handling, so Set-Cookie headers from the
        // target are processed even on redirect responses.
        AMPInterceptorUtil.responseCookie(exchange);

        String redirectLocationFromResponse = exchange.getResponse().getHeader().getFirstValue("Location");
        String statusMessage = exchange.getResponse().getStatusMessage();
        // The match is on the exact status text, so a 301 carrying a different reason phrase goes
        // through normal Location rewriting below.
        if ("Moved Permanently".equals(statusMessage)) {
            gatewayServerLogger.log(logger, "response has redirect message as moved permanently");
            exchange.setResponse(Response.forbidden("This server is moved permanently to " + redirectLocationFromResponse + ". Update this url in connection and try again").build());
            return Outcome.RETURN;
        }
        if (redirectLocationFromResponse != null) {
            gatewayServerLogger.log(logger, "redirect loaction: " + redirectLocationFromResponse);
            if (!redirectLocationFromResponse.startsWith("http")) {
                if (redirectLocationFromResponse.contains(targetHostName)) {
                    redirectLocationFromResponse ="https://" + redirectLocationFromResponse;
                } else {
                    redirectLocationFromResponse = (!targetHostName.endsWith("/") && !redirectLocationFromResponse.startsWith("/")) ? "/" + redirectLocationFromResponse : redirectLocationFromResponse;
                    redirectLocationFromResponse = "https://" + targetHostName + redirectLocationFromResponse;
                }
            }
            // java.net.URL throws MalformedURLException on a location it cannot parse, and that
            // exception leaves this method.
            URL locationUrlFromResponse = new URL(redirectLocationFromResponse);
            String replacingURL = "";
            String uriFromLocation = locationUrlFromResponse.getFile();
            String hostFromLocation = locationUrlFromResponse.getAuthority();
            // Keeps only the part before the first slash, so the host comparison below uses the
            // bare host and any port.
            targetHostName = (targetHostName != null) ? targetHostName.split("/")[0] : targetHostName;
            // Locations pointing at the target or at the gateway itself are rewritten; locations
            // on any other host pass through untouched.
            if (hostFromLocation.contains(targetHostName) || hostFromLocation.contains(exchange.getOriginalHostHeaderHost())) {
                replacingURL = "https://" + exchange.getOriginalHostHeader();
            }
            if (!replacingURL.isEmpty()) {
                if (uriFromLocation != null && !uriFromLocation.contains(context)) {
                    if (uriFromLocation.startsWith("/")) {  // No I18N
                        replacingURL = replacingURL + context + uriFromLocation;
                    } else {
                        replacingURL = replacingURL + context + "/" + uriFromLocation; // No I18N
                    }
                }
                // Collapses double slashes left by joining, except those right after "http:" or
                // "https:", so the scheme separator survives.
                replacingURL = replacingURL.replaceAll("(?<!(http:|https:))//", "/");
                gatewayServerLogger.log(logger, "replacing Url: " + replacingURL);
                exchange.getResponse().getHeader().setValue("Location", replacingURL);
            }
        }
        gatewayServerLogger.log(logger, "End handleResponse");
        return Outcome.CONTINUE;
    }

    /**
     * split with limit 2 cuts at the first slash only; with no slash the whole string is returned.
     */
    private static String getDomainFromTargetHost(String targetHostWithUri) {
        String[] domainAndUri = targetHostWithUri.split("/", 2);
        return domainAndUri[0];
    }
}
