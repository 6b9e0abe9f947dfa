// Stand-in for the host's derived column: a sub-query used as the value of an IN / NOT IN criterion.
package com.adventnet.ds.query;

public class DerivedColumn extends Column {
	private final SelectQuery subQuery;

	public DerivedColumn(String columnName, SelectQuery subQuery) {
		super(null, columnName);
		this.subQuery = subQuery;
	}

	public SelectQuery getSubQuery() {
		return subQuery;
	}
}
