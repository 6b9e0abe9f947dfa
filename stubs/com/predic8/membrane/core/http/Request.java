// Stand-in for the proxy library's HTTP request: method, request URI, version, header and body.
package com.predic8.membrane.core.http;

public class Request extends Message {

	private String method;
	private String uri;
	private String version = "HTTP/1.1";

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
