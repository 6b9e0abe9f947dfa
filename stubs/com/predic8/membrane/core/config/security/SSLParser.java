// Stand-in for the proxy library's TLS setting of a listener: the key store it serves its certificate from.
package com.predic8.membrane.core.config.security;

public class SSLParser {

	private KeyStore keyStore;

	public KeyStore getKeyStore() {
		return keyStore;
	}

	public void setKeyStore(KeyStore keyStore) {
		this.keyStore = keyStore;
	}
}
