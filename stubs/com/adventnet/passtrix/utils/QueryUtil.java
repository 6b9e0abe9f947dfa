// Stand-in for the host's raw SQL helper: runs SQL on a JDBC connection, values bound as ? parameters.
package com.adventnet.passtrix.utils;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryUtil implements AutoCloseable {
	private static final Logger LOGGER = Logger.getLogger(QueryUtil.class.getName());
	private Connection connection;
	private final List<PreparedStatement> statements = new ArrayList<>();

	private Connection connection() throws SQLException {
		if (connection == null) {
			connection = RelationalAPI.getInstance().getConnection();
		}
		return connection;
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		return executeQuery(sql, new ArrayList<Object>());
	}

	/** Runs the query with params bound to its ? in order; the result set stays open until safeClose or close. */
	public ResultSet executeQuery(String sql, ArrayList<Object> params) throws SQLException {
		PreparedStatement ps = connection().prepareStatement(sql);
		statements.add(ps);
		RelationalAPI.getInstance().setParameters(ps, params == null ? new ArrayList<>() : params);
		return ps.executeQuery();
	}

	/** Closes the result set, then the statements and the connection of this object. */
	public void safeClose(ResultSet resultSet) {
		try {
			if (resultSet != null) {
				resultSet.close();
			}
		} catch (SQLException e) {
			LOGGER.log(Level.FINE, "closing result set", e);
		}
		close();
	}

	@Override
	public void close() {
		for (PreparedStatement ps : statements) {
			try {
				ps.close();
			} catch (SQLException e) {
				LOGGER.log(Level.FINE, "closing statement", e);
			}
		}
		statements.clear();
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				LOGGER.log(Level.FINE, "closing connection", e);
			}
			connection = null;
		}
	}

	// ---- one-shot helpers used by the other stand-ins of these packages ----

	/** The first column of every row. */
	public static List<Object> queryList(String sql, Object... args) {
		List<Object> values = new ArrayList<>();
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			bind(ps, args);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					values.add(rs.getObject(1));
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		return values;
	}

	/** The first column of the first row, or null. */
	public static Object queryValue(String sql, Object... args) {
		List<Object> values = queryList(sql, args);
		return values.isEmpty() ? null : values.get(0);
	}

	public static String queryString(String sql, Object... args) {
		Object value = queryValue(sql, args);
		return value == null ? null : value.toString();
	}

	public static Long queryLong(String sql, Object... args) {
		Object value = queryValue(sql, args);
		return value == null ? null : ((Number) value).longValue();
	}

	/** Runs an insert, update or delete; returns the row count. */
	public static int execute(String sql, Object... args) {
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			bind(ps, args);
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private static void bind(PreparedStatement ps, Object... args) throws SQLException {
		List<Object> params = new ArrayList<>();
		for (Object arg : args) {
			params.add(arg);
		}
		RelationalAPI.getInstance().setParameters(ps, params);
	}
}
