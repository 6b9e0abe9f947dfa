// Stand-in for the host's security helper: the CSRF cookie's value (cookie named by setting csrf.cookie.name).
package com.adventnet.iam.security;

import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class SecurityUtil {
	public static String getCSRFCookie(HttpServletRequest request) {
		String name = PasstrixliteUtil.getSystemProperty("csrf.cookie.name", "pmpcc");
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals(name)) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}
}
