/*
 * Rewrites cookies and HTML referrer settings so that a target web application reached through the
 * proxy keeps working under the proxy's host and a per-connection path prefix. The request side
 * strips proxy-owned cookies from the Cookie header before it goes to the target. The response
 * side rewrites Set-Cookie path and domain attributes and Referrer-Policy meta tags.
 * responseCookie depends on the exchange properties "target", "gatewayConnectionId" and
 * "resourceId", which the calling interceptor sets while handling the request.
 */
package com.calvodex.amp.proxyServer;

import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;
import com.predic8.membrane.core.exchange.Exchange;
import com.predic8.membrane.core.http.HeaderField;
import com.predic8.membrane.core.http.HeaderName;
import com.predic8.membrane.core.http.Message;
import com.predic8.membrane.core.http.Response;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.htmlparser.Parser;
import org.htmlparser.Tag;
import org.htmlparser.filters.TagNameFilter;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;
import org.htmlparser.util.SimpleNodeIterator;

public class AMPInterceptorUtil {

	private static Logger logger = Logger.getLogger(AMPInterceptorUtil.class.getName());	

	/**
	 * Names of cookies that belong to the proxy rather than to the target; two of them come from
	 * system properties, with the session cookie names as defaults.
	 */
	private static ArrayList<String> productCookies = new ArrayList<String>();

	static {
		productCookies.add("_zcsr_tmp");
		productCookies.add("pmpcc");
		productCookies.add(PasstrixliteUtil.getSystemProperty("org.apache.catalina.SESSION_COOKIE_NAME", "JSESSIONID"));

		productCookies.add("PMP_Auto_Logout_Cookie");
		productCookies.add(PasstrixliteUtil.getSystemProperty("org.apache.catalina.authenticator.Constants.SSO_SESSION_COOKIE_NAME", "JSESSIONIDSSO"));
	}

	/**
	 * Returns the shared static list itself, so anything a caller adds or removes changes what
	 * getRequestCookie filters from then on.
	 */
	public static ArrayList<String> getProductCookies() {
		return productCookies;
	}
	
	/**
	 * Builds a Cookie header that keeps every named cookie except the last occurrence of each
	 * product cookie, and drops pieces without "=". For example, "a=1; JSESSIONID=x; JSESSIONID=y"
	 * gives "  JSESSIONID=x;a=1": pieces come out in reverse order and keep their own leading
	 * spaces.
	 */
	public static String getRequestCookie(Exchange exchange) {
		StringBuilder requestCookie = new StringBuilder();
		String cookieString = exchange.getRequest().getHeader().getFirstValue("Cookie");
		String[] cookies = cookieString != null ? cookieString.split(";") : new String[0];
		char separator = ' ';
		HashSet<String> productCookiesInRequest = new HashSet<String>();
		// Walking backwards makes the first product cookie seen the last one in the header, and
		// that is the one removed; earlier duplicates are kept.
		for (int i = cookies.length - 1; i >= 0; i--) {
			String cookie = cookies[i];
			// A piece with no "=" gets a null name and falls into the else branch, so it is
			// dropped.
			String cookieName = cookie.contains("=") ? cookie.split("=")[0].trim() : null;
			/* keep named cookies unless it is the last occurrence of a product cookie */
			if (cookieName != null && (!productCookies.contains(cookieName) || productCookiesInRequest.contains(cookieName))) {
				requestCookie.append(separator);
				requestCookie.append(cookie);
				separator = ';';
			} else {
				productCookiesInRequest.add(cookieName);
			}
		}
		return requestCookie.toString();
	}

	/**
	 * Rewrites each Set-Cookie header in place so the browser scopes the cookie to this
	 * connection's path prefix on the proxy host, then always adds the auto-logout cookie.
	 */
	public static void responseCookie(Exchange exchange) {
		String proxyHostName = exchange.getOriginalHostHeaderHost();
		String targetHost = (String) exchange.getProperty("target");
		String gatewayConnectionId = (String) exchange.getProperty("gatewayConnectionId");
		String cookiePrefix = "GS_" + gatewayConnectionId + "_";
		// With gatewayConnectionId "7" the prefix is "/GS_7_"; without one it is "/RID_" plus the
		// resourceId property and "_", such as "/RID_5_".
		String context = gatewayConnectionId != null ? "/" + cookiePrefix : "/RID_" + exchange.getProperty("resourceId") + "_";
		List<HeaderField> setCookieHeaders = exchange.getResponse().getHeader().getValues(new HeaderName("Set-Cookie"));
		for (HeaderField setCookie : setCookieHeaders) {
			String cookieValue = setCookie.getValue();
			if (cookieValue != null) {

				// A cookie with neither attribute just gets the prefix as its path, such as
				// "sid=1" becoming "sid=1; path=/GS_7_".
				if (!cookieValue.toLowerCase().contains("path=") && !cookieValue.toLowerCase().contains("domain=")) {
					cookieValue = cookieValue + "; path=" + context;
					setCookie.setValue(cookieValue);
					continue;
				}

				String[] parsedCookieValue = cookieValue.split(";");
				for (String subCookieValue : parsedCookieValue) {

					if (subCookieValue != null && subCookieValue.toLowerCase().contains("path=")) {

						String[] pathKeyValue = subCookieValue.split("=");
						String path = pathKeyValue.length > 1 ? pathKeyValue[1] : "";

						// The prefix is put in front of the existing path, so " path=/app" becomes
						// " path=/GS_7_/app"; a path that already contains the prefix is left as
						// is.
						if (!path.contains(context)) {
							cookieValue = cookieValue.replace(subCookieValue, " path=" + context + path);
							setCookie.setValue(cookieValue);
						}
					} else if (subCookieValue != null && subCookieValue.toLowerCase().contains("domain=")) {

						String[] keyAndValue = subCookieValue.split("=");
						String domainFromResponse = keyAndValue != null && keyAndValue.length > 1 ? keyAndValue[1] : "";
						// A leading dot is stripped, and the domain is swapped for the proxy host
						// when it and the target host contain one another in either direction,
						// ignoring case.
						domainFromResponse = domainFromResponse.startsWith(".") ? domainFromResponse.substring(1) : domainFromResponse;
						if (targetHost.toLowerCase().contains(domainFromResponse.toLowerCase()) || domainFromResponse.toLowerCase().contains(targetHost.toLowerCase())) {
							cookieValue = cookieValue.replace(subCookieValue, " domain=" + proxyHostName);
							setCookie.setValue(cookieValue);
						}
					}
				}
			}
		}
		exchange.getResponse().getHeader().addCookieSession("PMP_Auto_Logout_Cookie", "0; path=/");
	}

	/**
	 * Loosens a referrer meta tag whose content is "origin" or "no-referrer" to
	 * "origin-when-cross-origin". It returns false only when something other than a parser error
	 * is thrown, and true in every other case, including when the body is left unchanged.
	 */
	public static boolean updateRefererPolicy(Exchange exchange) {
		Message response = exchange.getResponse();
		try {
			String responseString = response.getBodyAsStringDecoded();
			// Bodies with no "<" cannot hold tags, so parsing is skipped.
			if (responseString.contains("<")) {
				Parser parser = new Parser(responseString);
				NodeList nodeList = parser.parse(new TagNameFilter("META"));

				SimpleNodeIterator metaTags = nodeList.elements();
				while (metaTags.hasMoreNodes()) {
					Tag metaTag = (Tag) metaTags.nextNode();
					String nodeName = metaTag.getAttribute("NAME");
					if (nodeName != null && nodeName.equalsIgnoreCase("referrer")) {
						String actualReferer = metaTag.getAttribute("CONTENT");
						if (("origin".equals(actualReferer)) || ("no-referrer".equals(actualReferer))) {
							// The replacement is textual over the whole body, so every quoted
							// occurrence of the value changes, not only the one in the meta tag.
							responseString = ("origin".equals(actualReferer)) ? responseString.replace("\"origin\"", "\"origin-when-cross-origin\"") : responseString.replace("\"no-referrer\"", "\"origin-when-cross-origin\"");
							response.setBodyContent(responseString.getBytes(response.getCharset()));
							// The new body is stored decoded, so any Content-Encoding header would
							// no longer describe it.
							response.getHeader().removeFields("Content-Encoding");
							return true;
						}
					}
				}
			}
		} catch (ParserException e) {
			logger.log(Level.SEVERE, "AMPInterceptorUtil :: updateRefererPolicy : Failed to update referrer policy in html");
			logger.log(Level.SEVERE, "Exception while parsing html for uri - " + exchange.getOriginalRequestUri());
			logger.log(Level.SEVERE, e.getMessage(), e);
			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while parsing html for uri - " + exchange.getOriginalRequestUri());
			logger.log(Level.SEVERE, e.getMessage(), e);
			return false;
		}
		return true;
	}
	
	/**
	 * Checks that the resource maps to a target and that the user may access it.
	 * Sets a bad request response on the exchange otherwise.
	 * @param exchange
	 * @param resourceId
	 * @param userId
	 * @return true if the resource is accessible
	 * @throws Exception
	 */
	public static boolean isResourceAccessible(Exchange exchange, Long resourceId, Long userId) throws Exception {
		Long targetId = HttpsTargetConnectionUtil.getTargetIdFromResourceId(resourceId);
		if (targetId == null) {
			logger.log(Level.SEVERE, "[HttpsTargetInterceptor]: Invalid resourceId - " + resourceId);
			exchange.setResponse(Response.badRequest("Bad Request: Context invalid").build());
			return false;
		}
		// Resolution runs from the resource to the target, then to its password entry, and the
		// access check uses that password id together with the resource and user.
		Long passwordId = HttpsTargetConnectionUtil.getPasswordIdFromTargetId(targetId);
		boolean isTargetAccessible = HttpsTargetConnectionUtil.isConnectionAccessible(passwordId, resourceId, userId);
		if (!isTargetAccessible) {
			logger.log(Level.SEVERE, "[HttpsTargetInterceptor]: Invalid resourceId - " + resourceId);
			exchange.setResponse(Response.badRequest("Bad Request: Access Control is enabled, request admin for access").build());
			return false;
		}
		return true;
	}
}
