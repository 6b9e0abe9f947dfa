// Stand-in for the host's message board: the message shown to users (setting MESSAGE_BOARD; "<br>" separates lines).
package com.adventnet.passtrix.utils;

import com.adventnet.passtrix.PMPUtils;

import java.util.Properties;

public class MessageBoardUtils {
	/** "message": the current message, "" when none. */
	public static Properties getMessageBoardDetails() {
		Properties props = new Properties();
		String message = PMPUtils.getConfiguration("MESSAGE_BOARD");
		props.put("message", message == null ? "" : message);
		return props;
	}
}
