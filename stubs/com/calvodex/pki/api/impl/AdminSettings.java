// Stand-in for the certificate module's admin settings: the dashboard's licence type is the installation's.
package com.calvodex.pki.api.impl;

import com.adventnet.tools.prevalent.Wield;

public class AdminSettings {
	public String getDashboardConfig(String userName) {
		return Wield.getInstance().getUserType();
	}
}
