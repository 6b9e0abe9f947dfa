// Stand-in for the host's certificate-management licence: never licensed here.
package com.adventnet.passtrix.pki;

public class PKIDataProcessor {
	/** A licence check: always false. */
	public static boolean isPKILicensed() {
		return false;
	}

	/** A licence check: always false. */
	public static boolean isSSLOnlyLicensed() {
		return false;
	}
}
