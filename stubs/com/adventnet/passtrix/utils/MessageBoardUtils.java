// Stand-in for the host's message board: the message shown to users (setting MESSAGE_BOARD; "<br>" separates lines).
package com.adventnet.passtrix.utils;

import com.adventnet.passtrix.PMPUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class MessageBoardUtils {
	/**
	 * "message": the current message, "" when none; "notifyAdmin", "isAlert" (settings MESSAGE_BOARD_NOTIFY_ADMIN,
	 * MESSAGE_BOARD_ALERT); "userName" who posted it and "timeStamp" when (MESSAGE_BOARD_POSTED_BY, MESSAGE_BOARD_POSTED_TIME
	 * in epoch milliseconds); "days" and "hours" since it was posted.
	 */
	public static Properties getMessageBoardDetails() {
		Properties props = new Properties();
		String message = PMPUtils.getConfiguration("MESSAGE_BOARD");
		props.put("message", message == null ? "" : message);
		props.put("notifyAdmin", PMPUtils.isSettingEnabled("MESSAGE_BOARD_NOTIFY_ADMIN"));
		props.put("isAlert", PMPUtils.isSettingEnabled("MESSAGE_BOARD_ALERT"));
		String postedBy = PMPUtils.getConfiguration("MESSAGE_BOARD_POSTED_BY");
		props.put("userName", postedBy == null ? "" : postedBy);
		String postedTime = PMPUtils.getConfiguration("MESSAGE_BOARD_POSTED_TIME");
		long posted = postedTime == null ? System.currentTimeMillis() : Long.parseLong(postedTime);
		long hours = Math.max(0, System.currentTimeMillis() - posted) / 3600000L;
		props.put("days", (int) (hours / 24));
		props.put("hours", (int) (hours % 24));
		props.put("timeStamp", postedTime == null ? "" : new SimpleDateFormat("MMM d, yyyy HH:mm").format(new Date(posted)));
		return props;
	}
}
