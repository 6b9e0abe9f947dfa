// Stand-in for the host's static data access: the same reads and writes as the persistence, as static calls.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

public class DataAccess {
	private static final Persistence PERSISTENCE = new Persistence();

	private DataAccess() {
	}

	public static DataObject get(SelectQuery query) throws DataAccessException {
		return PERSISTENCE.get(query);
	}

	public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
		return PERSISTENCE.get(tableName, criteria);
	}

	/** Rows of the table whose values equal the values set in the condition row. */
	public static DataObject get(String tableName, Row condition) throws DataAccessException {
		return PERSISTENCE.get(tableName, condition);
	}

	public static DataObject add(DataObject dataObject) throws DataAccessException {
		return PERSISTENCE.add(dataObject);
	}

	public static DataObject update(DataObject dataObject) throws DataAccessException {
		return PERSISTENCE.update(dataObject);
	}

	public static int delete(Criteria criteria) throws DataAccessException {
		return PERSISTENCE.delete(criteria);
	}
}
