// Stand-in for the host's table view controller: a subclass may hand the view a SelectQuery instead of SQL.
package com.adventnet.client.components.table;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.SelectQuery;

public class CSRTableController extends DefaultViewController {
	/** No SelectQuery of its own: null tells the dispatcher to run getSQLString instead. */
	protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		return null;
	}

	/** The dispatcher's entry to the protected hook. */
	public SelectQuery getSelectQuery(ViewContext viewCtx) throws Exception {
		return fetchAndCacheSelectQuery(viewCtx);
	}
}
