// Stand-in for the host's auto logon helper catalogue: helpers offered per OS type (Ptrx_ResTypeAutoLogon).
package com.adventnet.passtrix.utils;

import java.util.ArrayList;
import java.util.List;

public class AutoLogonHelperUtil {
	/** The helper names (SSH, VNC, Windows Remote Desktop …) of one OS type; empty for none. */
	public static ArrayList<String> getAutoLogonHelpersForResType(Long osId) {
		ArrayList<String> helpers = new ArrayList<>();
		for (Object name : QueryUtil.queryList("SELECT h.HELPERNAME FROM Ptrx_ResTypeAutoLogon r JOIN Ptrx_AutoLogonHelper h ON h.HELPERID = r.HELPERID"
				+ " WHERE r.OSID = ? ORDER BY h.HELPERID", osId)) {
			helpers.add((String) name);
		}
		return helpers;
	}

	/** The helpers every one of the OS types offers; empty for no types. */
	public static ArrayList<String> getAutoLogonHelpersForResTypes(List<Long> osIds) {
		ArrayList<String> common = null;
		for (Long osId : osIds) {
			ArrayList<String> helpers = getAutoLogonHelpersForResType(osId);
			if (common == null) {
				common = helpers;
			} else {
				common.retainAll(helpers);
			}
		}
		return common == null ? new ArrayList<>() : common;
	}
}
