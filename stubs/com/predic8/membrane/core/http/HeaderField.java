// Stand-in for the proxy library's header field: one name and value, changeable in place.
package com.predic8.membrane.core.http;

public class HeaderField {

	private final HeaderName headerName;
	private String value;

	public HeaderField(String name, String value) {
		this.headerName = new HeaderName(name);
		this.value = value;
	}

	public HeaderName getHeaderName() {
		return headerName;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
