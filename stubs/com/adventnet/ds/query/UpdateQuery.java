// Stand-in for the host's update query: new column values for the rows of one table that match a criteria.
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery {
	void setUpdateColumn(String columnName, Object value);

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	String getTableName();

	/** Column name to new value, in the order set. */
	Map<String, Object> getUpdateColumns();
}
