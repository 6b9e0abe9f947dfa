// Stand-in for the host's view controller base: the view's SQL from table ACSQLString with ${VARIABLE}s filled.
package com.adventnet.client.view.web;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DefaultViewController {
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{(\\w+)\\}");

	/** Keeps the context on the request (attribute VIEW_CTX) for the page code that reads it. */
	public void updateViewModel(ViewContext viewCtx) throws Exception {
		if (viewCtx.getRequest() != null) {
			viewCtx.getRequest().setAttribute("VIEW_CTX", viewCtx);
		}
	}

	/** The view's SQL template (ACSQLString.SQL_STRING) with each ${NAME} replaced by getVariableValue; null for an unknown view. */
	public String getSQLString(ViewContext viewCtx) throws Exception {
		String template = null;
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT SQL_STRING FROM ACSQLString WHERE VIEWNAME = ?")) {
			ps.setString(1, viewCtx.getModel().getViewName());
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					template = rs.getString(1);
				}
			}
		}
		if (template == null) {
			return null;
		}
		Matcher m = VARIABLE.matcher(template);
		StringBuilder sql = new StringBuilder();
		while (m.find()) {
			m.appendReplacement(sql, Matcher.quoteReplacement(String.valueOf(getVariableValue(viewCtx, m.group(1)))));
		}
		m.appendTail(sql);
		return sql.toString();
	}

	/** A criteria variable the subclass does not fill matches every row. */
	public String getVariableValue(ViewContext viewCtx, String variableName) {
		return "(1 = 1)";
	}
}
