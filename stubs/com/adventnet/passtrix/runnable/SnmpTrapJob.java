// Stand-in for the host's SNMP trap job: logs the trap it would send for an audit event, with the module's OID for its operation.
package com.adventnet.passtrix.runnable;

import com.calvodex.amp.utils.AmpSnmpTrapOID;
import com.calvodex.passtrix.framework.Threads.PMPJSON;

import java.util.logging.Logger;

public class SnmpTrapJob implements Runnable {
	private static final Logger LOGGER = Logger.getLogger(SnmpTrapJob.class.getName());
	private final PMPJSON properties;

	public SnmpTrapJob(PMPJSON properties) {
		this.properties = properties;
	}

	@Override
	public void run() {
		LOGGER.info("snmp trap " + AmpSnmpTrapOID.getTrapOID(properties.getString("OPERATION_TYPE")) + " " + describe(properties));
	}

	/** The audit event as the trap and the syslog message carry it. */
	static String describe(PMPJSON properties) {
		return properties.getString("AUDIT_TYPE") + ": operation=" + properties.getString("OPERATION_TYPE") + " resource="
				+ properties.getString("RESOURCE_NAME") + " account=" + properties.getString("ACCOUNT_NAME") + " by=" + properties.getString("OPERATED_USER")
				+ " from=" + properties.getString("IPADDRESS") + " at=" + properties.getString("OPERATED_TIME") + " users="
				+ properties.getArrayList("AUDIT_USER_NAME_LIST", String.class) + " reason=" + properties.getString("REASON");
	}
}
