// Stand-in for the host's persistence start-up: creates the schema on an empty database and says whether this was a cold start.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PersistenceInitializer {
	private static final Logger LOGGER = Logger.getLogger(PersistenceInitializer.class.getName());
	/** Schema scripts on the classpath, run in this order on an empty database. */
	private static final String[] SCRIPTS = { "host-schema.sql", "amp-schema.sql" };
	private static volatile boolean coldStart;

	/** True when initialize() found the database without tables and created the schema. */
	public static boolean isColdStart() {
		return coldStart;
	}

	/** Runs the schema scripts when the database has no tables yet; then isColdStart() answers true. */
	public static synchronized void initialize() throws SQLException {
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
			try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'")) {
				rs.next();
				if (rs.getLong(1) > 0) {
					coldStart = false;
					return;
				}
			}
			for (String script : SCRIPTS) {
				if (PersistenceInitializer.class.getClassLoader().getResource(script) == null) {
					LOGGER.log(Level.WARNING, "Schema script {0} is not on the classpath", script);
					continue;
				}
				LOGGER.log(Level.INFO, "Running schema script {0}", script);
				st.execute("RUNSCRIPT FROM 'classpath:/" + script + "' CHARSET 'UTF-8'");
			}
			coldStart = true;
		}
	}
}
