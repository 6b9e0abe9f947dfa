// Stand-in for the host's licence reader: always an unlicensed (free) installation.
package com.adventnet.tools.prevalent;

import java.util.Properties;

public class Wield {
	private static final Wield INSTANCE = new Wield();

	public static Wield getInstance() {
		return INSTANCE;
	}

	/** "F": free, unlicensed. */
	public String getUserType() {
		return "F";
	}

	/** No evaluation. */
	public long getEvaluationDays() {
		return 0L;
	}

	/** No evaluation, so no expiry date. */
	public String getEvaluationExpiryDate() {
		return null;
	}

	/** No module is licensed. */
	public Properties getModuleProperties(String moduleName) {
		return null;
	}
}
