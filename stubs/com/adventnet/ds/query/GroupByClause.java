// Stand-in for the host's GROUP BY clause: the group-by columns of a select query.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class GroupByClause {
	private final List<GroupByColumn> groupByColumns;

	public GroupByClause(List<GroupByColumn> groupByColumns) {
		this.groupByColumns = new ArrayList<>(groupByColumns);
	}

	public List<GroupByColumn> getGroupByColumns() {
		return groupByColumns;
	}
}
