/*
 * Static helpers for a gateway proxy built on Membrane exchanges: filters that decide whether a
 * request may pass, and rewriters that point request headers at a target site and turn response
 * headers back toward the gateway. authenticationFilter has to run first, because it stores the
 * first-time flag, target URL, resource id, user id and target domain as exchange properties. The
 * later filters and rewriters read those properties back, and unboxing a missing flag throws. On a
 * first-time session reviseRequestCookie must also precede reviseResponseCookie, since it stores
 * the old cookie names that the response step expires. Each method that returns false has first
 * replaced the exchange response with a prebuilt gateway response.
 */
package com.calvodex.amp.proxyServer.utils;

import com.adventnet.passtrix.MSPUtil;
import com.calvodex.amp.proxyServer.AMPInterceptorUtil;
import com.calvodex.amp.proxyServer.HttpJumpServerUtil;
import com.calvodex.amp.proxyServer.HttpsTargetConnectionUtil;
import com.calvodex.amp.proxyServer.authorization.AuthorizationFilter;
import com.calvodex.amp.proxyServer.constants.GatewayResponse;
import com.calvodex.amp.proxyServer.entity.GatewaySession;
import com.calvodex.amp.proxyServer.interceptor.SingleSessionInterceptor;
import com.calvodex.amp.proxyServer.responsehandler.HtmlProcessor;
import com.calvodex.amp.proxyServer.responsehandler.ResponseProcessor;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;
import com.predic8.membrane.core.exchange.Exchange;
import com.predic8.membrane.core.http.HeaderField;
import com.predic8.membrane.core.http.HeaderName;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class InterceptorUtils {

    private static Logger logger = Logger.getLogger(InterceptorUtils.class.getName());

    private static GatewayServerLogger gatewayServerLogger = GatewayServerLogger.getInstance();

    /**
     * Keys for the per-request values that the request steps store on the exchange and the
     * response steps read back.
     */
    private static final String IS_FIRST_TIME = "isFirstTime";
    private static final String OLD_CONNECTION_COOKIES = "oldCookies";
    private static final String TARGET_URL = "targetUrl";
    private static final String TARGET_DOMAIN = "targetDomain";
    private static final String RESOURCE_ID = "resourceId";
    private static final String USER_ID = "userId";
    private static final String ACCOUNT_ID = "accountId";

    /**
     * Rejects a null session with the authentication-failed response; otherwise copies the
     * session's routing data onto the exchange for the later steps.
     */
    public static Boolean authenticationFilter(GatewaySession sessionObj, Exchange exchange) {

        if (sessionObj == null) {
            setAuthenticationFailedBadResponse(exchange);
            gatewayServerLogger.log(logger, "GatewaySession object was null so authentication filter return false.");
            return false;
        }
        // The flag is captured before updateSessionAfterFirstTime runs, so this exchange keeps the
        // value the session had when the request arrived.
        exchange.setProperty(IS_FIRST_TIME, sessionObj.getFirstTime());
        if (sessionObj.getFirstTime()) {
            SingleSessionUtils.updateSessionAfterFirstTime(sessionObj);
        }
        exchange.setProperty(TARGET_URL, sessionObj.getResourceUrl());
        exchange.setProperty(RESOURCE_ID, sessionObj.getResourceId());
        exchange.setProperty(USER_ID, sessionObj.getUserId());
        // Keeps the part of the trimmed resource URL before the first slash, e.g.
        // "host.example:8443/app/login" gives "host.example:8443"; a string with no slash is kept
        // whole.
        exchange.setProperty(TARGET_DOMAIN, HttpsTargetConnectionUtil.trimHttpConnectionUrl(sessionObj.getResourceUrl()).split("/", 2)[0]);
        gatewayServerLogger.log(logger,"End authenticationFilter method.");

        return true;
    }

    /**
     * Both ids come from properties set by authenticationFilter; AuthorizationFilter.doFilter
     * makes the decision, and a refusal installs the authorization-failed response.
     */
    public static boolean authorizationFilter(Exchange exchange) {
        Long userId = (Long)exchange.getProperty(USER_ID);
        Long resourceId = (Long)exchange.getProperty(RESOURCE_ID);
        if(!AuthorizationFilter.doFilter(userId, resourceId)) {
            setAuthorizationFailedBadResponse(exchange);
            return false;
        }
        return true;
    }

    /**
     * Only rejects when MSP mode is on; the org id is read from the ORGID request cookie and
     * passed on unchanged, even when the cookie is absent.
     */
    public static boolean MSPFilter(Exchange exchange) {
        gatewayServerLogger.log(logger, "Entering MSPFilter");
        String orgAlphaNumId = exchange.getRequest().getHeader().getFirstCookie("ORGID");
        if (MSPUtil.isMSPEnabled && !HttpJumpServerUtil.isOrgInCookieValid(orgAlphaNumId)) {
            setAuthenticationFailedBadResponse(exchange);
            gatewayServerLogger.log(logger, "MSPFilter return false");
            return false;
        }
        gatewayServerLogger.log(logger, "End MSPFilter return true");
        return true;
    }

    /**
     * Same MSP gate as MSPFilter, but checks the org id held in the gateway session instead of a
     * request cookie.
     */
    public static boolean MSPCurrentOrgFilter(GatewaySession gatewaySession, Exchange exchange) {
        gatewayServerLogger.log(logger, "Entering MSPFilter");
        if (MSPUtil.isMSPEnabled && !HttpJumpServerUtil.isCurrentOrgCookieValid(gatewaySession.getOrgId())) {
            setAuthenticationFailedBadResponse(exchange);
            gatewayServerLogger.log(logger, "MSPFilter return false");
            return false;
        }
        gatewayServerLogger.log(logger, "End MSPFilter return true");
        return true;
    }

    public static boolean rateLimitFilter(Exchange exchange) {
        // The real client IP is substituted first, so the rate limit is counted against that
        // address rather than the socket peer.
        setRealIpInExchange(exchange);
        String addr = exchange.getRemoteAddrIp();
        if (SingleSessionInterceptor.rateLimitStrategy.isRequestLimitReached(addr)) {
            setRateLimitBadResponse(exchange);
            gatewayServerLogger.log(logger, "Request Exceed the rate limit so rate limit filter return false.");
            return false;
        }
        return true;
    }

    /**
     * On the first request of a session the browser's cookies are withheld from the target, and
     * their names are remembered for reviseResponseCookie; later requests only lose the product's
     * own cookies.
     */
    public static void reviseRequestCookie(Exchange exchange) {
        gatewayServerLogger.log(logger, "Entering reviseRequestCookie method");

        String allCookiesFromRequest = exchange.getRequest().getHeader().getFirstValue("Cookie");
        if ((Boolean) exchange.getProperty(IS_FIRST_TIME)) {
            HashSet<String> oldCookies = SingleSessionUtils.getOldConnectionCookies(allCookiesFromRequest);
            exchange.setProperty(OLD_CONNECTION_COOKIES, oldCookies);
            // An empty Cookie header means the target sees no cookies on the session's first
            // request.
            allCookiesFromRequest = "";
        }
        else {
            allCookiesFromRequest = SingleSessionUtils.removeProductCookies(allCookiesFromRequest);
        }
        exchange.getRequest().getHeader().setValue("Cookie", allCookiesFromRequest);
        gatewayServerLogger.log(logger, "End reviseRequestCookie method");
    }

    public static void reviseRequestReferer(Exchange exchange) {
        gatewayServerLogger.log(logger, "Entering reviseRequestReferer method");
        String refererFromRequest = exchange.getRequest().getHeader().getFirstValue("Referer");
        if (refererFromRequest != null) {
            gatewayServerLogger.log(logger, "Referrer from request : " + refererFromRequest);
            refererFromRequest = refererFromRequest.replaceFirst(exchange.getOriginalHostHeaderHost() + ":" + exchange.getHandler().getLocalPort(), (String) exchange.getProperty(TARGET_DOMAIN));
            exchange.getRequest().getHeader().setValue("Referer", refererFromRequest);
        }
        gatewayServerLogger.log(logger, "Referer setted as - " + refererFromRequest);
        gatewayServerLogger.log(logger, "End reviseRequestReferer method");
    }

    public static void reviseRequestUri(Exchange exchange) {
        gatewayServerLogger.log(logger, "Entering reviseRequestUri method");

        String requestUri = exchange.getRequest().getUri(); //uri from request
        String destination = "https://" + exchange.getProperty(TARGET_DOMAIN) + requestUri;

        gatewayServerLogger.log(logger, "Destination setted in request : " + destination);
        exchange.getRequest().setUri(requestUri);
        exchange.setOriginalRequestUri(requestUri);
        exchange.getDestinations().set(0, destination);

        //Changing Header Values
        exchange.getRequest().getHeader().setValue("Origin", "https://" + exchange.getProperty(TARGET_DOMAIN));
        exchange.getRequest().getHeader().setValue("Host", (String)exchange.getProperty(TARGET_DOMAIN));

        gatewayServerLogger.log(logger, "End reviseRequestUri method");
    }

    /**
     * Replaces whatever response the exchange has with the generic request-handling error
     * response.
     */
    public static void handleRequestException(Exchange exchange) {
        setExceptionInRequestHandlingResponse(exchange);
    }

    /**
     * Replaces the response with the generic response-handling error response.
     */
    public static void handleResponseException(Exchange exchange) {
        setExceptionInResponseHandlingResponse(exchange);
    }

    /**
     * Vets and rewrites every Set-Cookie from the target. It returns false as soon as the target
     * sets a product cookie, and on a first-time session it expires the browser cookies that the
     * target did not set again.
     */
    public static boolean reviseResponseCookie(Exchange exchange) {
        gatewayServerLogger.log(logger, "Entering reviseResponseCookie method");
        List<HeaderField> setCookieHeaders = exchange.getResponse().getHeader().getValues(new HeaderName("Set-Cookie"));
        HashSet<String> nonProductCookiesInRequest = new HashSet<>();
        // This is the same set object stored by reviseRequestCookie, so removals below change the
        // stored property as well.
        if ((Boolean) exchange.getProperty(IS_FIRST_TIME)) {
            nonProductCookiesInRequest = (HashSet<String>) exchange.getProperty(OLD_CONNECTION_COOKIES);
        }
        for (HeaderField setCookie : setCookieHeaders) {
            String cookieValue = setCookie.getValue();
            if (cookieValue != null) {
                String[] parsedCookieValue = cookieValue.split(";");
                for (int i = 0; i < parsedCookieValue.length; i++) {
                    String attributeValue = parsedCookieValue[i];
                    String cookieName = attributeValue.split("=")[0].trim();
                    // Only the first segment of a Set-Cookie is the cookie's name=value, so the
                    // name checks apply only when i is 0; "_zcsr_tmp" is exempt from the
                    // product-cookie rejection.
                    if (i == 0 && !"_zcsr_tmp".equals(cookieName) && AMPInterceptorUtil.getProductCookies().contains(cookieName)) {
                        logger.log(Level.SEVERE, "##INGS- Product Cookie used by Target Website - " + attributeValue.split("=")[0].trim());
                        setProductCookieBadResponse(exchange, cookieName);
                        return false;
                    }
                    if (i == 0 && nonProductCookiesInRequest.contains(cookieName)) {
                        nonProductCookiesInRequest.remove(cookieName);
                    }
                    // Drops the Domain attribute so the browser keeps the cookie host-only for the
                    // gateway host. Example: "a=1; Domain=t.example; Path=/" loses "
                    // Domain=t.example" and becomes "a=1;; Path=/".
                    if (attributeValue != null && attributeValue.trim().toLowerCase().startsWith("domain=")) {
                        setCookie.setValue(cookieValue.replace(attributeValue, "")); //update same HeaderField
                    }
                }
            }
        }
        // Each old cookie name the target did not set again is cleared in the browser by an empty
        // value with an expiry at the epoch.
        for (String cookieName : nonProductCookiesInRequest) {
            exchange.getResponse().getHeader().add(new HeaderField("Set-Cookie" ,cookieName + "=\"\";expires=Thu, 01 Jan 1970 00:00:00 GMT;"));
        }
        exchange.getResponse().getHeader().addCookieSession("PMP_Auto_Logout_Cookie", "0; path=/");
        gatewayServerLogger.log(logger, "End reviseResponseCookie method");

        return true;
    }

    /**
     * When no real IP can be derived from the request, the socket address already on the exchange
     * is kept.
     */
    private static void setRealIpInExchange(Exchange exchange) {
        String realIpAddress = HttpJumpServerUtil.getRealIPAddress(exchange.getRequest());
        if (realIpAddress != null) {
            exchange.setRemoteAddrIp(realIpAddress);
        }
    }

    private static void setRateLimitBadResponse(Exchange exchange) {
        exchange.setResponse(GatewayResponseBuilder.getResponse(GatewayResponse.RATE_LIMIT));
    }

    private static void setExceptionInRequestHandlingResponse(Exchange exchange) {
        exchange.setResponse(GatewayResponseBuilder.getResponse(GatewayResponse.EXCEPTION_HANDLING_REQUEST));
    }

    private static void setExceptionInResponseHandlingResponse(Exchange exchange) {
        exchange.setResponse(GatewayResponseBuilder.getResponse(GatewayResponse.EXCEPTION_HANDLING_RESPONSE));
    }

    private static void setAuthenticationFailedBadResponse(Exchange exchange) {
        exchange.setResponse(GatewayResponseBuilder.getResponse(GatewayResponse.AUTHENTICATION_FAILED));
    }

    private static void setAuthorizationFailedBadResponse(Exchange exchange) {
        exchange.setResponse(GatewayResponseBuilder.getResponse(GatewayResponse.AUTHORIZATION_FAILED));
    }

    /**
     * Attaches the redirect target to the permanent-redirect message before building the response.
     */
    private static void set301Response(Exchange exchange, String redirectLocation) {
        GatewayResponse type = GatewayResponse.PERMANENT_REDIRECT;
        type.setExtraStringForMessage(redirectLocation);
        exchange.setResponse(GatewayResponseBuilder.getResponse(type));
    }

    /**
     * Attaches the offending cookie name to the product-cookie message before building the
     * response.
     */
    private static void setProductCookieBadResponse(Exchange exchange, String cookieName) {
        GatewayResponse type = GatewayResponse.PRODUCT_COOKIE;
        type.setExtraStringForMessage(cookieName);
        exchange.setResponse(GatewayResponseBuilder.getResponse(type));
    }

    /**
     * Only absolute locations starting with "http" are handled; relative ones pass through
     * untouched.
     */
    public static boolean reviseResponseLocation(Exchange exchange) {
        gatewayServerLogger.log(logger, "Entering reviseResponseLocation method");
        String redirectLocation = exchange.getResponse().getHeader().getFirstValue("Location");
        gatewayServerLogger.log(logger, "Status code : " + exchange.getResponse().getStatusCode());
        if (redirectLocation != null && redirectLocation.startsWith("http")) {
            gatewayServerLogger.log(logger, "Redirect Location: " + redirectLocation);
            String[] parts = redirectLocation.split("/", 4);
            String protocolFromLocation = "";
            String hostAndPortFromLocation = "";
            if (parts.length > 2) {
                hostAndPortFromLocation = parts[2]; // redirect domain including port number
                protocolFromLocation = parts[0];
            }
            String redirectDomain = protocolFromLocation + "//" + hostAndPortFromLocation;
            // A 301 to a domain that the target URL does not contain (compared case-insensitively)
            // is not passed on; the gateway answers with its own redirect response instead.
            if (exchange.getResponse().getStatusCode() == 301 && !((String) exchange.getProperty(TARGET_URL)).toLowerCase().contains(redirectDomain.toLowerCase())) {
                set301Response(exchange, redirectLocation);
                return false;
            }
            if (((String) exchange.getProperty(TARGET_URL)).contains(hostAndPortFromLocation)) {
                redirectLocation = redirectLocation.replaceFirst(hostAndPortFromLocation, exchange.getOriginalHostHeader());
                redirectLocation = "http".equals(protocolFromLocation) ? redirectLocation.replaceFirst("http", "https") : redirectLocation;
                redirectLocation = redirectLocation.replaceAll("(?<!(https:))//", "/"); //collapse double slashes except after https:
                exchange.getResponse().getHeader().setValue("Location", redirectLocation);
            }
            gatewayServerLogger.log(logger, "Redirect Location after process: " + redirectLocation);
            gatewayServerLogger.log(logger, "End reviseResponseLocation method TargetUrl- " + exchange.getProperty(TARGET_URL));
        }
        return true;
    }

    /**
     * Body domain rewriting runs only when the response processor is initialized, the response is
     * HTML and the resource id is registered with it.
     */
    public static void reviseResponseBody(Exchange exchange) {
        gatewayServerLogger.log(logger, "Entering reviseResponseBody method");
        Long resourceId = (Long) exchange.getProperty(RESOURCE_ID);
        if (ResponseProcessor.isInitialized() && exchange.getResponse().isHTML() && ResponseProcessor.hasResource(resourceId)) {
            HtmlProcessor.replaceDomain(exchange, (String) exchange.getProperty(TARGET_DOMAIN));
            gatewayServerLogger.log(logger, "Revised ResponseBody and method end");
        }
    }

    /**
     * The SSO cookie name comes from a system property, with "JSESSIONIDSSO" as the default;
     * authenticationFilter handles a null session from this lookup.
     */
    public static GatewaySession getGatewaySessionDetails(Exchange exchange) {
        gatewayServerLogger.log(logger, "Entering authenticationFilter method");
        String authenticationCookie = exchange.getRequest().getHeader().getFirstCookie(PasstrixliteUtil.getSystemProperty("org.apache.catalina.authenticator.Constants.SSO_SESSION_COOKIE_NAME", "JSESSIONIDSSO"));
        gatewayServerLogger.logSecret(logger, "jsessionidssok cookie", authenticationCookie);
        return SingleSessionUtils.getSessionFromCookie(authenticationCookie);
    }

    public static void setSSLCertificateInvalidResponse(Exchange exchange) {
        exchange.setResponse(GatewayResponseBuilder.getResponse(GatewayResponse.INVALID_SSL_CERTIFICATE));
    }

    public static void setTrustStoreExceptionResponse(Exchange exchange) {
        exchange.setResponse(GatewayResponseBuilder.getResponse(GatewayResponse.UNABLE_TO_LOAD_TRUSTSTORE));
    }

    /**
     * Initialising the factory with a null KeyStore makes it use the JVM's default trust store.
     * Checked security exceptions are rethrown unchecked.
     */
    public static TrustManager[] getTrustManager() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            return trustManagerFactory.getTrustManagers();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

}
