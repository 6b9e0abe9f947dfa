// Stand-in for the host's landing (jump) server config: resources reached through a chain of hops (Ptrx_LandingServer*).
package com.adventnet.passtrix.utils;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class LandingServerUtils {
	public static boolean isResourceAssociatedForLandingServer(Long resourceId) {
		return getAssociatedLandingServerId(resourceId) != null;
	}

	/** The landing server the resource is reached through; null when it is reached directly. */
	public static Long getAssociatedLandingServerId(Long resourceId) {
		return QueryUtil.queryLong("SELECT LANDINGSERVERID FROM Ptrx_LandingServerResource WHERE RESOURCEID = ?", resourceId);
	}

	/**
	 * One object: RESOURCEID1/ACCOUNTID1 … RESOURCEIDn/ACCOUNTIDn for the hops in order, then TARGET_RESOURCEID and
	 * TARGET_ACCOUNTID. The last two arguments (hop overrides of the host) are not used here.
	 */
	public static JSONArray getLandingServerSequence(Long resourceId, Long accountId, Long landingServerId, Object hopResourceIds, Object hopAccountIds) throws Exception {
		JSONObject sequence = new JSONObject();
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT RESOURCEID, ACCOUNTID FROM Ptrx_LandingServerHop WHERE LANDINGSERVERID = ? ORDER BY HOPINDEX")) {
			ps.setObject(1, landingServerId);
			try (ResultSet rs = ps.executeQuery()) {
				int hop = 0;
				while (rs.next()) {
					hop++;
					sequence.put("RESOURCEID" + hop, rs.getLong(1));
					sequence.put("ACCOUNTID" + hop, rs.getLong(2));
				}
			}
		}
		sequence.put("TARGET_RESOURCEID", resourceId);
		sequence.put("TARGET_ACCOUNTID", accountId);
		return new JSONArray().put(sequence);
	}
}
