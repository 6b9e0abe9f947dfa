// Stand-in for the host's query column: a table column (or "*"), optionally counted and aliased.
package com.adventnet.ds.query;

public class Column {
	private final String tableAlias;
	private final String columnName;
	private String columnAlias;
	private String function;

	public Column(String tableAlias, String columnName) {
		this.tableAlias = tableAlias;
		this.columnName = columnName;
	}

	public static Column getColumn(String tableAlias, String columnName) {
		return new Column(tableAlias, columnName);
	}

	/** A COUNT(column) column for the same table column. */
	public Column count() {
		Column c = new Column(tableAlias, columnName);
		c.function = "COUNT";
		return c;
	}

	public void setColumnAlias(String columnAlias) {
		this.columnAlias = columnAlias;
	}

	public String getColumnAlias() {
		return columnAlias;
	}

	public String getTableAlias() {
		return tableAlias;
	}

	public String getColumnName() {
		return columnName;
	}

	/** The aggregate function applied ("COUNT"), or null. */
	public String getFunction() {
		return function;
	}

	@Override
	public String toString() {
		String c = (tableAlias == null ? "" : tableAlias + ".") + columnName;
		return function == null ? c : function + "(" + c + ")";
	}
}
