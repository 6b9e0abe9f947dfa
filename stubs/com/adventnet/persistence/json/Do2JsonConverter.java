// Stand-in for the host's data object to JSON converter: {"table": [{"column": "value", ...}, ...]} in lower case, values as strings.
package com.adventnet.persistence.json;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

public class Do2JsonConverter {
	/** One array per table, keyed by the table name in lower case; each row an object of its non-null values as strings. */
	public static JSONObject getJsonObject(DataObject dataObject) throws DataAccessException {
		JSONObject json = new JSONObject();
		if (dataObject == null) {
			return json;
		}
		for (String table : dataObject.getTableNames()) {
			JSONArray rows = new JSONArray();
			Iterator<Row> it = dataObject.getRows(table);
			while (it.hasNext()) {
				Row row = it.next();
				JSONObject r = new JSONObject();
				for (String column : row.getColumns()) {
					Object v = row.get(column);
					if (v != null) {
						r.put(column.toLowerCase(), v.toString());
					}
				}
				rows.put(r);
			}
			json.put(table.toLowerCase(), rows);
		}
		return json;
	}
}
