// Stand-in for the proxy library's service proxy: a listener port, the requests it takes, its TLS setting and interceptors.
package com.predic8.membrane.core.rules;

import com.predic8.membrane.core.config.Path;
import com.predic8.membrane.core.config.security.SSLParser;
import com.predic8.membrane.core.interceptor.Interceptor;

import java.util.ArrayList;
import java.util.List;

public class ServiceProxy extends AbstractServiceProxy {

	private int port = 80;
	private String method = "*";
	private Path path;
	private SSLParser sslInboundParser;
	private final List<Interceptor> interceptors = new ArrayList<>();

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/** "*" takes every method. */
	public void setMethod(String method) {
		this.method = method;
	}

	public void setPath(Path path) {
		this.path = path;
	}

	public SSLParser getSslInboundParser() {
		return sslInboundParser;
	}

	public void setSslInboundParser(SSLParser sslInboundParser) {
		this.sslInboundParser = sslInboundParser;
	}

	public List<Interceptor> getInterceptors() {
		return interceptors;
	}

	/** Whether this proxy takes a request with that method and URI. */
	public boolean matches(String requestMethod, String uri) {
		return ("*".equals(method) || method.equalsIgnoreCase(requestMethod)) && (path == null || path.matches(uri));
	}
}
