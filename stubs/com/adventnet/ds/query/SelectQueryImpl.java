// Stand-in for the host's select query implementation.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
	private final Table baseTable;
	private final List<Join> joins = new ArrayList<>();
	private final List<Column> selectColumns = new ArrayList<>();
	private final List<SortColumn> sortColumns = new ArrayList<>();
	private Criteria criteria;
	private GroupByClause groupByClause;

	public SelectQueryImpl(Table baseTable) {
		this.baseTable = baseTable;
	}

	public void addSelectColumn(Column column) {
		selectColumns.add(column);
	}

	public void addSelectColumns(List<Column> columns) {
		selectColumns.addAll(columns);
	}

	public void addJoin(Join join) {
		joins.add(join);
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public Criteria getCriteria() {
		return criteria;
	}

	public void addSortColumn(SortColumn sortColumn) {
		sortColumns.add(sortColumn);
	}

	public void setGroupByClause(GroupByClause groupByClause) {
		this.groupByClause = groupByClause;
	}

	public GroupByClause getGroupByClause() {
		return groupByClause;
	}

	public List<Table> getTableList() {
		List<Table> tables = new ArrayList<>();
		List<String> names = new ArrayList<>();
		tables.add(baseTable);
		names.add(baseTable.getTableName().toUpperCase());
		for (Join j : joins) {
			for (String t : new String[] { j.getBaseTableName(), j.getReferencedTableName() }) {
				if (!names.contains(t.toUpperCase())) {
					names.add(t.toUpperCase());
					tables.add(new Table(t));
				}
			}
		}
		return tables;
	}

	public List<Join> getJoins() {
		return joins;
	}

	public List<Column> getSelectColumns() {
		return selectColumns;
	}

	public List<SortColumn> getSortColumns() {
		return sortColumns;
	}
}
