/*
 * Builds a trap OID by appending an operation's code from AmpPamSnmpTrapOID to a fixed prefix.
 */
package com.calvodex.amp.utils;

public class AmpSnmpTrapOID {

	public static final String TRAP_OID = ".1.3.6.1.4.1.2162.100.4.1.2.";
	
	public static String getTrapOID(String operationType) {
		return TRAP_OID + AmpPamSnmpTrapOID.getOidForOperation(operationType);
	}
}
