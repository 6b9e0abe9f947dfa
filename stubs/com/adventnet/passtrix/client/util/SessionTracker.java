// Stand-in for the host's remote session tracker: a unique key per launched remote connection.
package com.adventnet.passtrix.client.util;

import java.util.UUID;

public class SessionTracker {
	public static String generateUniqueRDPConnectKey() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
