// Stand-in for the host's audit clean-up job: audit rows of a resource that no longer exists get RESOURCEID 0 (unresolved).
package com.adventnet.passtrix.runnable;

import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.utils.QueryUtil;
import com.calvodex.passtrix.framework.Threads.PMPJSON;

import java.util.logging.Logger;

public class UserAuditResourceIdUpdateJob implements Runnable {
	private static final Logger LOGGER = Logger.getLogger(UserAuditResourceIdUpdateJob.class.getName());
	private final PMPJSON properties;

	public UserAuditResourceIdUpdateJob(PMPJSON properties) {
		this.properties = properties;
	}

	@Override
	public void run() {
		Long resourceId = properties.getLong("RESOURCE_ID");
		if (resourceId == null || QueryUtil.queryValue("SELECT RESOURCEID FROM Ptrx_Resource WHERE RESOURCEID = ?", resourceId) != null) {
			return;
		}
		int rows = QueryUtil.execute("UPDATE " + MSPUtil.getAuditTableName() + " SET RESOURCEID = 0 WHERE RESOURCEID = ?", resourceId);
		LOGGER.info(rows + " audit rows of deleted resource " + resourceId + " marked unresolved");
	}
}
