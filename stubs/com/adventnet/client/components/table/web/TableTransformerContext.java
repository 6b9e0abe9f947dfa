// Stand-in for the host's table cell context: adds the attributes a transformer renders for the cell.
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;

import java.util.HashMap;

public class TableTransformerContext extends TransformerContext {
	private final HashMap<String, Object> renderedAttributes = new HashMap<>();

	public HashMap<String, Object> getRenderedAttributes() {
		return renderedAttributes;
	}
}
