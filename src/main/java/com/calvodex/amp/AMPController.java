/*
 * Supplies SQL template variables and search clauses for GroupAssociationTableView and
 * CommandsTableViewInCard. getVariableValue turns each variable name into a criteria fragment.
 * getSQLString takes the parent's query and appends LIKE conditions built from the comma-separated
 * SEARCH_COLUMN and SEARCH_VALUE lists, which are paired by position. Both lists are read from URL
 * state first and from request parameters otherwise.
 */
package com.calvodex.amp;

import com.adventnet.client.tpl.TemplateAPI;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.controller.pmpcontroller.PMPEmberFilterSqlViewController;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.edition.FeatureEditionMapper;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.passtrix.role.util.RoleUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AMPController extends PMPEmberFilterSqlViewController {
	private static Logger logger = Logger.getLogger(AMPController.class.getName());
	public AMPController() {
	}

	@Override
	public String getVariableValue(ViewContext viewCtx, String variableName) {
		String viewName = viewCtx.getModel().getViewName();
		// Match-all default, returned for views and variables not handled below so the template
		// leaves rows unfiltered.
		String value = "(1 = 1)";
		if ("GroupAssociationTableView".equals(viewName)) {
			HttpServletRequest request = viewCtx.getRequest();
			if ("GROUPCRITERIA".equals(variableName)) {
				String groupId = request.getParameter("CONNECTION_GROUP_ID");
				// only numeric ids may reach the SQL criteria
				if (groupId != null && !groupId.matches("\\d+")) {
					groupId = null;
				}

				// A missing or rejected id yields the text "GROUP_ID = null".
				value = "GROUP_ID" + " = " + groupId;
			} else if ("FILTERNAME".equals(variableName)) {
				String filterName = (String) viewCtx.getStateOrURLStateParameter("SELFILTER");
				// Filter names not listed here, or no filter, keep the match-all default.
				switch (filterName != null ? filterName : "ALLCONNECTIONS") {
					case "ALLCONNECTIONS":
					value = "(1 = 1)";
					break;
					case "MEMBER":
					value = "(ACCOUNT_ID IS NOT NULL)";
					break;
					case "NONMEMBER":
					value = "(ACCOUNT_ID IS NULL)";
					break;
				}
			} else if ("USERCONNECTIONTYPECRITERIA".equals(variableName)) {
				// In the RAM-only edition, a user whose role is not an admin role is limited to
				// the connection types AMPUtils returns for them. Admins, and every user in other
				// editions, get the match-all clause. If the lookup throws, the stack trace is
				// printed and the default "(1 = 1)" stays.
				Long userId = PersistenceHandler.getUserId(request);
				try {
					String roleName = PMPUserUtil.getUserRole(userId);
					if(FeatureEditionMapper.isRAMOnly() && !RoleUtil.isAdminRole(roleName)){
						// The type names are joined with commas into the IN list, so names a and b
						// give "CONNECTION_TYPE_ID IN (a,b)".
						String usercri =String.join(",", AMPUtils.getUserBasedConnectionTypesNames(userId,false));
						value = "AMP_CONNECTION_DETAILS.CONNECTION_TYPE_ID IN (" +usercri+")";
					}else{
						value = "(1 = 1)";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if("CommandsTableViewInCard".equals(viewName)) {
			HttpServletRequest request = viewCtx.getRequest();
			if ("COMMANDS_GROUP_ID".equals(variableName)) {
				String commandsGroupId = request.getParameter("COMMANDS_GROUP_ID");
				// only numeric ids may reach the SQL criteria
				if (commandsGroupId != null && !commandsGroupId.matches("\\d+")) {
					commandsGroupId = null;
				}

				// Unlike the other variables, this one returns the bare id, or null when the id is
				// missing or non-numeric, in place of the match-all default.
				value = commandsGroupId;
			}
		}
		// Logged at FINE, so it appears only when that level is enabled for this logger.
		logger.fine("com.calvodex.amp.AMPController VARIABLE - (" + variableName + ") " + "VALUE " + value);
		return value;
	}

	@Override
	public String getSQLString(ViewContext viewCtx) throws Exception {
		String viewName = viewCtx.getModel().getViewName();
		String sqlQuery = super.getSQLString(viewCtx);
        // A URL state parameter takes precedence over a request parameter of the same name.
        String searchColumns = (String) viewCtx.getURLStateParameter("SEARCH_COLUMN");
        if (searchColumns == null) {
            searchColumns = viewCtx.getRequest().getParameter("SEARCH_COLUMN");
        }
        String searchValues = (String) viewCtx.getURLStateParameter("SEARCH_VALUE");
        if (searchValues == null) {
        	searchValues = viewCtx.getRequest().getParameter("SEARCH_VALUE");
        }
		if ("GroupAssociationTableView".equals(viewName)) {
			if (searchColumns != null && searchValues != null) {
				// Splitting on commas means a value can't itself contain a comma; the second value
				// goes with the second column, and so on.
				String[] columnNames = searchColumns.split(",");
				String[] columnValues = searchValues.split(",");
				StringBuilder searchCriteria = new StringBuilder();
				for (int index = 0; index < columnNames.length; index++) {
					// The value is wrapped in % for a substring match before escaping, e.g. "web"
					// becomes "%web%".
					// A column without a value (split drops trailing empty ones) matches any text.
					String valueMatch = "%" + (index < columnValues.length ? columnValues[index] : "") + "%";
					// Both escaping steps run after the % wrapping, so they see the wildcards as
					// well.
					valueMatch = ClientUtil.escapeSpecialCharacters(valueMatch);
					valueMatch = TemplateAPI.getEscapedSearchString(valueMatch);
					// Only the CONNECTION_NAME column, compared in any case, adds a condition, and
					// it is matched against RESOURCENAME; other column names are ignored.
					if("CONNECTION_NAME".equalsIgnoreCase(columnNames[index])) {
						// MSSQL and PostgreSQL get an AND with a single-quoted pattern; every
						// other database gets && with a double-quoted column and pattern.
						if (PersistenceHandler.isMSSQL) {
							searchCriteria
							.append(" AND ")
							.append("RESOURCENAME")
							.append(" LIKE '").append(valueMatch)
							.append("'");
						} else if (PersistenceHandler.isPGSQL) {
                                                        searchCriteria
                            .append(" AND ")
                            .append("RESOURCENAME")
                            .append(" LIKE '").append(valueMatch)
                            .append("'");
						} else {
							searchCriteria
							.append(" && ")
							.append("\"")
							.append("RESOURCENAME")
							.append("\"")
							.append(" LIKE ").append("\"").append(valueMatch).append("\"");
						}
					}
				}
				// Each fragment starts with its own conjunction and is added straight onto the end
				// of the parent query's text.
				sqlQuery = sqlQuery + searchCriteria.toString();
			}
			// Only on MSSQL is the ordering appended, and it comes after the search conditions.
			if(PersistenceHandler.isMSSQL) {
				sqlQuery=sqlQuery+new StringBuilder().append(" ").append(" ORDER BY CONNECTION_NAME");
			}
		} else if("CommandsTableViewInCard".equals(viewName)) {
			// Stays empty when no search was given, so the query is unchanged.
			String searchString = "";
			if (searchColumns != null && searchValues != null) {
				String[] columnNames = searchColumns.split(",");
				String[] columnValues = searchValues.split(",");
				for (int index = 0; index < columnNames.length; index++) {
					// column names go into the query unquoted, so accept plain identifiers only
					if (!columnNames[index].matches("[\\w.]+")) {
						continue;
					}
					String valueMatch = "%" + (index < columnValues.length ? columnValues[index] : "") + "%";
					valueMatch = ClientUtil.escapeSpecialCharacters(valueMatch);

					valueMatch = TemplateAPI.getEscapedSearchString(valueMatch);
					// Only PostgreSQL and MSSQL get search conditions in this view; on other
					// databases the columns are skipped.
					if (PersistenceHandler.isPGSQL || PersistenceHandler.isMSSQL) {
						if(searchString.isEmpty()){
							// The first accepted column opens a WHERE and later ones join with
							// AND. For example, columns NAME,DESC with values ls,list give a WHERE
							// on NAME and an AND on DESC, each with its %-wrapped value.
							searchString = " WHERE "+columnNames[index]+" like '"+valueMatch+"'";
						}else{
							searchString = searchString+ " AND "+columnNames[index]+" like '"+valueMatch+"'";
						}
					}							
				}
			}
			sqlQuery = sqlQuery+searchString;
		}
		return sqlQuery;
	}
	
}
