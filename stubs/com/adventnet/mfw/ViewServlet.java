// Stand-in for the host's table-view dispatcher: /view/<viewName> runs the view's controller, transformer and menu handler and returns the rows as JSON.
package com.adventnet.mfw;

import com.adventnet.client.components.table.CSRTableController;
import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.passtrix.client.controller.pmpcontroller.PMPEmberSqlViewController;
import com.adventnet.passtrix.menuhandler.PMPEmberMenuHandler;
import com.adventnet.persistence.Row;
import com.calvodex.amp.AMPConnectionGroupController;
import com.calvodex.amp.AMPController;
import com.calvodex.amp.menuhandler.AMPMenuHandler;
import com.calvodex.amp.transformer.AMPViewTransformer;
import com.calvodex.amp.websessionrecording.controllers.WebSessionRecordingController;
import com.calvodex.amp.websessionrecording.controllers.WebSessionRecordingViewController;
import com.calvodex.amp.websessionrecording.menuhandler.WebSessionHandler;
import org.json.JSONArray;
import org.json.JSONObject;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ViewServlet extends HttpServlet {
	private static final Logger LOGGER = Logger.getLogger(ViewServlet.class.getName());

	/** The host's view table: controller, cell transformer, menu handler and the row menu items of each view. */
	private record View(Supplier<DefaultViewController> controller, DefaultTransformer transformer, PMPEmberMenuHandler menu, String... items) {
	}

	private static final Map<String, View> VIEWS = Map.ofEntries(
			Map.entry("ConnectionGroupView", new View(AMPConnectionGroupController::new, new DefaultTransformer(), new AMPMenuHandler(),
					"GroupAssociationMenuItem", "GroupActionMenuItem")),
			Map.entry("GroupAssociationTableView", new View(AMPController::new, new AMPViewTransformer(), new AMPMenuHandler(),
					"AssociateMenuItem", "DissociateMenuItem")),
			Map.entry("GroupPasswordsAMP", new View(PMPEmberSqlViewController::new, new AMPViewTransformer(), null)),
			Map.entry("CommandsTableView", new View(AMPController::new, new AMPViewTransformer(), new AMPMenuHandler(),
					"commandsDetailsMenuItem", "editCommandsMenuItem", "deleteCommandsMenuItem")),
			Map.entry("CommandsGroupTableView", new View(AMPController::new, new AMPViewTransformer(), new AMPMenuHandler(),
					"commandGroupDetailsMenuItem", "commandGroupEditMenuItem", "commandGroupDeleteMenuItem")),
			Map.entry("CommandsTableViewInCard", new View(AMPController::new, new AMPViewTransformer(), null)),
			Map.entry("ACWebsiteRecordedSession", new View(WebSessionRecordingViewController::new, new DefaultTransformer(), new WebSessionHandler(),
					"WebSessionPlayMenuItem", "WebSessionDeletePlayMenuItem")),
			Map.entry("WebsiteRecordedSessionDeleteApproval", new View(WebSessionRecordingViewController::new, new DefaultTransformer(),
					new WebSessionHandler(), "WebSessionPlayDeleteApproveMenuItem", "WebSessionPlayDeleteRejectMenuItem")),
			Map.entry("WebSessionRecording", new View(WebSessionRecordingController::new, null, null)),
			Map.entry("WebSessionRecordingStorageDialog", new View(WebSessionRecordingController::new, null, null)),
			Map.entry("WebSessionRecordingStorageDisableDialog", new View(WebSessionRecordingController::new, null, null)),
			Map.entry("remoteAppTableView", new View(DefaultViewController::new, new DefaultTransformer(), new AMPMenuHandler(),
					"EditRemoteAppMenuItem", "DeleteRemoteAppMenuItem", "AssociateConnectionsMenuItem", "DiscoverRemoteAppMenuItemId")));

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String path = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
		String viewName = path.endsWith(".ec") ? path.substring(0, path.length() - 3) : path;
		View view = VIEWS.get(viewName);
		if (view == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Unknown view " + viewName);
			return;
		}
		try {
			ViewContext ctx = new ViewContext(viewName, req);
			if ("GroupAssociationTableView".equals(viewName) && req.getParameter("SELFILTER") == null) {
				ctx.setStateParameter("SELFILTER", "ALLCONNECTIONS"); // the view's default filter
			}
			DefaultViewController controller = view.controller().get();
			controller.updateViewModel(ctx);
			JSONObject result;
			if (controller instanceof WebSessionRecordingController) {
				result = ((WebSessionRecordingController) controller).getModelAsJSON(ctx);
			} else {
				result = rows(view, ctx, controller);
			}
			resp.setContentType("application/json;charset=UTF-8");
			resp.getWriter().write(result.toString());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "View failed: " + viewName, e);
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
		}
	}

	/** {"viewName", "columns": [...], "rows": [{"cells": {column: rendered attributes}, "menu": {item: options}}]} */
	private static JSONObject rows(View view, ViewContext ctx, DefaultViewController controller) throws Exception {
		SelectQuery query = controller instanceof CSRTableController ? ((CSRTableController) controller).getSelectQuery(ctx) : null;
		List<Object> params = new ArrayList<>();
		String sql = query != null ? RelationalAPI.getInstance().getSelectSQL(query, params) : controller.getSQLString(ctx);
		if (sql == null) {
			throw new IllegalStateException("No SQL for view " + ctx.getModel().getViewName());
		}
		if (view.menu() != null) {
			view.menu().initMenuHandler(ctx);
		}
		JSONArray rows = new JSONArray();
		List<String> columns = new ArrayList<>();
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			RelationalAPI.getInstance().setParameters(ps, params);
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					columns.add(md.getColumnLabel(i));
				}
				while (rs.next()) {
					Map<String, Object> values = new LinkedHashMap<>();
					for (int i = 1; i <= columns.size(); i++) {
						values.put(columns.get(i - 1), rs.getObject(i));
					}
					JSONObject cells = new JSONObject();
					for (String column : columns) {
						TableTransformerContext tc = context(ctx, values);
						Row config = new Row("ACColumnConfiguration");
						config.set("COLUMNALIAS", column);
						tc.setColumnConfigRow(config);
						tc.setPropertyValue(values.get(column));
						view.transformer().renderCell(tc);
						cells.put(column, new JSONObject(tc.getRenderedAttributes()));
					}
					JSONObject menu = new JSONObject();
					for (String item : view.items()) {
						TableTransformerContext tc = context(ctx, values);
						if (view.menu().handleMenuItem(item, ctx, tc) == 1) {
							menu.put(item, view.menu().getExtraOptions(item, ctx, tc));
						}
					}
					rows.put(new JSONObject().put("cells", cells).put("menu", menu));
				}
			}
		}
		return new JSONObject().put("viewName", ctx.getModel().getViewName()).put("columns", columns).put("rows", rows);
	}

	private static TableTransformerContext context(ViewContext ctx, Map<String, Object> values) {
		TableTransformerContext tc = new TableTransformerContext();
		tc.setViewContext(ctx);
		tc.setAssociatedPropertyValues(values);
		return tc;
	}
}
