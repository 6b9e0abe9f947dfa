// Stand-in for the push service: logs each push (endpoint, recipient, payload) and keeps nothing.
package com.zoho.yali.pushnotification;

import com.zoho.yali.pushnotification.message.Message;

import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PushNotifier {
	private static final Logger LOGGER = Logger.getLogger(PushNotifier.class.getName());

	public static void notifyEndpoint(String endPoint, Message message, boolean flag) {
		push(new JSONObject().put("endpoint", endPoint), message);
	}

	public static void notifyRole(String endPoint, List<String> roles, Message message, boolean flag) {
		for (String role : roles) {
			push(new JSONObject().put("endpoint", endPoint).put("role", role), message);
		}
	}

	public static void notifyUser(String endPoint, List<Long> userIds, Message message, boolean flag) {
		for (Long userId : userIds) {
			push(new JSONObject().put("endpoint", endPoint).put("userId", userId), message);
		}
	}

	private static void push(JSONObject recipient, Message message) {
		LOGGER.info("push " + recipient + " " + message.getMessage(recipient));
	}
}
