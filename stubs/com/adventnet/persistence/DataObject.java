// Stand-in for the host's data object: rows per table, with the rows added, changed and deleted since it was read.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataObject {
	/** Table name (upper case) to its rows, in the order they came. */
	private final Map<String, List<Row>> tables = new LinkedHashMap<>();
	final List<Row> added = new ArrayList<>();
	final List<Row> updated = new ArrayList<>();
	final List<Row> deleted = new ArrayList<>();
	/** The joins of the query that read this data object: rows of one table are found from a row of another through them. */
	final List<Join> joins = new ArrayList<>();

	public DataObject() {
	}

	public void addRow(Row row) throws DataAccessException {
		rowsOf(row.getTableName(), true).add(row);
		added.add(row);
	}

	/** Marks a row of this data object as changed; a row not in it (matched by identity or primary key) is put in. */
	public void updateRow(Row row) throws DataAccessException {
		List<Row> rows = rowsOf(row.getTableName(), true);
		if (indexOf(added, row) >= 0 || indexOf(updated, row) >= 0) {
			return;
		}
		if (indexOf(rows, row) < 0) {
			rows.add(row);
		}
		updated.add(row);
	}

	public void deleteRow(Row row) throws DataAccessException {
		List<Row> rows = rowsOf(row.getTableName(), false);
		if (rows != null) {
			int i = indexOf(rows, row);
			if (i >= 0) {
				rows.remove(i);
			}
			if (rows.isEmpty()) {
				tables.remove(row.getTableName().toUpperCase());
			}
		}
		int a = indexOf(added, row);
		if (a >= 0) {
			added.remove(a);
			return;
		}
		int u = indexOf(updated, row);
		if (u >= 0) {
			updated.remove(u);
		}
		deleted.add(row);
	}

	public boolean containsTable(String tableName) {
		List<Row> rows = tables.get(tableName.toUpperCase());
		return rows != null && !rows.isEmpty();
	}

	public boolean isEmpty() {
		for (List<Row> rows : tables.values()) {
			if (!rows.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/** Number of rows of the table, -1 when the data object holds none of it. */
	public int size(String tableName) {
		return containsTable(tableName) ? tables.get(tableName.toUpperCase()).size() : -1;
	}

	/** Names of the tables that hold rows, as the rows name them. */
	public List<String> getTableNames() {
		List<String> names = new ArrayList<>();
		for (List<Row> rows : tables.values()) {
			if (!rows.isEmpty()) {
				names.add(rows.get(0).getTableName());
			}
		}
		return names;
	}

	public Row getFirstRow(String tableName) throws DataAccessException {
		return containsTable(tableName) ? tables.get(tableName.toUpperCase()).get(0) : null;
	}

	public Object getFirstValue(String tableName, String columnName) throws DataAccessException {
		Row row = getFirstRow(tableName);
		return row == null ? null : row.get(columnName);
	}

	public Row getRow(String tableName) throws DataAccessException {
		return getFirstRow(tableName);
	}

	public Row getRow(String tableName, Criteria criteria) throws DataAccessException {
		Iterator<Row> it = getRows(tableName, criteria);
		return it.hasNext() ? it.next() : null;
	}

	public Row getRow(String tableName, Row condition) throws DataAccessException {
		Iterator<Row> it = getRows(tableName, condition);
		return it.hasNext() ? it.next() : null;
	}

	/** Iterates over a copy of the rows; remove() deletes the row last returned from this data object, as callers expect. */
	private Iterator<Row> deleting(List<Row> rows) {
		Iterator<Row> it = rows.iterator();
		return new Iterator<Row>() {
			private Row last;

			public boolean hasNext() {
				return it.hasNext();
			}

			public Row next() {
				return last = it.next();
			}

			public void remove() {
				try {
					deleteRow(last);
				} catch (DataAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		};
	}

	public Iterator<Row> getRows(String tableName) throws DataAccessException {
		return deleting(new ArrayList<>(rowsOrEmpty(tableName)));
	}

	public Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException {
		List<Row> result = new ArrayList<>();
		for (Row row : rowsOrEmpty(tableName)) {
			Map<String, Row> scope = new HashMap<>();
			scope.put(tableName.toUpperCase(), row);
			if (criteria == null || matches(criteria, scope)) {
				result.add(row);
			}
		}
		return deleting(result);
	}

	/**
	 * Rows of the table whose values equal every value set in the condition row; a condition row of another table
	 * selects the rows joined to it by the query's join between the two tables.
	 */
	public Iterator<Row> getRows(String tableName, Row condition) throws DataAccessException {
		List<Row> result = new ArrayList<>();
		for (Join join : condition.getTableName().equalsIgnoreCase(tableName) ? List.<Join>of() : joins) {
			boolean isBase = join.getBaseTableName().equalsIgnoreCase(tableName);
			if (!(isBase ? join.getReferencedTableName() : join.getBaseTableName()).equalsIgnoreCase(condition.getTableName())
					|| !isBase && !join.getReferencedTableName().equalsIgnoreCase(tableName)) {
				continue;
			}
			for (Row row : rowsOrEmpty(tableName)) {
				Map<String, Row> scope = new HashMap<>();
				scope.put(tableName.toUpperCase(), row);
				scope.put(condition.getTableName().toUpperCase(), condition);
				boolean joined = join.getCriteria() == null || matches(join.getCriteria(), scope);
				String[] mine = isBase ? join.getBaseTableColumns() : join.getReferencedTableColumns();
				String[] theirs = isBase ? join.getReferencedTableColumns() : join.getBaseTableColumns();
				for (int i = 0; join.getCriteria() == null && i < mine.length && joined; i++) {
					joined = row.get(mine[i]) != null && valuesEqual(row.get(mine[i]), condition.get(theirs[i]));
				}
				if (joined) {
					result.add(row);
				}
			}
			return deleting(result);
		}
		for (Row row : rowsOrEmpty(tableName)) {
			boolean ok = true;
			for (Map.Entry<String, Object> e : condition.values().entrySet()) {
				if (e.getValue() != null && !valuesEqual(row.get(e.getKey()), e.getValue())) {
					ok = false;
					break;
				}
			}
			if (ok) {
				result.add(row);
			}
		}
		return deleting(result);
	}

	/**
	 * Rows of the table that, joined to the other table of the join on its column pairs (or its criteria),
	 * satisfy the criteria for some joined row (inner join) or have no joined row (left join).
	 */
	public Iterator<Row> getRows(String tableName, Criteria criteria, Join join) throws DataAccessException {
		boolean isBase = join.getBaseTableName().equalsIgnoreCase(tableName);
		String other = isBase ? join.getReferencedTableName() : join.getBaseTableName();
		List<Row> result = new ArrayList<>();
		for (Row row : rowsOrEmpty(tableName)) {
			boolean found = false;
			boolean joinedAny = false;
			for (Row otherRow : rowsOrEmpty(other)) {
				Map<String, Row> scope = new HashMap<>();
				scope.put(tableName.toUpperCase(), row);
				scope.put(other.toUpperCase(), otherRow);
				boolean joined;
				if (join.getCriteria() != null) {
					joined = matches(join.getCriteria(), scope);
				} else {
					joined = true;
					String[] mine = isBase ? join.getBaseTableColumns() : join.getReferencedTableColumns();
					String[] theirs = isBase ? join.getReferencedTableColumns() : join.getBaseTableColumns();
					for (int i = 0; i < mine.length && joined; i++) {
						Object v = row.get(mine[i]);
						joined = v != null && valuesEqual(v, otherRow.get(theirs[i]));
					}
				}
				if (joined) {
					joinedAny = true;
					if (criteria == null || matches(criteria, scope)) {
						found = true;
						break;
					}
				}
			}
			if (!found && !joinedAny && join.getJoinType() == Join.LEFT_JOIN) {
				Map<String, Row> scope = new HashMap<>();
				scope.put(tableName.toUpperCase(), row);
				found = criteria == null || matches(criteria, scope);
			}
			if (found) {
				result.add(row);
			}
		}
		return deleting(result);
	}

	/** The column's value in the first row of the table that matches the condition row, or null. */
	public Object getValue(String tableName, String columnName, Row condition) throws DataAccessException {
		Row row = getRow(tableName, condition);
		return row == null ? null : row.get(columnName);
	}

	/** Puts a row read from the database (no change recorded); used when filling a data object. */
	void addFetchedRow(Row row) {
		rowsOf(row.getTableName(), true).add(row);
	}

	/** Rows read from the database whose values were set to something else without updateRow. */
	List<Row> changedFetchedRows() {
		List<Row> rows = new ArrayList<>();
		for (List<Row> list : tables.values()) {
			for (Row row : list) {
				if (row.original != null && indexOf(updated, row) < 0 && !row.original.equals(row.values())) {
					rows.add(row);
				}
			}
		}
		return rows;
	}

	/** Forgets the recorded changes after they were written. */
	void clearChanges() {
		added.clear();
		updated.clear();
		deleted.clear();
	}

	private List<Row> rowsOf(String tableName, boolean create) {
		String key = tableName.toUpperCase();
		List<Row> rows = tables.get(key);
		if (rows == null && create) {
			rows = new ArrayList<>();
			tables.put(key, rows);
		}
		return rows;
	}

	private List<Row> rowsOrEmpty(String tableName) {
		List<Row> rows = tables.get(tableName.toUpperCase());
		return rows == null ? new ArrayList<>() : rows;
	}

	private static int indexOf(List<Row> rows, Row row) {
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i) == row) {
				return i;
			}
		}
		return -1;
	}

	// ---- criteria evaluated on rows held in memory ----

	private static boolean matches(Criteria c, Map<String, Row> scope) throws DataAccessException {
		if (c.getOperator() != null) {
			boolean left = matches(c.getLeftCriteria(), scope);
			if ("AND".equals(c.getOperator())) {
				return left && matches(c.getRightCriteria(), scope);
			}
			return left || matches(c.getRightCriteria(), scope);
		}
		Object v = valueOf(c.getColumn(), scope);
		Object cmp = c.getValue();
		if (cmp instanceof DerivedColumn) {
			throw new DataAccessException("A sub-query criteria cannot be applied to rows in memory: " + c);
		}
		if (cmp instanceof Column) {
			cmp = valueOf((Column) cmp, scope);
		}
		switch (c.getComparator()) {
		case 0:
			return cmp == null ? v == null : v != null && valuesEqual(v, cmp);
		case 1:
			return cmp == null ? v != null : v != null && !valuesEqual(v, cmp);
		case 7:
			return v != null && cmp != null && compare(v, cmp) < 0;
		case 8:
		case 9:
			if (v == null) {
				return false;
			}
			boolean in = false;
			for (Object o : asList(cmp)) {
				if (valuesEqual(v, o)) {
					in = true;
					break;
				}
			}
			return c.getComparator() == 8 ? in : !in;
		default:
			throw new DataAccessException("Unknown comparator " + c.getComparator());
		}
	}

	private static Object valueOf(Column column, Map<String, Row> scope) throws DataAccessException {
		if (column.getTableAlias() != null) {
			Row row = scope.get(column.getTableAlias().toUpperCase());
			if (row == null) {
				throw new DataAccessException("Table " + column.getTableAlias() + " is not in scope of the criteria");
			}
			return row.get(column.getColumnName());
		}
		for (Row row : scope.values()) {
			if (row.values().containsKey(column.getColumnName().toUpperCase())) {
				return row.get(column.getColumnName());
			}
		}
		return null;
	}

	static List<Object> asList(Object value) {
		if (value instanceof Collection) {
			return new ArrayList<>((Collection<?>) value);
		}
		if (value instanceof Object[]) {
			return Arrays.asList((Object[]) value);
		}
		if (value != null && value.getClass().isArray()) {
			List<Object> list = new ArrayList<>();
			for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
				list.add(java.lang.reflect.Array.get(value, i));
			}
			return list;
		}
		List<Object> list = new ArrayList<>();
		list.add(value);
		return list;
	}

	static boolean valuesEqual(Object a, Object b) {
		if (a == null || b == null) {
			return a == b;
		}
		if (a.equals(b)) {
			return true;
		}
		BigDecimal na = number(a), nb = number(b);
		if (na != null && nb != null) {
			return na.compareTo(nb) == 0;
		}
		if (a instanceof java.util.Date && b instanceof java.util.Date) {
			return ((java.util.Date) a).getTime() == ((java.util.Date) b).getTime();
		}
		return a.toString().equals(b.toString())
				|| (a instanceof Boolean || b instanceof Boolean) && a.toString().equalsIgnoreCase(b.toString());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compare(Object a, Object b) {
		BigDecimal na = number(a), nb = number(b);
		if (na != null && nb != null) {
			return na.compareTo(nb);
		}
		if (a instanceof java.util.Date && b instanceof java.util.Date) {
			return Long.compare(((java.util.Date) a).getTime(), ((java.util.Date) b).getTime());
		}
		if (a instanceof Comparable && a.getClass().isInstance(b)) {
			return ((Comparable) a).compareTo(b);
		}
		return a.toString().compareTo(b.toString());
	}

	private static BigDecimal number(Object o) {
		if (o instanceof Number) {
			return new BigDecimal(o.toString());
		}
		if (o instanceof String) {
			try {
				return new BigDecimal(((String) o).trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}
}
