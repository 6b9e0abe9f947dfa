// Stand-in for the host's discovery helper: discovery profiles (Ptrx_DiscoveryProfiles) and the client-org discovery setting.
package com.adventnet.passtrix.discovery;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.passtrix.PMPUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;

public class DiscoveryUtils {
	/** The profile's PROFILEID, NAME, DESCRIPTION and PROFILETYPE; an empty object when there is no such profile. */
	public static JSONObject getDiscoveryProfile(Long profileId) throws Exception {
		JSONObject profile = new JSONObject();
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT PROFILEID, NAME, DESCRIPTION, PROFILETYPE FROM Ptrx_DiscoveryProfiles WHERE PROFILEID = ?")) {
			ps.setObject(1, profileId);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					profile.put("PROFILEID", rs.getLong("PROFILEID"));
					profile.put("NAME", rs.getString("NAME"));
					profile.put("DESCRIPTION", rs.getString("DESCRIPTION") == null ? "" : rs.getString("DESCRIPTION"));
					profile.put("PROFILETYPE", rs.getInt("PROFILETYPE"));
				}
			}
		}
		return profile;
	}

	/** Setting DISCOVERY_IN_CLIENT_ORG. */
	public static boolean isDiscoveryInClientOrgAllowed() {
		return PMPUtils.isSettingEnabled("DISCOVERY_IN_CLIENT_ORG");
	}
}
