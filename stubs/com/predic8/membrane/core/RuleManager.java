// Stand-in for the proxy library's rule manager: the proxies a router serves.
package com.predic8.membrane.core;

import com.predic8.membrane.core.rules.ServiceProxy;

import java.util.ArrayList;
import java.util.List;

public class RuleManager {

	public enum RuleDefinitionSource {
		MANUAL
	}

	private final List<ServiceProxy> proxies = new ArrayList<>();

	public void addProxy(ServiceProxy proxy, RuleDefinitionSource source) {
		proxies.add(proxy);
	}

	public List<ServiceProxy> getProxies() {
		return proxies;
	}
}
