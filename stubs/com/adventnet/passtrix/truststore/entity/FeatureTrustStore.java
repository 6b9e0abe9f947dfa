// Stand-in for the host's loaded trust store of a feature: a TLS client context trusting the store's certificates.
package com.adventnet.passtrix.truststore.entity;

import javax.net.ssl.SSLContext;

public class FeatureTrustStore {
	private final SSLContext sslContext;

	public FeatureTrustStore(SSLContext sslContext) {
		this.sslContext = sslContext;
	}

	public SSLContext getSslContext() {
		return sslContext;
	}
}
