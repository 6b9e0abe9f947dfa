// Stand-in for the host's select query: tables, joins, selected columns, criteria, sort and group by.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {
	void addSelectColumn(Column column);

	void addJoin(Join join);

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	void addSortColumn(SortColumn sortColumn);

	void setGroupByClause(GroupByClause groupByClause);

	GroupByClause getGroupByClause();

	/** The base table first, then each joined table in join order. */
	List<Table> getTableList();

	List<Join> getJoins();

	List<Column> getSelectColumns();

	List<SortColumn> getSortColumns();
}
