// Stand-in for the host's resource details: name and URL of a resource (Ptrx_Resource).
package com.adventnet.passtrix.utils;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ResourceDetails {
	private final String resourceName;
	private final String resourceURL;

	public ResourceDetails(String resourceName, String resourceURL) {
		this.resourceName = resourceName;
		this.resourceURL = resourceURL;
	}

	/** The resource's details; null when there is no such resource. */
	public static ResourceDetails getResourceDetails(Long resourceId) {
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT RESOURCENAME, RESOURCEURL FROM Ptrx_Resource WHERE RESOURCEID = ?")) {
			ps.setObject(1, resourceId);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? new ResourceDetails(rs.getString(1), rs.getString(2)) : null;
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public String getResourceName() {
		return resourceName;
	}

	public String getResourceURL() {
		return resourceURL;
	}
}
