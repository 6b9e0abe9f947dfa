// Stand-in for the proxy library's fixed TLS context: the SSLContext the HTTP client opens https targets with.
package com.predic8.membrane.core.transport.ssl;

import com.predic8.membrane.core.config.security.SSLParser;

import javax.net.ssl.SSLContext;

public class StaticSSLContext {

	private final SSLContext sslContext;

	/**
	 * The sslParser argument is ignored here, while Membrane's StaticSSLContext builds its
	 * SSLContext from that configuration.
	 */
	public StaticSSLContext(SSLParser sslParser, SSLContext sslContext) {
		this.sslContext = sslContext;
	}

	public SSLContext getSslContext() {
		return sslContext;
	}
}
