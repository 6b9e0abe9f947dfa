// Stand-in for the host's licence manager: an unlicensed installation, no module properties at all.
package com.calvodex.passtrix.framework.license;

import java.util.Properties;

public class LicenseManager {
	public static Properties getModuleProp(String componentName) {
		return null;
	}
}
