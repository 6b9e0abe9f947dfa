/*
 * Looks up one connection group by GROUP_ID, either its name from AMP_CONNECTION_GROUP or its
 * member rows from AMP_CONNECTION_GROUP_MEMBERS, returning null in both cases when nothing
 * matches.
 */
package com.calvodex.amp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

/**
 * Connection groups: AMP_CONNECTION_GROUP holds a group per user, AMP_CONNECTION_GROUP_MEMBERS the
 * connections (accounts) in it.
 */
public class ConnectionGroupUtils {

	/**
	 * Returns null when no group has this id.
	 */
	public static String getConnectionGroupName(Long groupId) throws Exception {
		DataObject groupDO = PersistenceHandler.getObjects("AMP_CONNECTION_GROUP",
				new Criteria(Column.getColumn("AMP_CONNECTION_GROUP", "GROUP_ID"), groupId, 0));
		// A null result and a DataObject without the table both mean no matching group; only the
		// first row's name is read.
		if (groupDO == null || !groupDO.containsTable("AMP_CONNECTION_GROUP")) {
			return null;
		}
		return (String) groupDO.getFirstValue("AMP_CONNECTION_GROUP", "GROUP_NAME");
	}

	/**
	 * The member rows (GROUP_ID, ACCOUNT_ID) of the group, or null when the group has no connection.
	 */
	public static Iterator<Row> getConnectionsRowForGroup(Long groupId) throws Exception {
		DataObject membersDO = PersistenceHandler.getObjects("AMP_CONNECTION_GROUP_MEMBERS",
				new Criteria(Column.getColumn("AMP_CONNECTION_GROUP_MEMBERS", "GROUP_ID"), groupId, 0));
		// Callers must check for null before iterating, since an empty group gives null rather
		// than an empty iterator.
		if (membersDO == null || !membersDO.containsTable("AMP_CONNECTION_GROUP_MEMBERS")) {
			return null;
		}
		return membersDO.getRows("AMP_CONNECTION_GROUP_MEMBERS");
	}
}
