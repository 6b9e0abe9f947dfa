// Stand-in for the host's SQL Server adapter: opening the column-encryption key, needed only on SQL Server.
package com.adventnet.passtrix.db.adapter;

import com.adventnet.passtrix.PersistenceHandler;

import java.util.logging.Logger;

public class PMPMssqlDBAdapter {
	private static final Logger LOGGER = Logger.getLogger(PMPMssqlDBAdapter.class.getName());

	/** The database here encrypts no columns itself, so there is no key to open unless it is SQL Server. */
	public static void openMasterSymmetricKey() {
		if (PersistenceHandler.isMSSQL) {
			LOGGER.warning("SQL Server column encryption is not available in this installation");
		}
	}
}
