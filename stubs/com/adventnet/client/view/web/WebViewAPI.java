// Stand-in for the host's web view helper: tells XMLHttpRequest calls from page loads.
package com.adventnet.client.view.web;

import javax.servlet.http.HttpServletRequest;

public class WebViewAPI {
	public static boolean isAjaxRequest(HttpServletRequest request) {
		return request != null && "XMLHttpRequest".equalsIgnoreCase(request.getHeader("X-Requested-With"));
	}
}
