// Stand-in for the host's query join: base table joined to a referenced table on column pairs or on a criteria.
package com.adventnet.ds.query;

public class Join {
	public static final int LEFT_JOIN = 1;
	public static final int INNER_JOIN = 2;

	private final String baseTable;
	private final String referencedTable;
	private final String[] baseColumns;
	private final String[] referencedColumns;
	private final Criteria criteria;
	private final int joinType;

	public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
		this.baseTable = baseTable;
		this.referencedTable = referencedTable;
		this.baseColumns = baseColumns;
		this.referencedColumns = referencedColumns;
		this.criteria = null;
		this.joinType = joinType;
	}

	public Join(String baseTable, String referencedTable, Criteria criteria, int joinType) {
		this.baseTable = baseTable;
		this.referencedTable = referencedTable;
		this.baseColumns = null;
		this.referencedColumns = null;
		this.criteria = criteria;
		this.joinType = joinType;
	}

	public String getBaseTableName() {
		return baseTable;
	}

	public String getReferencedTableName() {
		return referencedTable;
	}

	public String[] getBaseTableColumns() {
		return baseColumns;
	}

	public String[] getReferencedTableColumns() {
		return referencedColumns;
	}

	public Criteria getCriteria() {
		return criteria;
	}

	public int getJoinType() {
		return joinType;
	}
}
