// Stand-in for the host's static data access: the persistence's read by a condition row, as a static call.
package com.adventnet.persistence;

public class DataAccess {
	private static final Persistence PERSISTENCE = new Persistence();

	/** Rows of the table whose values equal the values set in the condition row. */
	public static DataObject get(String tableName, Row condition) throws DataAccessException {
		return PERSISTENCE.get(tableName, condition);
	}
}
