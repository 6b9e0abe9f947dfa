// Stand-in for the host's delete query: deletes the rows of one table that match a criteria.
package com.adventnet.ds.query;

public interface DeleteQuery {
	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	String getTableName();
}
