// Stand-in for the proxy library's header name: a field name compared without regard to case.
package com.predic8.membrane.core.http;

import java.util.Locale;

public class HeaderName {

	private final String name;

	public HeaderName(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof HeaderName && name.equalsIgnoreCase(((HeaderName) other).name);
	}

	@Override
	public int hashCode() {
		return name.toLowerCase(Locale.ROOT).hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
