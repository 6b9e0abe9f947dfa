// Stand-in for the remote gateway's session information: a holder of the session's properties (e.g. cmdList).
package com.toremote.gateway.client;

import java.util.HashMap;
import java.util.Map;

public class SessionInformation {
	private final Map<String, Object> properties = new HashMap<>();

	public Map<String, Object> getProperties() {
		return properties;
	}
}
