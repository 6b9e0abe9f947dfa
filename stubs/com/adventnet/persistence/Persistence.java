// Stand-in for the host's persistence: reads and writes rows of the H2 database through JDBC.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Persistence implements ReadOnlyPersistence {
	private static final Logger LOGGER = Logger.getLogger(Persistence.class.getName());
	private final RelationalAPI api = RelationalAPI.getInstance();

	public Persistence() {
	}

	// ---- reads ----

	/** Rows of every table of the query, split by the columns selected per table, one row per primary key. */
	public DataObject get(SelectQuery query) throws DataAccessException {
		List<Object> params = new ArrayList<>();
		String sql = api.getSelectSQL(query, params);
		Map<String, String> names = new HashMap<>();
		for (Table t : query.getTableList()) {
			names.put(t.getTableName().toUpperCase(), t.getTableName());
		}
		DataObject dobj = new DataObject();
		dobj.joins.addAll(query.getJoins());
		try (Connection conn = api.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			api.setParameters(ps, params);
			LOGGER.log(Level.FINEST, "{0} {1}", new Object[] { sql, params });
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				Map<String, List<Integer>> tableColumns = new LinkedHashMap<>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					String table = md.getTableName(i);
					if (table != null && !table.isEmpty()) {
						tableColumns.computeIfAbsent(table.toUpperCase(), k -> new ArrayList<>()).add(i);
					}
				}
				Map<String, List<String>> keys = new HashMap<>();
				Map<String, Set<List<Object>>> seen = new HashMap<>();
				for (String table : tableColumns.keySet()) {
					keys.put(table, primaryKey(conn, table));
					seen.put(table, new HashSet<>());
				}
				while (rs.next()) {
					for (Map.Entry<String, List<Integer>> e : tableColumns.entrySet()) {
						String table = e.getKey();
						Row row = new Row(names.getOrDefault(table, table));
						boolean any = false;
						for (int i : e.getValue()) {
							Object v = read(rs, i);
							any |= v != null;
							row.set(md.getColumnName(i), v);
						}
						if (!any || !seen.get(table).add(rowKey(row, keys.get(table)))) {
							continue;
						}
						row.original = new LinkedHashMap<>(row.values());
						dobj.addFetchedRow(row);
					}
				}
			}
		} catch (SQLException | RuntimeException e) {
			throw new DataAccessException("Query failed: " + sql + " " + params + ": " + e.getMessage(), e);
		}
		return dobj;
	}

	public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.addSelectColumn(Column.getColumn(tableName, "*"));
		query.setCriteria(criteria);
		return get(query);
	}

	/** Rows of the table whose values equal the values set in the condition row. */
	public DataObject get(String tableName, Row condition) throws DataAccessException {
		Criteria criteria = null;
		for (Map.Entry<String, Object> e : condition.values().entrySet()) {
			if (e.getValue() != null) {
				Criteria c = new Criteria(Column.getColumn(tableName, e.getKey()), e.getValue(), 0);
				criteria = criteria == null ? c : criteria.and(c);
			}
		}
		return get(tableName, criteria);
	}

	// ---- writes ----

	/** Writes the rows added, changed and deleted in the data object; added rows get their generated keys. */
	public DataObject add(DataObject dataObject) throws DataAccessException {
		return update(dataObject);
	}

	/** Writes the rows added, changed and deleted in the data object; added rows get their generated keys. */
	public DataObject update(DataObject dataObject) throws DataAccessException {
		try (Connection conn = api.getConnection()) {
			conn.setAutoCommit(false);
			try {
				for (Row row : dataObject.added) {
					insert(conn, row);
				}
				List<Row> changed = new ArrayList<>(dataObject.updated);
				changed.addAll(dataObject.changedFetchedRows());
				for (Row row : changed) {
					updateRow(conn, row);
				}
				for (Row row : dataObject.deleted) {
					deleteRow(conn, row);
				}
				conn.commit();
			} catch (SQLException | RuntimeException | DataAccessException e) {
				conn.rollback();
				throw e;
			}
		} catch (SQLException | RuntimeException e) {
			throw new DataAccessException("Write failed: " + e.getMessage(), e);
		}
		dataObject.clearChanges();
		return dataObject;
	}

	/** Runs the update query; returns the number of rows changed. */
	public int update(UpdateQuery query) throws DataAccessException {
		String table = query.getTableName();
		try (Connection conn = api.getConnection()) {
			Map<String, Integer> types = columnTypes(conn, table);
			List<Object> params = new ArrayList<>();
			StringBuilder sql = new StringBuilder("UPDATE ").append(RelationalAPI.quote(table)).append(" SET ");
			int i = 0;
			for (Map.Entry<String, Object> e : query.getUpdateColumns().entrySet()) {
				sql.append(i++ > 0 ? ", " : "").append(RelationalAPI.quote(e.getKey())).append(" = ?");
				params.add(convert(e.getValue(), types.get(e.getKey().toUpperCase())));
			}
			if (query.getCriteria() != null) {
				sql.append(" WHERE ").append(api.getCriteriaSQL(query.getCriteria(), params));
			}
			return execute(conn, sql.toString(), params);
		} catch (SQLException | RuntimeException e) {
			throw new DataAccessException("Update of " + table + " failed: " + e.getMessage(), e);
		}
	}

	/** Deletes the rows of the criteria's table that match it; returns the number of rows deleted. */
	public int delete(Criteria criteria) throws DataAccessException {
		Criteria c = criteria;
		while (c.getOperator() != null) {
			c = c.getLeftCriteria();
		}
		return delete(c.getColumn().getTableAlias(), criteria);
	}

	public int delete(DeleteQuery query) throws DataAccessException {
		return delete(query.getTableName(), query.getCriteria());
	}

	private int delete(String table, Criteria criteria) throws DataAccessException {
		List<Object> params = new ArrayList<>();
		String sql = "DELETE FROM " + RelationalAPI.quote(table);
		try (Connection conn = api.getConnection()) {
			if (criteria != null) {
				sql += " WHERE " + api.getCriteriaSQL(criteria, params);
			}
			return execute(conn, sql, params);
		} catch (SQLException | RuntimeException e) {
			throw new DataAccessException("Delete from " + table + " failed: " + e.getMessage(), e);
		}
	}

	private void insert(Connection conn, Row row) throws SQLException {
		String table = row.getTableName();
		Map<String, Integer> types = columnTypes(conn, table);
		List<String> pk = primaryKey(conn, table);
		List<String> columns = new ArrayList<>();
		List<Object> params = new ArrayList<>();
		for (Map.Entry<String, Object> e : row.values().entrySet()) {
			if (e.getValue() != null) {
				Object v = convert(e.getValue(), types.get(e.getKey()));
				e.setValue(v);
				columns.add(RelationalAPI.quote(e.getKey()));
				params.add(v);
			}
		}
		String sql = "INSERT INTO " + RelationalAPI.quote(table)
				+ (columns.isEmpty() ? " DEFAULT VALUES" : " (" + String.join(", ", columns) + ") VALUES (" + "?, ".repeat(columns.size() - 1) + "?)");
		LOGGER.log(Level.FINEST, "{0} {1}", new Object[] { sql, params });
		try (PreparedStatement ps = pk.isEmpty() ? conn.prepareStatement(sql) : conn.prepareStatement(sql, pk.toArray(new String[0]))) {
			api.setParameters(ps, params);
			ps.executeUpdate();
			if (pk.isEmpty()) {
				return;
			}
			try (ResultSet keys = ps.getGeneratedKeys()) {
				if (keys.next()) {
					for (int i = 0; i < pk.size(); i++) {
						if (row.get(pk.get(i)) == null) {
							row.set(pk.get(i), read(keys, i + 1));
						}
					}
				}
			}
		}
		// Read the stored row back, so that defaults and generated values are in it with their column types.
		List<Object> keyValues = new ArrayList<>();
		StringBuilder where = new StringBuilder();
		for (String k : pk) {
			where.append(where.length() > 0 ? " AND " : "").append(RelationalAPI.quote(k)).append(" = ?");
			keyValues.add(row.get(k));
		}
		if (keyValues.contains(null)) {
			return;
		}
		try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM " + RelationalAPI.quote(table) + " WHERE " + where)) {
			api.setParameters(ps, keyValues);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
						row.set(rs.getMetaData().getColumnName(i), read(rs, i));
					}
				}
			}
		}
		row.original = new LinkedHashMap<>(row.values());
	}

	private void updateRow(Connection conn, Row row) throws SQLException, DataAccessException {
		String table = row.getTableName();
		Map<String, Integer> types = columnTypes(conn, table);
		List<String> pk = primaryKey(conn, table);
		List<Object> params = new ArrayList<>();
		StringBuilder sql = new StringBuilder("UPDATE ").append(RelationalAPI.quote(table)).append(" SET ");
		int n = 0;
		for (Map.Entry<String, Object> e : row.values().entrySet()) {
			boolean changed = row.original == null ? !pk.contains(e.getKey())
					: !row.original.containsKey(e.getKey()) || !DataObject.valuesEqual(row.original.get(e.getKey()), e.getValue());
			if (changed) {
				Object v = convert(e.getValue(), types.get(e.getKey()));
				e.setValue(v);
				sql.append(n++ > 0 ? ", " : "").append(RelationalAPI.quote(e.getKey())).append(" = ?");
				params.add(v);
			}
		}
		if (n == 0) {
			return;
		}
		sql.append(" WHERE ").append(whereRow(row, pk, params));
		execute(conn, sql.toString(), params);
		row.original = new LinkedHashMap<>(row.values());
	}

	private void deleteRow(Connection conn, Row row) throws SQLException, DataAccessException {
		List<Object> params = new ArrayList<>();
		String where = whereRow(row, primaryKey(conn, row.getTableName()), params);
		execute(conn, "DELETE FROM " + RelationalAPI.quote(row.getTableName()) + " WHERE " + where, params);
	}

	/** Condition on the row's primary key as read (or on all values read when the table has none). */
	private static String whereRow(Row row, List<String> pk, List<Object> params) throws DataAccessException {
		Map<String, Object> source = row.original != null ? row.original : row.values();
		List<String> keyColumns = pk.isEmpty() ? new ArrayList<>(source.keySet()) : pk;
		if (keyColumns.isEmpty() || (pk.isEmpty() && row.original == null)) {
			throw new DataAccessException("Cannot identify the row " + row + " in the database");
		}
		StringBuilder where = new StringBuilder();
		for (String k : keyColumns) {
			Object v = source.get(k);
			if (v == null && !pk.isEmpty()) {
				throw new DataAccessException("The row " + row + " has no value for key column " + k);
			}
			where.append(where.length() > 0 ? " AND " : "").append(RelationalAPI.quote(k)).append(v == null ? " IS NULL" : " = ?");
			if (v != null) {
				params.add(v);
			}
		}
		return where.toString();
	}

	private int execute(Connection conn, String sql, List<Object> params) throws SQLException {
		LOGGER.log(Level.FINEST, "{0} {1}", new Object[] { sql, params });
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			api.setParameters(ps, params);
			return ps.executeUpdate();
		}
	}

	// ---- schema and values ----

	static List<String> primaryKey(Connection conn, String table) throws SQLException {
		Map<Short, String> ordered = new java.util.TreeMap<>();
		try (ResultSet rs = conn.getMetaData().getPrimaryKeys(null, null, table.toUpperCase())) {
			while (rs.next()) {
				ordered.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME").toUpperCase());
			}
		}
		return new ArrayList<>(ordered.values());
	}

	/** Column name (upper case) to its java.sql.Types type. */
	static Map<String, Integer> columnTypes(Connection conn, String table) throws SQLException {
		Map<String, Integer> types = new HashMap<>();
		DatabaseMetaData md = conn.getMetaData();
		try (ResultSet rs = md.getColumns(null, null, table.toUpperCase(), null)) {
			while (rs.next()) {
				types.put(rs.getString("COLUMN_NAME").toUpperCase(), rs.getInt("DATA_TYPE"));
			}
		}
		return types;
	}

	private static List<Object> rowKey(Row row, List<String> pk) {
		List<Object> key = new ArrayList<>();
		boolean hasPk = !pk.isEmpty() && row.getColumns().containsAll(pk);
		for (String c : hasPk ? pk : row.getColumns()) {
			key.add(row.get(c));
		}
		return key;
	}

	/** A database value as the callers read it: Long for BIGINT, Integer for INT/SMALLINT, String for text, etc. */
	static Object read(ResultSet rs, int i) throws SQLException {
		Object v = rs.getObject(i);
		if (v instanceof Clob) {
			return rs.getString(i);
		}
		if (v instanceof Blob) {
			return rs.getBytes(i);
		}
		if (v instanceof Short || v instanceof Byte) {
			return ((Number) v).intValue();
		}
		return v;
	}

	/** A value given by a caller converted to the Java type of the column it is written to. */
	static Object convert(Object v, Integer sqlType) {
		if (v == null || sqlType == null) {
			return v;
		}
		String s = v.toString().trim();
		switch (sqlType) {
		case Types.BIGINT:
			return v instanceof Number ? Long.valueOf(((Number) v).longValue()) : v instanceof Boolean ? Long.valueOf((Boolean) v ? 1 : 0) : Long.valueOf(s);
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
			return v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : v instanceof Boolean ? Integer.valueOf((Boolean) v ? 1 : 0) : Integer.valueOf(s);
		case Types.BOOLEAN:
		case Types.BIT:
			if (v instanceof Boolean) {
				return v;
			}
			return v instanceof Number ? ((Number) v).intValue() != 0 : "true".equalsIgnoreCase(s) || "1".equals(s);
		case Types.VARCHAR:
		case Types.CHAR:
		case Types.LONGVARCHAR:
		case Types.CLOB:
		case Types.NVARCHAR:
		case Types.NCHAR:
			return v instanceof String ? v : v.toString();
		case Types.TIMESTAMP:
			if (v instanceof Timestamp) {
				return v;
			}
			if (v instanceof java.util.Date) {
				return new Timestamp(((java.util.Date) v).getTime());
			}
			if (v instanceof Number) {
				return new Timestamp(((Number) v).longValue());
			}
			return s.matches("-?\\d+") ? new Timestamp(Long.parseLong(s)) : Timestamp.valueOf(s);
		default:
			return v;
		}
	}
}
