// Stand-in for the host's read-only persistence: reads rows into a data object.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

public interface ReadOnlyPersistence {
	DataObject get(SelectQuery query) throws DataAccessException;

	DataObject get(String tableName, Criteria criteria) throws DataAccessException;
}
