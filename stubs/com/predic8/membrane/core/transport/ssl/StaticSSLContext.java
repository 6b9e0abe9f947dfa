// Stand-in for the proxy library's fixed TLS context: the SSLContext the HTTP client opens https targets with.
package com.predic8.membrane.core.transport.ssl;

import com.predic8.membrane.core.config.security.SSLParser;

import javax.net.ssl.SSLContext;

public class StaticSSLContext {

	private final SSLParser sslParser;
	private final SSLContext sslContext;

	public StaticSSLContext(SSLParser sslParser, SSLContext sslContext) {
		this.sslParser = sslParser;
		this.sslContext = sslContext;
	}

	public SSLParser getSslParser() {
		return sslParser;
	}

	public SSLContext getSslContext() {
		return sslContext;
	}
}
