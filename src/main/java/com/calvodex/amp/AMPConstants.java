/*
 * Holds the fixed table of sync types, mapping each sync type key to the resource type shown to
 * the user; the table is built once in a static block and then only read.
 */
package com.calvodex.amp;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class AMPConstants {

	public static class SyncType {
		/**
		 * Sync types a connection's resource can have, each with its resource type as shown to the
		 * user. Only the keys are read (AMPUtils.getTypeIdFromSyncType).
		 */
		public static final Map<String, String> VALID_SYNC_TYPE_LIST;

		static {
			// A LinkedHashMap keeps the entries in the order they are put, so iterating the keys
			// follows this list from windows to sybase.
			Map<String, String> syncTypes = new LinkedHashMap<String, String>();
			syncTypes.put("windows", "Windows");
			syncTypes.put("windowsdomain", "WindowsDomain");
			syncTypes.put("linux", "Linux");
			syncTypes.put("mysql", "MySQL Server");
			syncTypes.put("mssql", "MS SQL Server");
			syncTypes.put("postgres", "PostgreSQL");
			syncTypes.put("oracle", "Oracle DB Server");
			syncTypes.put("sybase", "Sybase ASE");
			// Wrapping makes any put or remove on the shared map throw
			// UnsupportedOperationException.
			VALID_SYNC_TYPE_LIST = Collections.unmodifiableMap(syncTypes);
		}
	}
}
