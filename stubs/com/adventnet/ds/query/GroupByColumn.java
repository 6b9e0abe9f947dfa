// Stand-in for the host's group-by column.
package com.adventnet.ds.query;

public class GroupByColumn {
	private final Column column;

	public GroupByColumn(Column column, boolean caseSensitive) {
		this.column = column;
	}

	public Column getColumn() {
		return column;
	}
}
