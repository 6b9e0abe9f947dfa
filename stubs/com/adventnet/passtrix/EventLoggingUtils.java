// Stand-in for the host's event forwarding settings: SNMP trap and syslog are configured when their host setting is set.
package com.adventnet.passtrix;

public class EventLoggingUtils {
	/** True when setting SNMPTRAP_HOST names a trap receiver. */
	public static boolean isSNMPTrapConfigured() {
		return MSPUtil.isValid(PMPUtils.getConfiguration("SNMPTRAP_HOST"));
	}

	/** True when setting SYSLOG_HOST names a syslog server. */
	public static boolean isSyslogConfigured() {
		return MSPUtil.isValid(PMPUtils.getConfiguration("SYSLOG_HOST"));
	}
}
