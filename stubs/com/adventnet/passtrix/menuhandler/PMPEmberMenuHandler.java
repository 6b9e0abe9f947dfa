// Stand-in for the host's table-view menu handler base: row menu items open to a signed-in user, with empty extra options.
package com.adventnet.passtrix.menuhandler;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;

import org.json.JSONObject;

public class PMPEmberMenuHandler {
	public void initMenuHandler(ViewContext vc) {
	}

	/** 1 when the view is rendered for a signed-in user (the item is accessible), else 0. */
	public int handleMenuItem(String menuItemId, ViewContext vc, TransformerContext tc) {
		return vc != null && vc.getRequest() != null && vc.getRequest().getRemoteUser() != null ? 1 : 0;
	}

	/** A new object for the subclass to fill. */
	public JSONObject getExtraOptions(String menuItemId, ViewContext vc, TransformerContext tc) throws Exception {
		return new JSONObject();
	}

	public JSONObject getRenderingAttrForMenu(ViewContext vc, TransformerContext tc) throws Exception {
		return null;
	}
}
