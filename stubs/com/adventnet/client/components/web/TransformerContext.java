// Stand-in for the host's cell transformer context: one cell of one row of a table view.
package com.adventnet.client.components.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.Row;

import java.util.Map;
import java.util.TreeMap;

public class TransformerContext {
	private ViewContext viewContext;
	private Row columnConfigRow;
	private Object propertyValue;
	private final Map<String, Object> associatedPropertyValues = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public ViewContext getViewContext() {
		return viewContext;
	}

	public void setViewContext(ViewContext viewContext) {
		this.viewContext = viewContext;
	}

	/** The column's configuration row (COLUMNALIAS names the column). */
	public Row getColumnConfigRow() {
		return columnConfigRow;
	}

	public void setColumnConfigRow(Row columnConfigRow) {
		this.columnConfigRow = columnConfigRow;
	}

	/** The cell's own value. */
	public Object getPropertyValue() {
		return propertyValue;
	}

	public void setPropertyValue(Object propertyValue) {
		this.propertyValue = propertyValue;
	}

	/** Another column of the same row, by name (any case); "TABLE.COLUMN" also finds a plain COLUMN. */
	public Object getAssociatedPropertyValue(String name) {
		if (associatedPropertyValues.containsKey(name)) {
			return associatedPropertyValues.get(name);
		}
		int dot = name.lastIndexOf('.');
		return dot < 0 ? null : associatedPropertyValues.get(name.substring(dot + 1));
	}

	/** Fills the row's values, column name to value. */
	public void setAssociatedPropertyValues(Map<String, Object> rowValues) {
		associatedPropertyValues.clear();
		associatedPropertyValues.putAll(rowValues);
	}
}
