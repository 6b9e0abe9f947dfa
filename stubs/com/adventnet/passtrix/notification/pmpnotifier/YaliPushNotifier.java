// Stand-in for the host's push notifier: logs a push to an endpoint for every user but the excluded ones.
package com.adventnet.passtrix.notification.pmpnotifier;

import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

public class YaliPushNotifier {
	private static final Logger LOGGER = Logger.getLogger(YaliPushNotifier.class.getName());

	public static void notifyEndPointWithExcludeUser(String endPoint, List<Long> excludedUserIds, JSONObject message) {
		LOGGER.info("push endpoint=" + endPoint + " excludedUsers=" + excludedUserIds + " " + message);
	}
}
