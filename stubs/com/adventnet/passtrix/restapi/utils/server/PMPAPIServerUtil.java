// Stand-in for the host's REST server helper: the resource behind a gateway connection.
package com.adventnet.passtrix.restapi.utils.server;

import com.adventnet.passtrix.utils.ResourceDetails;

import org.json.JSONObject;

public class PMPAPIServerUtil {
	/** The resource of the connection's RESOURCEID (or RESOURCE_ID); null when there is none. */
	public static ResourceDetails getResourceDetailsFromGatewaySession(JSONObject connection) {
		if (connection == null) {
			return null;
		}
		long resourceId = connection.optLong("RESOURCEID", connection.optLong("RESOURCE_ID", -1L));
		return resourceId < 0 ? null : ResourceDetails.getResourceDetails(resourceId);
	}
}
