// Stand-in for the host's default cell transformer: the cell shows its own value.
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;

public class DefaultTransformer {
	public void renderCell(TransformerContext context) {
		if (context instanceof TableTransformerContext) {
			((TableTransformerContext) context).getRenderedAttributes().put("VALUE", context.getPropertyValue());
		}
	}
}
