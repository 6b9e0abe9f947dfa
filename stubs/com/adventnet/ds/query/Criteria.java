// Stand-in for the host's query criteria: column-operator-value conditions combined with and/or.
package com.adventnet.ds.query;

public class Criteria {
	private Column column;
	private Object value;
	private int comparator;
	private Criteria left;
	private Criteria right;
	private String operator;

	/** A condition "column comparator value"; a Column value compares two columns, a DerivedColumn a sub-query. */
	public Criteria(Column column, Object value, int comparator) {
		this.column = column;
		this.value = value;
		this.comparator = comparator;
	}

	private Criteria(Criteria left, String operator, Criteria right) {
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	public Criteria and(Criteria other) {
		return other == null ? this : new Criteria(this, "AND", other);
	}

	public Criteria or(Criteria other) {
		return other == null ? this : new Criteria(this, "OR", other);
	}

	/** "AND" or "OR" for a combined criteria, null for a single condition. */
	public String getOperator() {
		return operator;
	}

	public Criteria getLeftCriteria() {
		return left;
	}

	public Criteria getRightCriteria() {
		return right;
	}

	public Column getColumn() {
		return column;
	}

	public Object getValue() {
		return value;
	}

	public int getComparator() {
		return comparator;
	}

	@Override
	public String toString() {
		if (operator != null) {
			return "(" + left + " " + operator + " " + right + ")";
		}
		Object v = value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value;
		return "(" + column + " <" + comparator + "> " + v + ")";
	}
}
