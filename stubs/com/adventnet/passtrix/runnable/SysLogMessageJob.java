// Stand-in for the host's syslog job: logs the syslog message it would send for an audit event.
package com.adventnet.passtrix.runnable;

import com.calvodex.passtrix.framework.Threads.PMPJSON;

import java.util.logging.Logger;

public class SysLogMessageJob implements Runnable {
	private static final Logger LOGGER = Logger.getLogger(SysLogMessageJob.class.getName());
	private final PMPJSON properties;

	public SysLogMessageJob(PMPJSON properties) {
		this.properties = properties;
	}

	@Override
	public void run() {
		LOGGER.info("syslog " + SnmpTrapJob.describe(properties));
	}
}
