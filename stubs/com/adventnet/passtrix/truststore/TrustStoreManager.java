// Stand-in for the host's trust store cache: loads a feature's JKS trust store into a TLS context and keeps it per feature.
package com.adventnet.passtrix.truststore;

import com.adventnet.passtrix.truststore.entity.FeatureTrustStore;
import com.adventnet.passtrix.truststore.entity.FeatureTrustStoreData;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class TrustStoreManager {
	private static final TrustStoreManager INSTANCE = new TrustStoreManager();
	private final Map<String, FeatureTrustStore> cache = new ConcurrentHashMap<>();

	public static TrustStoreManager getInstance() {
		return INSTANCE;
	}

	public boolean isFeatureTrustStoreCached(FeatureTrustStoreData data) {
		return cache.containsKey(data.getFeatureName());
	}

	/** The cached trust store of the feature, loaded first when not cached. */
	public FeatureTrustStore getFeatureTrustStoreFromCache(FeatureTrustStoreData data) throws Exception {
		FeatureTrustStore store = cache.get(data.getFeatureName());
		return store != null ? store : buildTrustStoreAndCache(data, false);
	}

	/** Loads the JKS at the data's path with its password into a TLS context and caches it (replacing a cached one when force). */
	public synchronized FeatureTrustStore buildTrustStoreAndCache(FeatureTrustStoreData data, boolean force) throws Exception {
		FeatureTrustStore store = cache.get(data.getFeatureName());
		if (store != null && !force) {
			return store;
		}
		KeyStore keyStore = KeyStore.getInstance("JKS");
		char[] password = data.getKeyStorePassword() == null ? null : data.getKeyStorePassword().toCharArray();
		try (InputStream in = new FileInputStream(data.getKeyStorePath())) {
			keyStore.load(in, password);
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, tmf.getTrustManagers(), null);
		store = new FeatureTrustStore(context);
		cache.put(data.getFeatureName(), store);
		return store;
	}
}
