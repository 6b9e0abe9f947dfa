// Stand-in for the host's template helper: makes a search value safe inside a quoted SQL literal.
package com.adventnet.client.tpl;

public class TemplateAPI {
	public static String getEscapedSearchString(String value) {
		return value == null ? null : value.replace("'", "''");
	}
}
