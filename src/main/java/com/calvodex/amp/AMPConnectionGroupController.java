/*
 * Adjusts SQL template variables for the ConnectionGroupView. For that view it replaces
 * USERIDCRITERIA with a clause that keeps only the logged-in user's rows. Other views and
 * variables keep the parent controller's value, and getSQLString only delegates to the parent.
 */
package com.calvodex.amp;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.passtrix.client.controller.pmpcontroller.PMPEmberSqlViewController;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

public class AMPConnectionGroupController extends PMPEmberSqlViewController{

	@Override
	public String getVariableValue(ViewContext viewCtx, String variableName) {
		String variableValue = super.getVariableValue(viewCtx, variableName);
		String viewName = viewCtx.getModel().getViewName();
		if("ConnectionGroupView".equals(viewName)){
			if("USERIDCRITERIA".equals(variableName)){
				// The id is concatenated as text, so a user with id 7 gives "(USER_ID = 7)".
				variableValue = "(USER_ID = "+PasstrixliteUtil.getUserId()+")";
			}
		}
		return variableValue;
	}

	@Override
	public String getSQLString(ViewContext viewCtx) throws Exception {
		return super.getSQLString(viewCtx);
	}
	

}
