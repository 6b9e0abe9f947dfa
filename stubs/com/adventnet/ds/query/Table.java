// Stand-in for the host's query table: a table named in a query.
package com.adventnet.ds.query;

public class Table {
	private final String tableName;

	public Table(String tableName) {
		this.tableName = tableName;
	}

	public static Table getTable(String tableName) {
		return new Table(tableName);
	}

	public String getTableName() {
		return tableName;
	}
}
