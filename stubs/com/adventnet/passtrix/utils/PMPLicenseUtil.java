// Stand-in for the host's licence helper: an unlicensed installation (licence user type "F"), not the multi-organisation edition.
package com.adventnet.passtrix.utils;

import com.adventnet.tools.prevalent.Wield;

public class PMPLicenseUtil {
	/** The licence category of the licence user type: F free, T trial, R registered. */
	public static String getProductCategory() {
		String type = Wield.getInstance().getUserType();
		if ("R".equals(type)) {
			return "Registered";
		}
		return "T".equals(type) ? "Trial" : "Free";
	}

	/** A licence check: always false. */
	public static boolean isMSPEdition() {
		return false;
	}
}
