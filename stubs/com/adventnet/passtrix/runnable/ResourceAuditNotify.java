// Stand-in for the host's audit mail job: logs the notice it would mail about a resource operation.
package com.adventnet.passtrix.runnable;

import com.calvodex.passtrix.framework.Threads.PMPJSON;

import java.util.logging.Logger;

public class ResourceAuditNotify implements Runnable {
	private static final Logger LOGGER = Logger.getLogger(ResourceAuditNotify.class.getName());
	private final PMPJSON properties;

	public ResourceAuditNotify(PMPJSON properties) {
		this.properties = properties;
	}

	@Override
	public void run() {
		LOGGER.info("audit notification: operation=" + properties.getString("OPERATION_TYPE") + " resource=" + properties.getString("RESOURCE_NAME")
				+ " account=" + properties.getString("ACCOUNT_NAME") + " by=" + properties.getString("OPERATED_USER") + " from="
				+ properties.getString("IPADDRESS") + " at=" + properties.getString("OPERATED_TIME") + " reason=" + properties.getString("REASON"));
	}
}
