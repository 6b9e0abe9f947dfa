// Stand-in for the host's trust store settings of a feature: which JKS file and password a feature's TLS client trusts.
package com.adventnet.passtrix.truststore.entity;

public class FeatureTrustStoreData {
	/** The HTTPS gateway's trust store settings (one shared instance). */
	public static final FeatureTrustStoreData HTTPS_GATEWAY_FEATURE = new FeatureTrustStoreData("HTTPS_GATEWAY");

	private final String featureName;
	private volatile String keyStorePath;
	private volatile String keyStorePassword;

	private FeatureTrustStoreData(String featureName) {
		this.featureName = featureName;
	}

	public String getFeatureName() {
		return featureName;
	}

	public String getKeyStorePath() {
		return keyStorePath;
	}

	public void setKeyStorePath(String keyStorePath) {
		this.keyStorePath = keyStorePath;
	}

	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}
}
