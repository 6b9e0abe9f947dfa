// Stand-in for the host's theme lookup: the theme folder under the context path, theme named by setting theme.name.
package com.adventnet.client.themes.web;

import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import javax.servlet.http.HttpServletRequest;

public class ThemesAPI {
	public static String getThemeDirForRequest(HttpServletRequest request) {
		return getThemeDirForRequest(request.getContextPath());
	}

	public static String getThemeDirForRequest(String contextPath) {
		return (contextPath == null ? "" : contextPath) + "/themes/" + PasstrixliteUtil.getSystemProperty("theme.name", "passtrix");
	}
}
