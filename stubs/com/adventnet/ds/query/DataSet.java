// Stand-in for the host's data set: the open result of a select query, read row by row by column label.
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DataSet implements AutoCloseable {
	private final Statement statement;
	private final ResultSet resultSet;

	public DataSet(Statement statement, ResultSet resultSet) {
		this.statement = statement;
		this.resultSet = resultSet;
	}

	public boolean next() throws SQLException {
		return resultSet.next();
	}

	public String getAsString(String columnLabel) throws SQLException {
		return resultSet.getString(columnLabel);
	}

	public Long getAsLong(String columnLabel) throws SQLException {
		long v = resultSet.getLong(columnLabel);
		return resultSet.wasNull() ? null : v;
	}

	public void close() throws SQLException {
		try {
			resultSet.close();
		} finally {
			statement.close();
		}
	}
}
