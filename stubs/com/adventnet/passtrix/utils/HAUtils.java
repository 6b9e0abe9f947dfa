// Stand-in for the host's high-availability helper: how often (minutes) a failover is notified (setting HA_NOTIFY_DURATION, default 10).
package com.adventnet.passtrix.utils;

import com.adventnet.passtrix.PMPUtils;

public class HAUtils {
	public static long getNotifyDuration() {
		String value = PMPUtils.getConfiguration("HA_NOTIFY_DURATION");
		return value != null && value.trim().matches("\\d+") ? Long.parseLong(value.trim()) : 10L;
	}
}
