// Stand-in for the host's request filter: keeps the request's single sign-on cookie value on the thread while it runs.
package com.adventnet.passtrix.client;

import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class PassTrixFilter implements Filter {
	/** The SSO cookie value (the cookie the module reads: property org.apache.catalina.authenticator.Constants.SSO_SESSION_COOKIE_NAME, default JSESSIONIDSSO) of the request on this thread. */
	public static final ThreadLocal<String> sessionIDSSOFromCookie = new ThreadLocal<>();

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		String previous = sessionIDSSOFromCookie.get();
		sessionIDSSOFromCookie.set(request instanceof HttpServletRequest ? getSSOCookie((HttpServletRequest) request) : null);
		try {
			chain.doFilter(request, response);
		} finally {
			sessionIDSSOFromCookie.set(previous);
		}
	}

	private static String getSSOCookie(HttpServletRequest request) {
		String name = PasstrixliteUtil.getSystemProperty("org.apache.catalina.authenticator.Constants.SSO_SESSION_COOKIE_NAME", "JSESSIONIDSSO");
		if (request.getCookies() != null) {
			for (Cookie cookie : request.getCookies()) {
				if (name.equals(cookie.getName())) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}
}
