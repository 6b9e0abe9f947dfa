// Stand-in for the proxy library's keystore setting: where the key store is and how to open it.
package com.predic8.membrane.core.config.security;

public class KeyStore {

	private String location;
	private String keyPassword;
	private String type;

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getKeyPassword() {
		return keyPassword;
	}

	public void setKeyPassword(String keyPassword) {
		this.keyPassword = keyPassword;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
