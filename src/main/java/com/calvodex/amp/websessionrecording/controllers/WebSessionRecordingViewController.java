/*
 * Supplies the table query for two recorded-session views: an audit list, and a delete-approval
 * list scoped to the current user. Every other view gets the default CSRTableController query.
 */
package com.calvodex.amp.websessionrecording.controllers;

import com.adventnet.client.components.table.CSRTableController;
import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.passtrix.PersistenceHandler;
import com.calvodex.amp.websessionrecording.utils.WebSessionDbUtils;

import javax.servlet.http.HttpServletRequest;

public class WebSessionRecordingViewController extends CSRTableController implements WebConstants {

    @Override
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        Long userId;
        String viewName = viewCtx.getModel().getViewName();
        HttpServletRequest request = viewCtx.getRequest();
        // The user ID is looked up for every view, but only the delete-approval query uses it.
        userId = PersistenceHandler.getUserId(request);

        if("ACWebsiteRecordedSession".equals(viewName)){
            return WebSessionDbUtils.getAuditViewQuery();
        }else if ("WebsiteRecordedSessionDeleteApproval".equals(viewName)){
            return WebSessionDbUtils.getDeleteViewQuery(userId);
        }
        return super.fetchAndCacheSelectQuery(viewCtx);
    }
}
