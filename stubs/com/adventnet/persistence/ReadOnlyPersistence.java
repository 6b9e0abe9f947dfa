// Stand-in for the host's read-only persistence: reads rows into a data object.
package com.adventnet.persistence;

import com.adventnet.ds.query.SelectQuery;

public interface ReadOnlyPersistence {
	DataObject get(SelectQuery query) throws DataAccessException;
}
