// Stand-in for the host's installation constants: the product build number and the master key file name.
package com.adventnet.passtrix.utils;

import com.adventnet.passtrix.PersistenceHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class StandAloneUtils {
	public static final String keyFileName = "pmp_key.key";
	/** The build number (PersistenceHandler.getProductBuildNumber), read when the class loads; null when the database is not ready. */
	public static String buildNumber = readBuildNumber();

	private static String readBuildNumber() {
		try {
			return PersistenceHandler.getProductBuildNumber();
		} catch (RuntimeException e) {
			Logger.getLogger(StandAloneUtils.class.getName()).log(Level.WARNING, "build number not readable", e);
			return null;
		}
	}
}
