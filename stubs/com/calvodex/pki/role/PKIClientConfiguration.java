// Stand-in for the certificate module's menu configuration: that module is not installed, so it offers no menus.
package com.calvodex.pki.role;

import java.util.List;

import org.json.JSONArray;

public class PKIClientConfiguration {
	private static final PKIClientConfiguration INSTANCE = new PKIClientConfiguration();

	public static PKIClientConfiguration getInstance() {
		return INSTANCE;
	}

	public JSONArray getSideViewsMenus(List roles, String category) {
		return new JSONArray();
	}
}
