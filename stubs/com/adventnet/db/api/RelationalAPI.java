// Stand-in for the host's relational API: JDBC connections to the H2 database and SQL built from query objects.
package com.adventnet.db.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RelationalAPI {
	private static final String DEFAULT_URL = "jdbc:h2:mem:amp;MODE=PostgreSQL;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE";
	private static final RelationalAPI INSTANCE = new RelationalAPI();

	public static RelationalAPI getInstance() {
		return INSTANCE;
	}

	/** A new connection to the database named by system property amp.db.url. */
	public Connection getConnection() throws SQLException {
		return DriverManager.getConnection(System.getProperty("amp.db.url", DEFAULT_URL), "sa", "");
	}

	/** Runs the query on the connection; the caller reads and closes the data set. */
	public DataSet executeQuery(SelectQuery query, Connection connection) throws SQLException {
		List<Object> params = new ArrayList<>();
		PreparedStatement ps = connection.prepareStatement(getSelectSQL(query, params));
		try {
			setParameters(ps, params);
			return new DataSet(ps, ps.executeQuery());
		} catch (SQLException | RuntimeException e) {
			ps.close();
			throw e;
		}
	}

	/** The SQL of the query, with a ? for each value. */
	public String getSelectSQL(SelectQuery query) {
		return getSelectSQL(query, new ArrayList<>());
	}

	/** The SQL of the query, with a ? for each value; the values are appended to params in order. */
	public String getSelectSQL(SelectQuery query, List<Object> params) {
		StringBuilder sql = new StringBuilder("SELECT ");
		List<Column> columns = query.getSelectColumns();
		if (columns.isEmpty()) {
			sql.append('*');
		}
		for (int i = 0; i < columns.size(); i++) {
			Column c = columns.get(i);
			sql.append(i > 0 ? ", " : "");
			String ref = "*".equals(c.getColumnName()) ? (c.getTableAlias() == null ? "*" : quote(c.getTableAlias()) + ".*") : column(c);
			sql.append(c.getFunction() == null ? ref : c.getFunction() + "(" + ref + ")");
			if (c.getColumnAlias() != null) {
				sql.append(" AS ").append(quote(c.getColumnAlias()));
			}
		}
		List<Table> tables = query.getTableList();
		String base = tables.get(0).getTableName();
		sql.append(" FROM ").append(quote(base));
		Set<String> present = new HashSet<>();
		present.add(base.toUpperCase());
		for (Join j : query.getJoins()) {
			boolean refNew = !present.contains(j.getReferencedTableName().toUpperCase());
			String table = refNew ? j.getReferencedTableName() : j.getBaseTableName();
			present.add(table.toUpperCase());
			if (j.getJoinType() == Join.INNER_JOIN) {
				sql.append(" INNER JOIN ");
			} else if (j.getJoinType() == Join.LEFT_JOIN) {
				sql.append(refNew ? " LEFT OUTER JOIN " : " RIGHT OUTER JOIN ");
			} else {
				throw new IllegalArgumentException("Unknown join type " + j.getJoinType());
			}
			sql.append(quote(table)).append(" ON ");
			if (j.getCriteria() != null) {
				sql.append(getCriteriaSQL(j.getCriteria(), params));
			} else {
				String[] bc = j.getBaseTableColumns(), rc = j.getReferencedTableColumns();
				for (int i = 0; i < bc.length; i++) {
					sql.append(i > 0 ? " AND " : "").append(quote(j.getBaseTableName())).append('.').append(quote(bc[i]))
							.append(" = ").append(quote(j.getReferencedTableName())).append('.').append(quote(rc[i]));
				}
			}
		}
		if (query.getCriteria() != null) {
			sql.append(" WHERE ").append(getCriteriaSQL(query.getCriteria(), params));
		}
		GroupByClause groupBy = query.getGroupByClause();
		if (groupBy != null && !groupBy.getGroupByColumns().isEmpty()) {
			sql.append(" GROUP BY ");
			List<GroupByColumn> gcs = groupBy.getGroupByColumns();
			for (int i = 0; i < gcs.size(); i++) {
				sql.append(i > 0 ? ", " : "").append(column(gcs.get(i).getColumn()));
			}
		}
		List<SortColumn> sorts = query.getSortColumns();
		for (int i = 0; i < sorts.size(); i++) {
			sql.append(i > 0 ? ", " : " ORDER BY ").append(column(sorts.get(i).getColumn()))
					.append(sorts.get(i).isAscending() ? " ASC" : " DESC");
		}
		return sql.toString();
	}

	/**
	 * The SQL condition of the criteria, with a ? for each value appended to params. Comparators: 0 equal
	 * (null: IS NULL), 1 not equal (null: IS NOT NULL), 7 less than, 8 in, 9 not in; a Column value compares
	 * two columns, a DerivedColumn value is a sub-query.
	 */
	public String getCriteriaSQL(Criteria criteria, List<Object> params) {
		if (criteria.getOperator() != null) {
			return "(" + getCriteriaSQL(criteria.getLeftCriteria(), params) + " " + criteria.getOperator() + " "
					+ getCriteriaSQL(criteria.getRightCriteria(), params) + ")";
		}
		String col = column(criteria.getColumn());
		Object value = criteria.getValue();
		int comparator = criteria.getComparator();
		if (value instanceof DerivedColumn) {
			String sub = "(" + getSelectSQL(((DerivedColumn) value).getSubQuery(), params) + ")";
			switch (comparator) {
			case 0:
			case 8:
				return col + " IN " + sub;
			case 1:
			case 9:
				return col + " NOT IN " + sub;
			default:
				throw new IllegalArgumentException("Unsupported comparator " + comparator + " for a sub-query");
			}
		}
		String operand = "?";
		if (value instanceof Column) {
			operand = column((Column) value);
		}
		switch (comparator) {
		case 0:
		case 1:
		case 7:
			if (value == null) {
				if (comparator == 7) {
					throw new IllegalArgumentException("A null value cannot be compared with less than: " + criteria);
				}
				return col + (comparator == 0 ? " IS NULL" : " IS NOT NULL");
			}
			if (!(value instanceof Column)) {
				params.add(value);
			}
			return col + (comparator == 0 ? " = " : comparator == 1 ? " <> " : " < ") + operand;
		case 8:
		case 9:
			List<Object> values = asList(value);
			if (values.isEmpty()) {
				return comparator == 8 ? "1 = 0" : "1 = 1";
			}
			StringBuilder sb = new StringBuilder(col).append(comparator == 8 ? " IN (" : " NOT IN (");
			for (int i = 0; i < values.size(); i++) {
				sb.append(i > 0 ? ", " : "").append('?');
				params.add(values.get(i));
			}
			return sb.append(')').toString();
		// Any comparator other than 0, 1, 7, 8 and 9 throws here, unlike the full query API, which
		// also turns its other comparators, such as greater than or LIKE, into SQL.
		default:
			throw new IllegalArgumentException("Unknown comparator " + comparator + " in " + criteria);
		}
	}

	/** Binds the values to the statement's ? in order (java.util.Date as Timestamp). */
	public void setParameters(PreparedStatement ps, List<Object> params) throws SQLException {
		for (int i = 0; i < params.size(); i++) {
			Object v = params.get(i);
			if (v instanceof java.util.Date && !(v instanceof java.sql.Date || v instanceof java.sql.Time || v instanceof Timestamp)) {
				v = new Timestamp(((java.util.Date) v).getTime());
			} else if (v instanceof Character || v instanceof Enum) {
				v = v.toString();
			}
			ps.setObject(i + 1, v);
		}
	}

	private static List<Object> asList(Object value) {
		if (value instanceof Collection) {
			return new ArrayList<>((Collection<?>) value);
		}
		if (value instanceof Object[]) {
			return Arrays.asList((Object[]) value);
		}
		List<Object> list = new ArrayList<>();
		if (value != null && value.getClass().isArray()) {
			for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
				list.add(java.lang.reflect.Array.get(value, i));
			}
		} else {
			list.add(value);
		}
		return list;
	}

	private static String column(Column c) {
		String name = "*".equals(c.getColumnName()) ? "*" : quote(c.getColumnName());
		return c.getTableAlias() == null ? name : quote(c.getTableAlias()) + "." + name;
	}

	/** An identifier quoted in upper case, as H2 stores unquoted names. */
	public static String quote(String identifier) {
		return "\"" + identifier.toUpperCase().replace("\"", "\"\"") + "\"";
	}
}
