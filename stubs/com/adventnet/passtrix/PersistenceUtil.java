// Stand-in for the host's persistence helper: the number of rows a select query yields.
package com.adventnet.passtrix;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;

import java.util.ArrayList;
import java.util.List;

public class PersistenceUtil {

	public static long getRowCount(SelectQuery query) {
		List<Object> params = new ArrayList<>();
		String sql = "SELECT COUNT(*) FROM (" + RelationalAPI.getInstance().getSelectSQL(query, params) + ") AS COUNTED";
		return PMPUtils.queryLong(sql, params.toArray());
	}
}
