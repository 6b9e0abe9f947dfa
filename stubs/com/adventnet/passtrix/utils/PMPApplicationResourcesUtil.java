// Stand-in for the host's installation details: the bitness of the running JVM ("64" or "32").
package com.adventnet.passtrix.utils;

public class PMPApplicationResourcesUtil {
	public static String getPMPBitness() {
		String model = System.getProperty("sun.arch.data.model");
		if (model == null) {
			model = System.getProperty("os.arch", "").contains("64") ? "64" : "32";
		}
		return model;
	}
}
