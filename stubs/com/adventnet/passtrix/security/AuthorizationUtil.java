// Stand-in for the host's request-parameter guard: the values of a multi-valued parameter, blank ones dropped.
package com.adventnet.passtrix.security;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class AuthorizationUtil {
	/** The parameter's non-blank values, trimmed; null when the parameter is absent. */
	public static String[] getParameterValues(HttpServletRequest request, String name) {
		String[] raw = request.getParameterValues(name);
		if (raw == null) {
			return null;
		}
		List<String> values = new ArrayList<>();
		for (String value : raw) {
			if (value != null && !value.trim().isEmpty()) {
				values.add(value.trim());
			}
		}
		return values.toArray(new String[0]);
	}
}
