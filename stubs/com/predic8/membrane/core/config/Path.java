// Stand-in for the proxy library's path rule: a regular expression or a prefix the request URI must match.
package com.predic8.membrane.core.config;

import java.util.regex.Pattern;

public class Path {

	private final boolean regExp;
	private final String value;

	public Path(boolean regExp, String value) {
		this.regExp = regExp;
		this.value = value;
	}

	public boolean matches(String uri) {
		return regExp ? Pattern.compile(value).matcher(uri).matches() : uri.startsWith(value);
	}
}
