// Stand-in for the host's update query implementation: the delete query's table and criteria, plus the new column values.
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateQueryImpl extends DeleteQueryImpl implements UpdateQuery {
	private final Map<String, Object> updateColumns = new LinkedHashMap<>();

	public UpdateQueryImpl(String tableName) {
		super(tableName);
	}

	public void setUpdateColumn(String columnName, Object value) {
		updateColumns.put(columnName, value);
	}

	public Map<String, Object> getUpdateColumns() {
		return updateColumns;
	}
}
