// Stand-in for the push service's message: builds the payload for one recipient.
package com.zoho.yali.pushnotification.message;

import org.json.JSONObject;

@FunctionalInterface
public interface Message {
	JSONObject getMessage(JSONObject recipient);
}
