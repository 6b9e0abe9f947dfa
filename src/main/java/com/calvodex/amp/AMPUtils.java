/*
 * Static helpers behind the remote-access screens that read and write gateway attributes, remote
 * application records and their links to resources, per-user connection types, password-retrieval
 * audit rows, and JSON models for settings pages. Connection type names and ids are resolved
 * through two static maps filled once when the class loads, so every type lookup below depends on
 * that load having worked. Many methods build a query or a DataObject, pass it to
 * PersistenceHandler, and turn the rows into a JSONObject whose keys and "checked"/"selected"
 * strings drive the UI. Several write paths add audit entries. The remote app association code
 * also prunes share lists through RemoteAppUtil after it persists.
 */
package com.calvodex.amp;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPNotificationUtils;
import com.adventnet.passtrix.PMPReportUtils;
import com.adventnet.passtrix.PMPThreadLocal;
import com.adventnet.passtrix.PMPUIConstants;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.PersistenceUtil;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.azuread.AzureADUtil;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.ed.PassTrixEncryptionManager;
import com.adventnet.passtrix.edition.FeatureEditionMapper;
import com.adventnet.passtrix.mobileapi.PMPAPIUtil;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.passtrix.role.util.RoleUtil;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.adventnet.passtrix.utils.HAUtils;
import com.adventnet.passtrix.utils.HelpDeskUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.passtrix.utils.PasswordUtils;
import com.adventnet.passtrix.utils.StandAloneUtils;
import com.adventnet.passtrix.utils.UserUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.amp.audit.AMPAuditConstants;
import com.calvodex.amp.utils.RemoteAppUtil;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class AMPUtils {

	/**
	 * Maps connection type id to name. It is public and mutable, filled by the static block and
	 * read by getConnectionTypeName. If loading fails it stays empty and lookups return null.
	 */
	public static HashMap<Long, String> connectionTypeIdNameMap = new HashMap<Long, String>();

	/**
	 * Reverse of the id-to-name map, keyed by the names stored in the connection_type column.
	 * getConnectionTypeId, getConnectionSyncTypeId and the default-list and count helpers all read
	 * it.
	 */
	public static HashMap<String, Long> connectionTypeNameIdMap = new HashMap<String, Long>();

	private static Logger logger = Logger.getLogger(AMPUtils.class.getName());

	// Loads the connection type id/name lookup maps once per class load.
	static {
		try {
			// Entries are only added while both maps are still empty, so a second pass cannot add
			// the pairs twice.
			if (connectionTypeIdNameMap.isEmpty() && connectionTypeNameIdMap.isEmpty()) {
				DataObject connectionTypeIdNameDataObject = PersistenceHandler.getObjects("AMP_CONNECTION_TYPE_DETAILS", null);
				// The table is converted to JSON, where its rows sit in an array under the
				// lowercase table name. Each id arrives as a String, which is why it is parsed
				// into a Long.
				JSONObject connectionTypeIdNameJSON = Do2JsonConverter.getJsonObject(connectionTypeIdNameDataObject);
				JSONArray connectionTypeIdNameArray = (JSONArray) connectionTypeIdNameJSON.get("amp_connection_type_details");
				for (int i = 0; i < connectionTypeIdNameArray.length(); i++) {
					JSONObject jObj = (JSONObject) connectionTypeIdNameArray.get(i);
					Long connectionTypeId = Long.valueOf((String) jObj.get("connection_type_id"));
					String connectionTypeName = (String) jObj.get("connection_type");
					connectionTypeIdNameMap.put(connectionTypeId, connectionTypeName);
					connectionTypeNameIdMap.put(connectionTypeName, connectionTypeId);
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Builds the three action menu entries for a connection group (edit, advanced settings and
	 * delete), each opened as a dialog through emberAction. GROUP_ID must be present and numeric,
	 * or parseLong throws NumberFormatException before anything is built.
	 */
	public static JSONArray getConnectionGroupActionMenu(HttpServletRequest request) throws Exception {
		JSONArray connectionGroupActions = new JSONArray();
		JSONObject groupActionMenu = new JSONObject();
		Long groupId = Long.parseLong(request.getParameter("GROUP_ID"));
		String url = "EditConnectionGroup.ec?GROUP_ID=" + groupId;
		groupActionMenu.put("roleName", "EditConnectionGroup");
		groupActionMenu.put("title", I18NUtil.getMsg("java.amp.connection_group.edit_connection_group"));
		groupActionMenu.put("url", url);
		groupActionMenu.put("width", "800");
		groupActionMenu.put("emberAction", "invokeDialogBox");
		connectionGroupActions.put(groupActionMenu);

		groupActionMenu = new JSONObject();
		groupActionMenu.put("roleName", "ConnectionSetting");
		groupActionMenu.put("title", I18NUtil.getMsg("amp.scp.configure_advanced_settings"));
		// The advanced-settings entry is live only when the group has connection rows. A null
		// iterator from ConnectionGroupUtils turns it into a disabled entry with a hover tip and
		// no url.
		Iterator<Row> connections = ConnectionGroupUtils.getConnectionsRowForGroup(groupId);
		if (connections != null) {
			url = "ConfigureGroupAdvSettings.ec?GROUP_ID=" + groupId;
			groupActionMenu.put("url", url);
			groupActionMenu.put("width", "850");
			groupActionMenu.put("emberAction", "invokeDialogBox");
		} else {
			groupActionMenu.put("onMouseOverMethod",
					"Tip('" + I18N.getMsg("amp.connection_group.no_resource", new Object[0]) + "',this);");
			groupActionMenu.put("onMouseOutMethod", "UnTip(this);");
			groupActionMenu.put("class", "disable");
		}
		connectionGroupActions.put(groupActionMenu);

		groupActionMenu = new JSONObject();
		url = "DeleteConnectionGroupView.ec?GROUP_ID=" + groupId;
		groupActionMenu.put("roleName", "DeleteConnectionGroup");
		groupActionMenu.put("title", I18NUtil.getMsg("amp.connection_group.delete_group"));
		groupActionMenu.put("url", url);
		groupActionMenu.put("width", "500");
		groupActionMenu.put("emberAction", "invokeDialogBox");
		connectionGroupActions.put(groupActionMenu);

		return connectionGroupActions;
	}

	/**
	 * Parses each string with Long.parseLong in array order. A null array throws
	 * NullPointerException and any non-numeric entry throws NumberFormatException, so no partial
	 * list is returned. Example: {"4","17"} gives [4, 17].
	 */
	public static List<Long> convertStringArrayToLongList(String[] values) {
		List<Long> longArray = new ArrayList<>();
		for (String value : values) {
			longArray.add(Long.parseLong(value));
		}
		return longArray;
	}

	/**
	 * Returns the DOMAINNAME of the resource row, and if several rows come back the last one read
	 * wins. No row gives null. Any exception is swallowed and also gives null, so callers cannot
	 * tell the two cases apart.
	 */
	public static String getDomainName(Long resourceId) {
		try {
			DataObject resourceDO = PersistenceHandler.getObjects("Ptrx_Resource", "RESOURCEID", resourceId);
			Iterator it = resourceDO.getRows("Ptrx_Resource");
			String domainName = null;
			while (it.hasNext()) {
				com.adventnet.persistence.Row rw = (com.adventnet.persistence.Row) it.next();
				domainName = (String) rw.get("DOMAINNAME");
			}
			return domainName;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Looks up the account row by ACCOUNTID and returns its RESOURCEID, or null when no account
	 * row exists.
	 */
	public static Long getResourceId(Long accountId) throws Exception {
		Long resourceId = null;
		DataObject accountDO = PersistenceHandler.getObjects("Ptrx_Account", new Criteria(new Column("Ptrx_Account", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
		if (accountDO != null && accountDO.containsTable("Ptrx_Account")) {
			resourceId = (Long) accountDO.getFirstValue("Ptrx_Account", "RESOURCEID");
		}
		return resourceId;
	}

	/**
	 * Chains getResourceId into PersistenceHandler.getResourceName, so an unknown account passes a
	 * null id on to that call.
	 */
	public static String getResourceNameFromAccountId(Long accountId) throws Exception {
		Long resourceId = getResourceId(accountId);
		return PersistenceHandler.getResourceName(resourceId);
	}

	/**
	 * Writes a password-retrieved audit entry for the current login user and host, with a
	 * localized reason naming the resource and connection type, and returns the AUDITID of the new
	 * row. Each call writes a new audit entry.
	 */
	public static Long getAuditId(String resourceName, String accountName, String connectionType) throws Exception {
		Long auditId = null;
		String reason = I18NUtil.getMsg("amp.connection.password_retrived", new String[] { resourceName, connectionType });
		String userName = PasstrixliteUtil.getLoginName();
		String ipAddress = ClientUtil.getRemoteHost(PasstrixliteUtil.getHostName());
		DataObject dobj = PersistenceHandler.resourceAudit(resourceName, accountName, userName, ipAddress, AuditConstants.passwordRetrieved,
				reason);
		// The row is read from whichever audit table MSPUtil names, so the id comes from the table
		// the audit was written to.
		Row r = dobj.getRow(MSPUtil.getAuditTableName());
		auditId = (Long) r.get("AUDITID");
		return auditId;
	}

	/**
	 * Reads RESOURCENAME from the user audit row with this AUDITID. Together with getAuditId, this
	 * lets a later step recover which connection an audit id belongs to. Returns null when no row
	 * matches.
	 */
	public static String getConnectionNameFromAuditId(Long auditId) throws Exception {
		String connectionName = null;
		SelectQuery selectQuery = new SelectQueryImpl(new Table("Ptrx_UserAudit"));
		selectQuery.addSelectColumn(new Column("Ptrx_UserAudit", "AUDITID"));
		selectQuery.addSelectColumn(new Column("Ptrx_UserAudit", "RESOURCENAME"));
		selectQuery.setCriteria(new Criteria(new Column("Ptrx_UserAudit", "AUDITID"), auditId, QueryConstants.EQUAL));
		DataObject userAudit = PersistenceHandler.persistence.get(selectQuery);
		if (userAudit != null && userAudit.containsTable("Ptrx_UserAudit")) {
			Row row = userAudit.getFirstRow("Ptrx_UserAudit");
			connectionName = (String) row.get("RESOURCENAME");
		}
		return connectionName;
	}

	/**
	 * Reads every gateway attribute into Properties, mapping attribute name to DATA value, over a
	 * connection taken from RelationalAPI. Properties rejects null keys and values, so a row with
	 * a null DATA or GATEWAY_ATTRIBUTE throws NullPointerException.
	 */
	public static Properties getGateWaySettingsRestApi() throws Exception {
		Connection conn = null;
		Properties prop = new Properties();
		DataSet ds = null;
		try {
			RelationalAPI relapi = RelationalAPI.getInstance();
			conn = relapi.getConnection();
			Column col1 = new Column("Amp_GateWay", "DATA");
			Column col2 = new Column("Amp_GateWay", "GATEWAY_ATTRIBUTE");
			List<Column> colList = new ArrayList<>();
			colList.add(col1);
			colList.add(col2);
			SelectQueryImpl sq = new SelectQueryImpl(new Table("Amp_GateWay"));
			sq.addSelectColumns(colList);
			ds = relapi.executeQuery(sq, conn);
			while (ds.next()) {
				String value = ds.getAsString("DATA");
				String attrName = ds.getAsString("GATEWAY_ATTRIBUTE");
				prop.put(attrName, value);
			}
		} finally {
			if (ds != null) {
				ds.close();
			}
			if (conn != null) {
				conn.close();
			}
		}
		return prop;
	}

	/**
	 * Builds the gateway settings form model: a data object holding every attribute as a string,
	 * plus radio and checkbox flags derived from the recording, sslProtocols and recwarning
	 * attributes. When the table has no rows the result is an empty object, without data or
	 * defaultPort.
	 */
	public static JSONObject getGatewaySettings() throws DataAccessException {
		JSONObject gatewaySettings = new JSONObject();
		SelectQuery query = new SelectQueryImpl(Table.getTable("Amp_GateWay"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		DataObject dataObject = PersistenceHandler.persistence.get(query);
		if (dataObject.containsTable("Amp_GateWay")) {
			Iterator<Row> itr = dataObject.getRows("Amp_GateWay");
			JSONObject json = new JSONObject();
			while (itr.hasNext()) {
				Row row = itr.next();
				// String concatenation turns a null column into the text "null" rather than a null
				// value.
				String value = "" + row.get("DATA");
				String attName = "" + row.get("GATEWAY_ATTRIBUTE");
				json.put(attName, value);
				// For the recording attribute, only the value "1" marks recording_yes; any other
				// value marks recording_no.
				if ("recording".endsWith(attName)) {
					if ("1".equals(value)) {
						gatewaySettings.put("recording_yes", "checked");
					} else {
						gatewaySettings.put("recording_no", "checked");
					}
				} else if ("sslProtocols".equals(attName)) {
					// sslProtocols is a comma-separated list. Exactly three items tick all three
					// boxes without reading them. Otherwise each known name ticks its own box:
					// "TLSv1.1,TLSv1.2" splits into two items and ticks sslProtocol2 and
					// sslProtocol3, while unknown names tick nothing.
					String[] values = value.split(",");
					if (values.length == 3) {
						gatewaySettings.put("sslProtocol1", "checked");
						gatewaySettings.put("sslProtocol2", "checked");
						gatewaySettings.put("sslProtocol3", "checked");
					} else {
						for (String value2 : values) {
							if ("TLSv1".equals(value2)) {
								gatewaySettings.put("sslProtocol1", "checked");
							} else if ("TLSv1.1".equals(value2)) {
								gatewaySettings.put("sslProtocol2", "checked");
							} else if ("TLSv1.2".equals(value2)) {
								gatewaySettings.put("sslProtocol3", "checked");
							}
						}
					}
				} else if ("recwarning".equals(attName)) {
					// recwarning is compared with "true", whereas recording is compared with "1".
					if ("true".equals(value)) {
						gatewaySettings.put("recwarning_yes", "checked");
					} else {
						gatewaySettings.put("recwarning_no", "checked");
					}
				}
			}
			// The edition decides which literal port is offered as the default.
			if (FeatureEditionMapper.isPAM()) {
				gatewaySettings.put("defaultPort", "8283");
			} else {
				gatewaySettings.put("defaultPort", "9293");
			}
			gatewaySettings.put("data", json);
		}
		return gatewaySettings;
	}

	/**
	 * Upserts gateway attributes. All rows are fetched once; each key then either updates its
	 * row's DATA or adds a new row, and one persistence update writes every change. Attributes not
	 * present in the map are left untouched.
	 */
	public static void updateGatewayAttr(Map<String, String> data) throws DataAccessException {
		Set<String> keySet = data.keySet();
		Iterator<String> itr = keySet.iterator();
		SelectQuery query = new SelectQueryImpl(Table.getTable("Amp_GateWay"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		DataObject dataObject = PersistenceHandler.persistence.get(query);
		while (itr.hasNext()) {
			String attrName = itr.next();
			// Rows are matched in memory against the fetched DataObject, so no extra query runs
			// per key.
			Row row = dataObject.getRow("Amp_GateWay",
					new Criteria(Column.getColumn("Amp_GateWay", "GATEWAY_ATTRIBUTE"), attrName, QueryConstants.EQUAL));
			if (row == null) {
				row = new Row("Amp_GateWay");
				row.set("GATEWAY_ATTRIBUTE", attrName);
				row.set("DATA", data.get(attrName));
				dataObject.addRow(row);
			} else {
				row.set("DATA", data.get(attrName));
				dataObject.updateRow(row);
			}
		}
		PersistenceHandler.persistence.update(dataObject);
	}

	/**
	 * Adds a remote application and returns IS_SUCCESS and MESSAGE, plus appId on success. The
	 * reference name must be unused and the application name non-empty. The name check runs first,
	 * so a duplicate reference name is reported even when appName is empty. Persistence errors are
	 * logged and reported through the fail message rather than thrown.
	 */
	public static JSONObject addRemoteApp(String refName, String appName, String params) {
		JSONObject json = new JSONObject();
		String msg = "";
		json.put("IS_SUCCESS", false);
		if (isRemoteAppRefNameExists(refName)) {
			json.put("MESSAGE", geti18NMsg("java.amp.remoteAppName.exists"));
			return json;
		}
		// appName must be non-null and non-empty; params is stored as given, null included.
		if (appName != null && !"".equals(appName)) {
			Row row = new Row("AMP_REMOTE_APPLICATIONS");
			row.set("APPLICATION_NAME", appName);
			row.set("REMOTE_NAME", refName);
			row.set("PARAMETERS", params);
			try {
				DataObject dataObject = PersistenceHandler.getNewDO();
				dataObject.addRow(row);
				PersistenceHandler.update(dataObject);
				DataAccess.get("AMP_REMOTE_APPLICATIONS", row);
				// The APPLICATION_ID is read only after the update, from the same data object, for
				// this row, and is returned as a string.
				String appId = dataObject.getValue("AMP_REMOTE_APPLICATIONS", "APPLICATION_ID", row).toString();
				json.put("appId", appId);
				json.put("IS_SUCCESS", true);
				json.put("MESSAGE", geti18NMsg("amp.remoteApp.added.success"));
			} catch (Exception e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				json.put("MESSAGE", geti18NMsg("amp.remoteApp.added.fail"));
			}
			return json;
		}
		json.put("MESSAGE", geti18NMsg("java.amp.AppName.cant.null"));
		return json;
	}

	/**
	 * Returns refName, appName and params for one application. Null columns come back as the text
	 * "null" because of the string concatenation.
	 */
	public static Map<String, String> getRemoteAppDetails(Long applicationId) throws Exception {
		Map<String, String> data = new HashMap<String, String>();
		Row row = PersistenceHandler.getValueFromTable("AMP_REMOTE_APPLICATIONS", "APPLICATION_ID", applicationId, null);
		String refName = "" + row.get("REMOTE_NAME");
		String appName = "" + row.get("APPLICATION_NAME");
		String params = "" + row.get("PARAMETERS");
		data.put("refName", refName);
		data.put("appName", appName);
		data.put("params", params);
		return data;
	}

	/**
	 * Updates a remote application in place by APPLICATION_ID. Any failure while loading the
	 * current record ends the call with the exception's own message as MESSAGE.
	 */
	public static JSONObject updateRemoteApp(String refName, String appName, String params, Long appId) {
		JSONObject json = new JSONObject();
		String msg = "";
		String oldName = null;
		json.put("IS_SUCCESS", false);
		try {
			oldName = getRemoteAppDetails(appId).get("refName");
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			json.put("MESSAGE", e.getMessage());
			return json;
		}
		// The uniqueness check is skipped when the reference name is unchanged, so saving an app
		// under its own name is not reported as a duplicate.
		if (!refName.equals(oldName) && isRemoteAppRefNameExists(refName)) {
			json.put("MESSAGE", geti18NMsg("java.amp.remoteAppName.exists"));
			return json;
		}
		// An empty appName is rejected only after both checks above have passed.
		if (appName != null && !"".equals(appName)) {
			UpdateQuery query = new UpdateQueryImpl("AMP_REMOTE_APPLICATIONS");
			query.setUpdateColumn("REMOTE_NAME", refName);
			query.setUpdateColumn("APPLICATION_NAME", appName);
			query.setUpdateColumn("PARAMETERS", params);
			query.setCriteria(new Criteria(Column.getColumn("AMP_REMOTE_APPLICATIONS", "APPLICATION_ID"), appId, QueryConstants.EQUAL));
			try {
				PersistenceHandler.persistence.update(query);
				json.put("IS_SUCCESS", true);
				json.put("MESSAGE", geti18NMsg("amp.remoteApp.updated.success"));
			} catch (DataAccessException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				json.put("MESSAGE", geti18NMsg("amp.remoteApp.updated.fail"));
			}
			return json;
		}
		json.put("MESSAGE", geti18NMsg("java.amp.AppName.cant.null"));
		return json;
	}

	/**
	 * Fetches the apps whose ids are in appIds and returns their APPLICATION_NAME values through
	 * getValues, or null when the fetch returns no rows.
	 */
	public static String[] getRemoteAppNames(String[] appIds) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AMP_REMOTE_APPLICATIONS"));
		query.setCriteria(new Criteria(Column.getColumn("AMP_REMOTE_APPLICATIONS", "APPLICATION_ID"), appIds, QueryConstants.IN));
		query.addSelectColumn(Column.getColumn(null, "*"));
		DataObject dataObject = PersistenceHandler.persistence.get(query);
		return getValues(dataObject, "AMP_REMOTE_APPLICATIONS", "APPLICATION_NAME", null);
	}

	/**
	 * Deletes the applications with the given ids in one criteria delete. An empty array returns
	 * IS_SUCCESS false with no MESSAGE key.
	 */
	public static JSONObject removeRemoteApp(String[] appIds) {
		JSONObject json = new JSONObject();
		json.put("IS_SUCCESS", false);
		if (appIds.length != 0) {
			try {
				PersistenceHandler.persistence.delete(
						new Criteria(Column.getColumn("AMP_REMOTE_APPLICATIONS", "APPLICATION_ID"), appIds, QueryConstants.IN));
				json.put("IS_SUCCESS", true);
				json.put("MESSAGE", geti18NMsg("amp.remoteApp.deleted.success"));
			} catch (DataAccessException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				json.put("MESSAGE", geti18NMsg("amp.remoteApp.deleted.fail"));
			}
		}
		return json;
	}

	/**
	 * Counts rows with this REMOTE_NAME, and any count above zero means the name is taken. A query
	 * failure is logged and reported as not existing, so callers proceed as if the name were free.
	 */
	public static boolean isRemoteAppRefNameExists(String name) {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AMP_REMOTE_APPLICATIONS"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.setCriteria(new Criteria(Column.getColumn("AMP_REMOTE_APPLICATIONS", "REMOTE_NAME"), name, QueryConstants.EQUAL));
		try {
			long count = PersistenceUtil.getRowCount(query);
			if (count != 0)
				return true;
			return false;
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Resolves a message key with optional arguments, replacing a null argument array with an
	 * empty one. On failure the exception's message is returned in place of the text, so callers
	 * get a value instead of an exception.
	 */
	private static String geti18NMsg(String key, Object... obj) {
		try {
			if (obj == null)
				return I18N.getMsg(key, new Object[0]);
			return I18N.getMsg(key, obj);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			return e.getMessage();
		}
	}

	/**
	 * Splits remote applications into those mapped to this resource and the rest, each as an {id,
	 * name} object. The left join brings each mapped app's row into the same DataObject, so its
	 * REMOTE_NAME is read without another query.
	 */
	public static JSONObject getAllAppsForAssociate(long resourceId) throws DataAccessException {
		JSONObject json = new JSONObject();
		SelectQuery query = new SelectQueryImpl(Table.getTable("AMP_REMOTE_APPLICATIONS_MAPPING"));
		query.setCriteria(new Criteria(Column.getColumn("AMP_REMOTE_APPLICATIONS_MAPPING", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.addJoin(new Join("AMP_REMOTE_APPLICATIONS_MAPPING", "AMP_REMOTE_APPLICATIONS", new String[] { "APPLICATION_ID" },
				new String[] { "APPLICATION_ID" }, Join.LEFT_JOIN));
		JSONArray selectedApps = new JSONArray();
		List<String> selectedAppIds = new ArrayList<String>();
		DataObject dataObject = PersistenceHandler.persistence.get(query);
		// When the resource has no mappings, the selectedApps key is left out entirely.
		if (dataObject.containsTable("AMP_REMOTE_APPLICATIONS_MAPPING")) {
			Iterator<Row> itr = dataObject.getRows("AMP_REMOTE_APPLICATIONS_MAPPING");
			itr.forEachRemaining(row -> {
				String appIdStr = "" + row.get("APPLICATION_ID");
				selectedAppIds.add(appIdStr);
				try {
					// The app row is looked up in memory by the mapping's APPLICATION_ID. A lookup
					// error is printed and that app is left out of selectedApps, although its id
					// was already collected for the second fetch.
					Row tempRow = dataObject.getRow("AMP_REMOTE_APPLICATIONS",
							new Criteria(Column.getColumn("AMP_REMOTE_APPLICATIONS", "APPLICATION_ID"), appIdStr, QueryConstants.EQUAL));
					JSONObject tempJson = new JSONObject();
					tempJson.put("id", appIdStr);
					tempJson.put("name", tempRow.get("REMOTE_NAME"));
					selectedApps.put(tempJson);
				} catch (DataAccessException e) {
					e.printStackTrace();
				}
			});
			json.put("selectedApps", selectedApps);
		}
		JSONArray unSelectedApps = new JSONArray();
		// The collected selected ids drive the second fetch of AMP_REMOTE_APPLICATIONS, and its
		// rows become unSelectedApps. The key is omitted when that fetch returns no rows.
		DataObject dataObject2 = PersistenceHandler.persistence.get("AMP_REMOTE_APPLICATIONS",
				new Criteria(Column.getColumn("AMP_REMOTE_APPLICATIONS", "APPLICATION_ID"), selectedAppIds.toArray(), 9));
		if (dataObject2.containsTable("AMP_REMOTE_APPLICATIONS")) {
			Iterator<Row> itr = dataObject2.getRows("AMP_REMOTE_APPLICATIONS");
			itr.forEachRemaining(row -> {
				JSONObject tempJSON = new JSONObject();
				tempJSON.put("id", ("" + row.get("APPLICATION_ID")));
				tempJSON.put("name", ("" + row.get("REMOTE_NAME")));
				unSelectedApps.put(tempJSON);
			});
			json.put("unSelectedApps", unSelectedApps);
		}
		// IS_SUCCESS is set true on every path that returns; query errors are thrown instead.
		json.put("IS_SUCCESS", true);
		return json;
	}

	/**
	 * Makes the stored mappings match a requested set. With isFromRemoteApp, appIds[0] is the
	 * single app and resourceIds is the full set of resources it should be linked to; otherwise
	 * resourceIds[0] is the single resource and appIds is the full set of apps. New pairs are
	 * added and pairs no longer requested are removed. The result reports associatedNames,
	 * disAssociateds and the single item's name.
	 */
	public static JSONObject associateRemoteApp(String[] resourceIds, String[] appIds, boolean isFromRemoteApp) {
		JSONObject json = new JSONObject();
		json.put("IS_SUCCESS", false);
		Map<String, String> appIdNameMap = new HashMap<String, String>();
		Map<String, String> connIdNameMap = new HashMap<String, String>();
		List<String> associatedNames = new ArrayList<String>();
		List<String> disAssociatedNames = new ArrayList<String>();
		Set<String> prevAppIds = new HashSet<String>();
		Set<String> prevConnIds = new HashSet<String>();
		Set<String> appIdsForNames = new HashSet<String>();
		Set<String> connIdsForNames = new HashSet<String>();
		ArrayList<Long> removeShareForIds = new ArrayList<Long>();
		// Null arrays are treated as empty so the loops below still run. The single item at index
		// 0 is read unconditionally in either mode, so an empty array on that side throws
		// ArrayIndexOutOfBoundsException, which is caught and reported as failure.
		if (resourceIds == null)
			resourceIds = new String[0];
		if (appIds == null)
			appIds = new String[0];
		try {
			// These ids are used only to look up display names. Mapped ids found below are added
			// as well, so names exist for both added and removed pairs.
			for (int i = 0; i < resourceIds.length; i++)
				connIdsForNames.add(resourceIds[i]);
			for (int i = 0; i < appIds.length; i++)
				appIdsForNames.add(appIds[i]);
			SelectQuery query = new SelectQueryImpl(Table.getTable("AMP_REMOTE_APPLICATIONS_MAPPING"));
			query.addSelectColumn(Column.getColumn("AMP_REMOTE_APPLICATIONS_MAPPING", "*"));
			Criteria criteria = null;
			// Existing mappings are loaded for every id on the single item's side. dataObject is
			// kept and edited in place, so its rows become the change set for the final update.
			if (isFromRemoteApp) {
				criteria = new Criteria(Column.getColumn("AMP_REMOTE_APPLICATIONS_MAPPING", "APPLICATION_ID"), appIds, QueryConstants.IN);
			} else {
				criteria = new Criteria(Column.getColumn("AMP_REMOTE_APPLICATIONS_MAPPING", "RESOURCE_ID"), resourceIds, QueryConstants.IN);
			}
			query.setCriteria(criteria);
			DataObject dataObject = PersistenceHandler.persistence.get(query);
			if (dataObject.containsTable("AMP_REMOTE_APPLICATIONS_MAPPING")) {
				Iterator<Row> itr = dataObject.getRows("AMP_REMOTE_APPLICATIONS_MAPPING");
				// Every existing pair records its ids as previously mapped, and these sets are
				// later reduced to the pairs that stay.
				itr.forEachRemaining(row1 -> {
					String appId = row1.get("APPLICATION_ID").toString();
					String connId = row1.get("RESOURCE_ID").toString();
					appIdsForNames.add(appId);
					connIdsForNames.add(connId);
					prevAppIds.add(appId);
					prevConnIds.add(connId);
				});
			}
			query = new SelectQueryImpl(Table.getTable("AMP_REMOTE_APPLICATIONS"));
			query.addSelectColumn(Column.getColumn("AMP_REMOTE_APPLICATIONS", "APPLICATION_ID"));
			query.addSelectColumn(Column.getColumn("AMP_REMOTE_APPLICATIONS", "REMOTE_NAME"));
			query.setCriteria(new Criteria(Column.getColumn("AMP_REMOTE_APPLICATIONS", "APPLICATION_ID"), appIdsForNames.toArray(), QueryConstants.IN));
			DataObject dataObject2 = PersistenceHandler.persistence.get(query);
			// Names are keyed by the string form of APPLICATION_ID so they match the request's
			// string ids.
			Iterator<Row> itr = dataObject2.getRows("AMP_REMOTE_APPLICATIONS");
			itr.forEachRemaining(appRow -> {
				appIdNameMap.put(appRow.get("APPLICATION_ID").toString(), (String) appRow.get("REMOTE_NAME"));
			});
			query = new SelectQueryImpl(Table.getTable("Ptrx_Resource"));
			query.addSelectColumn(Column.getColumn("Ptrx_Resource", "RESOURCEID"));
			query.addSelectColumn(Column.getColumn("Ptrx_Resource", "RESOURCENAME"));
			query.setCriteria(new Criteria(Column.getColumn("Ptrx_Resource", "RESOURCEID"), connIdsForNames.toArray(), QueryConstants.IN));
			DataObject dataObject3 = PersistenceHandler.persistence.get(query);
			itr = dataObject3.getRows("Ptrx_Resource");
			// Resource names are keyed the same way, by RESOURCEID string. Ids with no resource
			// row get no entry, so they appear in neither name list.
			itr.forEachRemaining(resRow -> {
				try {
					String connId = dataObject3.getRow("Ptrx_Resource",
							new Criteria(Column.getColumn("Ptrx_Resource", "RESOURCEID"), resRow.get("RESOURCEID"), QueryConstants.EQUAL))
							.get("RESOURCEID").toString();
					connIdNameMap.put(connId, (String) resRow.get("RESOURCENAME"));
				} catch (DataAccessException e) {
					logger.log(Level.INFO, e.getMessage(), e);
				}
			});
			String name = "";
			Long[] disAssociatedIds = null;
			// Remote-app mode example: the app is linked to resources {1,2} and {2,3} is
			// requested. Resource 3 is new, so a row is added and its name reported. Resource 2 is
			// already linked, so it leaves prevConnIds. Removing each requested id from
			// connIdNameMap leaves {1}, the only pair to drop.
			if (isFromRemoteApp) {
				for (int i = 0; i < resourceIds.length; i++) {
					if (!prevConnIds.contains(resourceIds[i])) {
						associatedNames.add(connIdNameMap.get(resourceIds[i]));
						Row row = new Row("AMP_REMOTE_APPLICATIONS_MAPPING");
						row.set("RESOURCE_ID", resourceIds[i]);
						row.set("APPLICATION_ID", appIds[0]);
						dataObject.addRow(row);
					} else {
						prevConnIds.remove(resourceIds[i]);
					}
					connIdNameMap.remove(resourceIds[i]);
				}
				// Leftover name-map entries are the dropped resources. Their ids fill
				// disAssociatedIds from the last slot backwards, an order the IN criteria does not
				// depend on.
				if (prevConnIds.size() != 0) {
					int size = connIdNameMap.size();
					int tempSize = size;
					disAssociatedIds = new Long[size];
					for (Map.Entry<String, String> pair : connIdNameMap.entrySet()) {
						disAssociatedIds[--tempSize] = Long.parseLong(pair.getKey());
						disAssociatedNames.add(pair.getValue());
					}
					Criteria c = new Criteria(Column.getColumn("AMP_REMOTE_APPLICATIONS_MAPPING", "APPLICATION_ID"), appIds[0], QueryConstants.EQUAL)
							.and(new Criteria(Column.getColumn("AMP_REMOTE_APPLICATIONS_MAPPING", "RESOURCE_ID"),
									disAssociatedIds, QueryConstants.IN));
					// Matching mapping rows are removed through the iterator, exactly as many as
					// there are leftover names, so persistence.update deletes them in the same
					// call that inserts the new rows.
					itr = dataObject.getRows("AMP_REMOTE_APPLICATIONS_MAPPING", c);
					while (size != 0) {
						itr.next();
						itr.remove();
						size--;
					}
				}
				name = appIdNameMap.get(appIds[0]);
			} else {
				// Resource mode mirrors the branch above with the roles swapped: each requested
				// app not yet linked gets a row for resourceIds[0], and leftover app names mark
				// the pairs to drop.
				for (int i = 0; i < appIds.length; i++) {
					if (!prevAppIds.contains(appIds[i])) {
						associatedNames.add(appIdNameMap.get(appIds[i]));
						Row row = new Row("AMP_REMOTE_APPLICATIONS_MAPPING");
						row.set("RESOURCE_ID", resourceIds[0]);
						row.set("APPLICATION_ID", appIds[i]);
						dataObject.addRow(row);
					} else {
						prevAppIds.remove(appIds[i]);
					}
					appIdNameMap.remove(appIds[i]);
				}
				// Pairs are dropped only if at least one previously linked app was not requested.
				if (prevAppIds.size() != 0) {
					int size = appIdNameMap.size();
					int tempSize = size;
					disAssociatedIds = new Long[size];
					for (Map.Entry<String, String> pair : appIdNameMap.entrySet()) {
						disAssociatedIds[--tempSize] = Long.parseLong(pair.getKey());
						// Dropped app ids are also kept for the share cleanup that runs after the
						// update.
						removeShareForIds.add(Long.parseLong(pair.getKey()));
						disAssociatedNames.add(pair.getValue());
					}
					Criteria c = new Criteria(Column.getColumn("AMP_REMOTE_APPLICATIONS_MAPPING", "APPLICATION_ID"), disAssociatedIds,
							QueryConstants.IN).and(new Criteria(Column.getColumn("AMP_REMOTE_APPLICATIONS_MAPPING", "RESOURCE_ID"),
									Long.parseLong(resourceIds[0]), QueryConstants.EQUAL));
					itr = dataObject.getRows("AMP_REMOTE_APPLICATIONS_MAPPING", c);
					while (size != 0) {
						itr.next();
						itr.remove();
						size--;
					}
				}
				name = connIdNameMap.get(resourceIds[0]);
			}
			// One update persists both the added rows and the removed ones. Share cleanup runs
			// only after this call returns without throwing.
			PersistenceHandler.persistence.update(dataObject);
			if (isFromRemoteApp) {
				// The one app was dissociated from each of these resources, so its id is removed from their share lists.
				removeShareForIds.add(Long.parseLong(appIds[0]));
				// disAssociatedIds stays null when nothing was dropped, and the loop then makes no
				// calls.
				for (int i = 0; disAssociatedIds != null && i < disAssociatedIds.length; i++) {
					RemoteAppUtil.deleteSharedRemoteAppIdForResource(removeShareForIds, disAssociatedIds[i]);
				}
			} else {
				// Resource mode removes all dropped app ids from this resource's share list in one
				// call. With nothing dropped, the list passed is empty.
				RemoteAppUtil.deleteSharedRemoteAppIdForResource(removeShareForIds, new Long(resourceIds[0]));
			}
			json.put("IS_SUCCESS", true);
			json.put("MESSAGE", geti18NMsg("amp.remoteApp.Associated.success"));
			json.put("associatedNames", associatedNames);
			json.put("disAssociateds", disAssociatedNames);
			json.put("name", name);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
			json.put("MESSAGE", geti18NMsg("amp.remoteApp.Associated.fail"));
		}
		return json;
	}

	/**
	 * Builds the manage-keys page model from two paths: the parent of the canonical working
	 * directory, and the folder holding the master key file. Example: a working directory of
	 * /opt/app/bin gives str /opt/app.
	 */
	public static JSONObject getJsonForManageKeys() throws Exception {
		JSONObject json = new JSONObject();
		File f = new File(".");
		String path = f.getCanonicalPath();
		File f1 = new File(path);
		String str = f1.getParent();
		String curConfPath = PassTrixEncryptionManager.getMasterKeyFilePath();
		if (curConfPath != null) {
			// Cuts off the key file name and the separator before it. A path of /opt/app/conf/
			// followed by the key file name gives /opt/app/conf. The key file name must occur in
			// the path, since indexOf returning -1 makes substring throw.
			curConfPath = curConfPath.substring(0, curConfPath.indexOf(StandAloneUtils.keyFileName) - 1);
		}
		boolean isPPM6402 = PMPUtils.isFrom6402PPM();
		// HTML-attribute-encoded copies are sent alongside the raw paths, and the raw ones still
		// feed the i18n messages.
		String encodeCurConfPath = PasstrixliteUtil.encodeHTMLAttribute(curConfPath);
		String encodeStr = PasstrixliteUtil.encodeHTMLAttribute(str);
		boolean isDemo = ClientUtil.isDemo;
		String demoMsg = ClientUtil.demoMessage;
		json.put("isPPM6402", isPPM6402);
		json.put("encodeCurConfPath", encodeCurConfPath);
		json.put("encodeStr", encodeStr);
		json.put("isDemo", isDemo);
		json.put("demoMsg", demoMsg);
		json.put("curConfPath", curConfPath);
		json.put("mainText", I18N.getMsg("jsp.admin.managekey.ChangeKey.PMP_uses_AES_encryption_to", new Object[] { str, File.separator }));
		json.put("text1", I18N.getMsg("jsp.admin.managekey.managekey.text1", new Object[] { str, File.separator }));
		json.put("text2", I18N.getMsg("jsp.admin.managekey.managekey.text2", new Object[] { str, File.separator }));
		json.put("text7", I18N.getMsg("jsp.admin.managekey.managekey.text7", new Object[] { curConfPath }));
		json.put("str", str);
		json.put("fileSeperator", File.separator);
		json.put("obj", new Object[] { str, File.separator, File.separator });
		return json;
	}

	/**
	 * Builds the general settings page model from stored settings and the request's roles. Most
	 * boolean settings become keys holding "checked", "selected" or "disabled" that are added only
	 * when they apply, so the page checks whether a key is present.
	 */
	public static JSONObject getGeneralSetingsJson(HttpServletRequest request) throws Exception {
		JSONObject json = new JSONObject();
		byte licenseNumber = FeatureEditionMapper.getCurrentEdition();
		boolean isMSP = MSPUtil.isMSPEnabled;
		boolean isMSPUser = false;
		// isMSPOrg stays true unless MSP is enabled and the thread's organization check says
		// otherwise. It drives the isMSPOrg_class value below.
		boolean isMSPOrg = true;
		if (isMSP) {
			isMSPUser = Boolean.valueOf(PMPThreadLocal.getIsMSPUser());
			isMSPOrg = MSPUtil.isMSPOrgInThread();
			if (request.isUserInRole("Administrator") && isMSPUser && !isMSPOrg) {

			}
		}
		boolean isHelpDeskConf = HelpDeskUtil.isHelpDeskIntegrateConfigured();
		boolean isForgotPassword = PMPUtils.isSettingEnabled("FORGOTPASSWORD");
		boolean isEmailNotification = PMPUtils.isSettingEnabled("EMAILNOTIFICATION");
		boolean isLocalAuthEnabled = PMPUtils.isSettingEnabled("ISLOCAL");
		boolean isLocalAuthDisabledADLDAPUsers = PMPUtils.isSettingEnabled("ISLOCALAUTH_DISABLED_ADLDAPUSERS");
		int timeOut = PMPUtils.getSessionTimeOut();
		String displayTimeOut = PasswordUtils.getPasswordDisplayTime();
		String clearTimeOut = PasswordUtils.getPasswordClearTime();
		boolean isRetrievePassword = PMPUtils.isSettingEnabled("RETRIEVE_PASSWORD");
		boolean RetrievalReason = PMPUtils.isSettingEnabled("RETRIEVALREASON");
		boolean NoRetrievalHelpDesk = PMPUtils.isSettingEnabled("NORETRIEVALHELPDESK");
		boolean isDefaultDomain = PMPUtils.isSettingEnabled("DEFAULTDOMAIN");
		String defaultdomain = PMPUtils.getDefaultDomain();
		boolean isLicenseExpiryNotify = PMPUtils.isSettingEnabled("LICENSEEXPIRYNOTIFY");
		boolean isAdminNotified = false;
		boolean isEmailIdsNotified = false;
		boolean isMETrackerEnabled = PMPUtils.isMETrackerEnabled();
		boolean isAutoLogonEnabled = PMPUtils.isSettingEnabled("AUTOLOGONHELPER");
		String defaultLangCode = PMPUtils.getConfiguration("DEFAULTUSERLANGUAGE");
		// The license-expiry recipients are read only when that notification is on; otherwise both
		// flags stay false.
		if (isLicenseExpiryNotify) {
			isAdminNotified = PMPReportUtils.isNotifiedonLicenseExp("ADMIN");
			isEmailIdsNotified = PMPReportUtils.isNotifiedonLicenseExp("EMAILIDS");
		}
		String notifiedMailIds = PMPReportUtils.getLicenseNotifiedMailIds();
		if (notifiedMailIds == null) {
			notifiedMailIds = "";
		}
		long mins = HAUtils.getNotifyDuration();
		json.put("ismsporg", isMSPOrg);
		json.put("licenseNumber", licenseNumber);
		json.put("isMSPOrg", isMSPOrg);
		if (isRetrievePassword) {
			json.put("isRetrievePassword_checked", "checked");
		}
		if (RetrievalReason) {
			json.put("RetrievalReason_checked", "checked");
		}
		// Without help desk integration the no-retrieval option is disabled. With it, the option
		// is checked only when NORETRIEVALHELPDESK is set.
		if (isHelpDeskConf) {
			if (NoRetrievalHelpDesk) {
				json.put("isHelpDeskConf_checked_diabled", "checked");
			}
		} else {
			json.put("isHelpDeskConf_checked_diabled", "disabled");
		}
		json.put("isHelpDeskConf", isHelpDeskConf);
		// Only the listed language codes get a selected key; any other code, or null, selects
		// nothing.
		if ("en".equals(defaultLangCode)) {
			json.put("en_defaultLangCode", "selected");
		} else if ("zh".equals(defaultLangCode)) {
			json.put("zh_defaultLangCode", "selected");
		} else if ("ja".equals(defaultLangCode)) {
			json.put("ja_defaultLangCode", "selected");
		} else if ("de".equals(defaultLangCode)) {
			json.put("de_defaultLangCode", "selected");
		} else if ("es".equals(defaultLangCode)) {
			json.put("es_defaultLangCode", "selected");
		} else if ("fr".equals(defaultLangCode)) {
			json.put("fr_defaultLangCode", "selected");
		} else if ("pl".equals(defaultLangCode)) {
			json.put("pl_defaultLangCode", "selected");
		} else if ("tr".equals(defaultLangCode)) {
			json.put("tr_defaultLangCode", "selected");
		} else if ("zh_tw".equals(defaultLangCode)) {
			json.put("zh_tw_defaultLangCode", "selected");
		}
		if (!isLocalAuthEnabled) {
			json.put("isLocalAuthEnable_Not_checked", "checked");
		}
		json.put("csspath", PasstrixliteUtil.getSystemProperty("css.path"));
		if (isLocalAuthEnabled) {
			json.put("isLocalAuthEnabled_disabled", "disabled");
		}
		if (isLocalAuthDisabledADLDAPUsers) {
			json.put("isLocalAuthDisabledADLDAPUsers_checked", "checked");
		} else {
			json.put("isLocalAuthDisabledADLDAPUsers_Not_checked", "checked");
		}
		if (isDefaultDomain) {
			json.put("isDefaultDomain_checked", "checked");
		}
		// Login domains come first, then Azure domains, in one list. An entry equal to the default
		// domain is marked selected, and each name is also sent HTML-attribute-encoded.
		List<String> list = PersistenceHandler.getLoginDomains();
		JSONArray domainNames = new JSONArray();
		list.forEach(domainName -> {
			JSONObject domain = new JSONObject();
			domain.put("encodeHTMLAttribute_domainName", PasstrixliteUtil.encodeHTMLAttribute(domainName));
			if (domainName.equals(defaultdomain)) {
				domain.put("domainName_eq_default_select", "selected");
			}
			domain.put("domainName", domainName);
			domainNames.put(domain);
		});
		List<String> azurelist = AzureADUtil.getAzureDomains();
		azurelist.forEach(domainName -> {
			JSONObject domain = new JSONObject();
			domain.put("encodeHTMLAttribute_domainName", PasstrixliteUtil.encodeHTMLAttribute(domainName));
			if (domainName.equals(defaultdomain)) {
				domain.put("domainName_eq_default_select", "selected");
			}
			domain.put("domainName", domainName);
			domainNames.put(domain);
		});
		json.put("domains", domainNames);
		if (isForgotPassword) {
			json.put("isForgotPassword_checked", "checked");
		}
		if (isEmailNotification) {
			json.put("isEmailNotification_checked", "checked");
		}
		if (isMSPOrg) {
			json.put("isMSPOrg_class", "pmpshow");
		} else {
			json.put("isMSPOrg_class", "hide");
		}
		if (isLicenseExpiryNotify) {
			json.put("isLicenseExpiryNotify_checked", "checked");
		}
		if (isAdminNotified) {
			json.put("isAdminNotified_checked", "checked");
		}
		if (isEmailIdsNotified) {
			json.put("isEmailIdsNotified_checked", "checked");
		}
		// append stores the mail ids as a one-element JSON array under the key, not as a plain
		// string.
		json.append("notifiedMailIds", notifiedMailIds);
		if (isMETrackerEnabled) {
			json.put("isMETrackerEnabled_checked", "checked");
		}
		if (isAutoLogonEnabled) {
			json.put("isAutoLogonEnabled_checked", "checked");
		}
		json.put("iDemo", ClientUtil.isDemo);
		json.put("demoMessage", ClientUtil.demoMessage);
		json.put("isSlave", ClientUtil.isSlave);
		json.put("slaveMessage", "pam-data-mouseover=\"Tip('"
				+ I18N.getMsg("java.GeneralTransformer.Slave_is_not_permitted_to", new Object[0]) + "',this)\" "
				+ "pam-data-mouseout=\"UnTip(this)\"");
		json.put("ROLE_USER", request.isUserInRole(Roles.FeatureRole.get("User").roleName));
		json.put("ROLE_AUTOLOGONHELPER", request.isUserInRole(Roles.FeatureRole.get("AutoLogonHelper").roleName));
		json.put("ROLE_HELPDESKINTEGRATION", request.isUserInRole(Roles.FeatureRole.get("HelpDeskIntegration").roleName));
		// Message arguments are wrapped in arrays so the page can fill its i18n placeholders with
		// the display, clear, session and notify times.
		json.put("I18NObj1", new Object[] { displayTimeOut });
		json.put("I18NObj2", new Object[] { clearTimeOut });
		json.put("I18NObj3", new Object[] { Integer.valueOf(timeOut) });
		json.put("I18NObj4", new Object[] { Long.valueOf(mins) });
		json.put("isLanguageAllowed", I18NUtil.isLanguageAllowed);
		return json;
	}

	/**
	 * Default connection type names in a fixed order (ssh, sql, rdp, vnc), used when a user is an
	 * admin or has no mapping rows.
	 */
	public static ArrayList<String> getDefaultConnectionTypeNameList() throws Exception {
		ArrayList<String> connectionType = new ArrayList<>();
		connectionType.add("ssh");
		connectionType.add("sql");
		connectionType.add("rdp");
		connectionType.add("vnc");
		return connectionType;
	}

	/**
	 * The same four types as id strings. A type not present in the loaded map yields null, and
	 * toString then throws NullPointerException.
	 */
	public static ArrayList<String> getDefaultConnectionTypeIdList() throws Exception {
		ArrayList<String> connectionType = new ArrayList<>();
		connectionType.add(getConnectionTypeId("ssh").toString());
		connectionType.add(getConnectionTypeId("sql").toString());
		connectionType.add(getConnectionTypeId("rdp").toString());
		connectionType.add(getConnectionTypeId("vnc").toString());
		return connectionType;
	}

	/**
	 * Returns the connection types a user may use, as names when isName is true and as id strings
	 * otherwise. Admin roles, and users with no mapping rows, get all four defaults; everyone else
	 * gets exactly their mapped types.
	 */
	public static ArrayList<String> getUserBasedConnectionTypesNames(Long userId, boolean isName) throws Exception {
		String roleName = PMPUserUtil.getUserRole(userId);
		ArrayList<String> connectionType = new ArrayList<>();
		if (RoleUtil.isAdminRole(roleName)) {
			if (isName) {
				return getDefaultConnectionTypeNameList();
			}
			return getDefaultConnectionTypeIdList();
		}
		SelectQuery selectQuery = new SelectQueryImpl(new Table("AMP_CONNECTION_TYPE_USER_MAPPING"));
		selectQuery.addSelectColumn(new Column("AMP_CONNECTION_TYPE_USER_MAPPING", "*"));
		selectQuery.setCriteria(new Criteria(new Column("AMP_CONNECTION_TYPE_USER_MAPPING", "USER_ID"), userId, QueryConstants.EQUAL));
		DataObject connectionTypeDataObject = PersistenceHandler.persistence.get(selectQuery);
		// An empty DataObject is the no-mapping case that falls back to the defaults.
		if (connectionTypeDataObject.isEmpty()) {
			if (isName) {
				return getDefaultConnectionTypeNameList();
			}
			return getDefaultConnectionTypeIdList();
		}
		Iterator<Row> itr = connectionTypeDataObject.getRows("AMP_CONNECTION_TYPE_USER_MAPPING");
		while (itr.hasNext()) {
			Row row = itr.next();
			if (!isName) {
				connectionType.add("" + row.get("CONNECTION_TYPE_ID"));
			} else {
				// Names are resolved through the in-memory map, so an id not in it yields null in
				// the list.
				connectionType.add(getConnectionTypeName(Long.valueOf(row.get("CONNECTION_TYPE_ID").toString())));
			}
		}
		return connectionType;
	}

	public static Long getConnectionTypeId(String connectionTypeName) throws Exception {
		return connectionTypeNameIdMap.get(connectionTypeName);
	}

	public static String getConnectionTypeName(Long connectionTypeId) throws Exception {
		return connectionTypeIdNameMap.get(connectionTypeId);
	}

	/**
	 * Replaces a user's connection types: every existing mapping for the user is deleted first,
	 * then one row is inserted per given name. A name not in the loaded map gets a null
	 * CONNECTION_TYPE_ID. Returns true whenever no exception is thrown. An empty array leaves the
	 * user with no rows, which getUserBasedConnectionTypesNames reads as all defaults.
	 */
	public static boolean addConnectionTypeForUser(String[] connectionTypeName, Long userId) throws Exception {
		boolean isSuccess = false;
		PersistenceHandler.persistence.delete(
				new Criteria(Column.getColumn("AMP_CONNECTION_TYPE_USER_MAPPING", "USER_ID"), userId, QueryConstants.EQUAL));
		DataObject connectionTypeDataObject = PersistenceHandler.getNewDO();
		for (int i = 0; i < connectionTypeName.length; i++) {
			Row connectionTypeRow = new Row("AMP_CONNECTION_TYPE_USER_MAPPING");
			connectionTypeRow.set("USER_ID", userId);
			connectionTypeRow.set("CONNECTION_TYPE_ID", getConnectionTypeId(connectionTypeName[i]));
			connectionTypeDataObject.addRow(connectionTypeRow);
		}
		PersistenceHandler.update(connectionTypeDataObject);
		isSuccess = true;
		return isSuccess;
	}

	/**
	 * Applies the connType values to every id in the comma-separated userId parameter. Example:
	 * for userId "5,7" where 5 has an admin role, only 7 is updated. IS_SUCCESS is true if any
	 * user was updated, and each updated user gets a CONNECTION_TYPE_ASSOCIATED audit entry.
	 */
	public static JSONObject editConnectionTypeForUser(HttpServletRequest request) throws Exception {
		JSONObject json = new JSONObject();
		boolean isConnectionTypeUpdated = false;
		String message = I18NUtil.getMsg("amp.user.connection_type_update_failed");
		String[] connectionType = AuthorizationUtil.getParameterValues(request, "connType");
		String userIdstr = request.getParameter("userId");
		String[] userIds = userIdstr.split(",");
		String loginUserName = PasstrixliteUtil.getUserName(request);
		String ipAddress = ClientUtil.getRemoteHost(request);
		for (int i = 0; i < userIds.length; i++) {
			String user = userIds[i];
			Long userId = Long.parseLong(user);
			String roleName = PMPUserUtil.getUserRole(userId);
			boolean isUserUpdated = false;
			// Admin roles are skipped, matching getUserBasedConnectionTypesNames, which ignores
			// mappings for admins. An empty or absent connType leaves every user unchanged and
			// keeps the failure message.
			if (!RoleUtil.isAdminRole(roleName) && connectionType != null && connectionType.length > 0) {
				isUserUpdated = addConnectionTypeForUser(connectionType, userId);
				isConnectionTypeUpdated = isConnectionTypeUpdated || isUserUpdated;
				message = I18NUtil.getMsg("amp.user.connection_type_update_success");
			}
			// The audit names the updated user and records the acting login user and the client
			// host.
			if (isUserUpdated) {
				String userName = PersistenceHandler.getUserName(userId);
				String reason = I18NUtil.getMsg("amp.user.connection_type_associted_to", new String[] { userName });
				PersistenceHandler.userAudit(userName, loginUserName, ipAddress, AMPAuditConstants.CONNECTION_TYPE_ASSOCIATED,
						reason);
			}
		}
		json.put("IS_SUCCESS", isConnectionTypeUpdated);
		json.put("MESSAGE", message);
		return json;
	}

	/**
	 * Builds the personal settings model: the user's language selection, demo flags, the edition
	 * flag and whether the language choice is shown.
	 */
	public static JSONObject getUserPersonalSettingsData(HttpServletRequest request) throws Exception {
		JSONObject json = new JSONObject();
		Long userId = PersistenceHandler.getUserId(request);
		String userLangCode = null;
		String oldSkipFlagValue = null;
		Boolean isLanguageAllowed = true;
		String isMSPUserOnOtherOrg = request.getParameter("isMSPUserOnOtherOrg");
		try {
			// For an MSP admin on another organization, the organization filter is switched off
			// around the language lookup. The finally block always runs, restoring the saved
			// value, or setting null when no value was saved, even when the lookup throws.
			if (MSPUtil.isMSPEnabled && MSPUtil.isMSPAdminOnOtherOrg()) {
				oldSkipFlagValue = PMPThreadLocal.getSkipOrganizationFilter();
				PMPThreadLocal.setSkipOrganizationFilter("true");
			}
			userLangCode = I18NUtil.getUserLanguageCode(userId);
		} finally {
			PMPThreadLocal.setSkipOrganizationFilter(oldSkipFlagValue);
		}
		List<String> roleName = PasstrixliteUtil.getRoles();
		roleName.retainAll(PMPUIConstants.getLeftPaneRoles(userId).values());
		boolean isAMP = FeatureEditionMapper.isRAMOnly();
		// A null language code makes the string switch throw NullPointerException, and codes not
		// listed select nothing.
		switch (userLangCode) {
		case "en":
			json.put("enUserLangCode", "selected");
			break;
		case "zh":
			json.put("zhUserLangCode", "selected");
			break;
		case "zh_tw":
			json.put("zh_twUserLangCode", "selected");
			break;
		case "ja":
			json.put("jaUserLangCode", "selected");
			break;
		case "de":
			json.put("deUserLangCode", "selected");
			break;
		case "es":
			json.put("esUserLangCode", "selected");
			break;
		case "fr":
			json.put("frUserLangCode", "selected");
			break;
		case "pl":
			json.put("plUserLangCode", "selected");
			break;
		case "tr":
			json.put("trUserLangCode", "selected");
			break;
		}
		json.put("isDemo", ClientUtil.isDemo);
		json.put("demoMessage", ClientUtil.demoMessage);
		json.put("isAMP", isAMP);
		// isLanguageAllowed is true here, so this flag depends only on isMSPUserOnOtherOrg not
		// being "true".
		json.put("isLanguageAllowedAndNotMsp", ((isLanguageAllowed.booleanValue()) && !"true".equals(isMSPUserOnOtherOrg)));
		// This writes the shared static I18NUtil flag, so the value is seen by every later reader,
		// not just this request.
		I18NUtil.isLanguageAllowed = true;
		return json;
	}

	/**
	 * Adds one resource-app mapping row. If either id is null, nothing is written but IS_SUCCESS
	 * is still true.
	 */
	public static JSONObject assocaiateRemoteApp(String accId, String appId) {
		JSONObject json = new JSONObject();
		json.put("IS_SUCCESS", false);
		try {
			DataObject dataObject = PersistenceHandler.getNewDO();
			if (appId != null && accId != null) {
				Row row = new Row("AMP_REMOTE_APPLICATIONS_MAPPING");
				row.set("RESOURCE_ID", accId);
				row.set("APPLICATION_ID", appId);
				dataObject.addRow(row);
				PersistenceHandler.persistence.update(dataObject);
			}
			json.put("IS_SUCCESS", true);
			json.put("MESSAGE", geti18NMsg("amp.remoteApp.Associated.success"));
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
			json.put("MESSAGE", geti18NMsg("amp.remoteApp.Associated.fail"));
		}
		return json;
	}

	public static boolean isHelpDeskEnabled() {
		Long userId = PasstrixliteUtil.getUserId();
		return HelpDeskUtil.isHelpDeskRetrieve(userId);
	}

	/**
	 * Validates a help desk ticket only when retrieval help desk is enabled for the current user;
	 * otherwise the request passes with IS_SUCCESS true. The result map must hold a Boolean under
	 * RESULT, or the cast or unboxing throws.
	 */
	public static JSONObject isValidHelpDeskId(String ticketId, Long passwordId, String reason) throws Exception {
		Long userId = PasstrixliteUtil.getUserId();
		JSONObject responseObject = new JSONObject();
		if (HelpDeskUtil.isRetrievalHelpDeskEnabled(userId)) {
			HashMap helpDeskResult = HelpDeskUtil.checkViewHelpDesk(ticketId, passwordId, userId, reason);
			boolean result = ((Boolean) helpDeskResult.get("RESULT")).booleanValue();
			responseObject.put("IS_SUCCESS", result);
		} else {
			responseObject.put("IS_SUCCESS", true);
		}
		return responseObject;
	}

	/**
	 * Checks a help desk ticket for a password, audits the outcome and, on success, returns the
	 * connection model for the requested protocol. PASSWORD_ID must be present and numeric.
	 */
	public static JSONObject getHelpDeskStatus(HttpServletRequest request) throws Exception {
		String ticketId = request.getParameter("TICKET_ID");
		String reason = request.getParameter("REASON");
		Long passwordId = Long.parseLong(request.getParameter("PASSWORD_ID"));
		String protocol = request.getParameter("PROTOCOL");
		JSONObject helpdeskObject = new JSONObject();
		Long userId = PasstrixliteUtil.getUserId();
		String userName = PMPUtils.getUserName(userId);
		String ipAddress = ClientUtil.getRemoteHost(PasstrixliteUtil.getHostName());
		String name = ResourceUtils.getResourceName(passwordId);
		String account = ResourceUtils.getAccountName(passwordId);
		HashMap helpDeskResult = HelpDeskUtil.checkViewHelpDesk(ticketId, passwordId, userId, reason);
		boolean result = ((Boolean) helpDeskResult.get("RESULT")).booleanValue();
		boolean hdAccess = ((Boolean) helpDeskResult.get("HDACCESS")).booleanValue();
		String defaultReasonString = (String) helpDeskResult.get("AUDITREASON");
		String auditReason = "";
		// Success writes a password-retrieved audit whose reason joins the optional default
		// reason, the ticket id and the user's reason. The new AUDITID is then handed to the
		// protocol model builder.
		if (result) {
			helpdeskObject.put("IS_SUCCESS", true);
			if (defaultReasonString != null) {
				auditReason = defaultReasonString + " - " + I18NUtil.getMsg("jsp.admin.HelpDeskIntegrate.helpdesk_request_id") + ":"
						+ ticketId;
				auditReason = auditReason + " - " + I18NUtil.getMsg("java.PasswordRotationUtil.Reason") + " : " + reason;
			} else {
				auditReason = I18NUtil.getMsg("jsp.admin.HelpDeskIntegrate.helpdesk_request_id") + ":" + ticketId;
				auditReason = auditReason + " - " + I18NUtil.getMsg("java.PasswordRotationUtil.Reason") + " : " + reason;
			}
			DataObject dobj = PersistenceHandler.resourceAudit(name, account, userName, ipAddress, AuditConstants.passwordRetrieved,
					auditReason, (String) null, ticketId);
			Long auditId = (Long) dobj.getFirstValue(MSPUtil.getAuditTableName(), "AUDITID");
			JSONObject connectionModel = new JSONObject();
			// Only the exact upper-case values RDP, SSH, SQL and VNC build a model; any other
			// value leaves an empty object. A null PROTOCOL makes the switch throw.
			switch (protocol) {
			case "RDP":
				connectionModel = RAIL.getRAILModel(request, auditId);
				break;
			case "SSH":
				connectionModel = SSH.getSSHModel(request, auditId);
				break;
			case "SQL":
				connectionModel = SQL.getSQLModel(request, auditId);
				break;
			case "VNC":
				connectionModel = VNC.getVNCModel(request, auditId);
				break;
			}
			helpdeskObject.put("CONNECTION_MODEL", connectionModel);
		} else if (hdAccess) {
			auditReason = defaultReasonString + " - " + I18NUtil.getMsg("jsp.admin.HelpDeskIntegrate.helpdesk_request_id") + ":"
					+ ticketId;
			auditReason = auditReason + " - " + I18NUtil.getMsg("java.PasswordRotationUtil.Reason") + ":" + reason;
			PersistenceHandler.resourceAudit(name, account, userName, ipAddress, AuditConstants.passwordRetrieveFailed, auditReason,
					(String) null, ticketId);
			helpdeskObject.put("IS_SUCCESS", false);
		} else {
			auditReason = defaultReasonString + " - " + I18NUtil.getMsg("jsp.admin.HelpDeskIntegrate.helpdesk_request_id") + ":"
					+ ticketId;
			auditReason = auditReason + " - " + I18NUtil.getMsg("java.PasswordRotationUtil.Reason") + ":" + reason;
			PersistenceHandler.resourceAudit(name, account, userName, ipAddress, AuditConstants.passwordRetrieveFailed, auditReason,
					(String) null, ticketId);
			helpdeskObject.put("IS_SUCCESS", false);
		}
		return helpdeskObject;
	}

	/**
	 * Fetches every remote application once and filters the result in memory twice, returning
	 * names for appIds1 in slot 0 and for appIds2 in slot 1. Both slots are null when the table
	 * has no rows.
	 */
	public static String[][] getRemoteAppNames(String[] appIds1, String[] appIds2) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AMP_REMOTE_APPLICATIONS"));
		String[][] namesSet = new String[2][];
		query.addSelectColumn(Column.getColumn(null, "*"));
		DataObject dataObject = PersistenceHandler.persistence.get(query);
		for (int i = 0; i <= 1; i++) {
			Criteria appIdCriteria = new Criteria(Column.getColumn("AMP_REMOTE_APPLICATIONS", "APPLICATION_ID"),
					((i == 0) ? appIds1 : appIds2), QueryConstants.IN);
			namesSet[i] = getValues(dataObject, "AMP_REMOTE_APPLICATIONS", "APPLICATION_NAME", appIdCriteria);
		}
		return namesSet;
	}

	/**
	 * Copies columnName from the table's rows, optionally filtered by criteria. The array length
	 * is the table's full row count, so with a criteria the unmatched slots stay null: 5 rows with
	 * 2 matches give 2 names followed by 3 nulls. Returns null when the DataObject does not
	 * contain the table.
	 */
	public static String[] getValues(DataObject dataObject, String tableName, String columnName, Criteria criteria)
			throws DataAccessException {
		if (dataObject.containsTable(tableName)) {
			String[] names = new String[dataObject.size(tableName)];
			Iterator<Row> itr = (criteria != null) ? dataObject.getRows(tableName, criteria) : dataObject.getRows(tableName);
			// A one-slot array serves as a mutable counter, because the lambda cannot assign to a
			// local int.
			int[] index = { 0 };
			itr.forEachRemaining(row -> names[index[0]++] = (String) row.get(columnName));
			return names;
		}
		return null;
	}

	/**
	 * Maps sync type names to a connection type id. The five listed database names all resolve to
	 * the sql id, so "postgresql" gives the id of "sql". Other names are looked up as given and
	 * may return null.
	 */
	public static Long getConnectionSyncTypeId(String connectionTypeName) throws Exception {
		ArrayList<String> sqlTypes = new ArrayList<String>(
				Arrays.asList(new String[] { "ms sql server", "mysql server", "sybase ase", "oracle db server", "postgresql" }));
		if (sqlTypes.contains(connectionTypeName)) {
			connectionTypeName = "sql";
		}
		return connectionTypeNameIdMap.get(connectionTypeName);
	}

	/**
	 * Only for user type "F" is the resource count compared with the FreeConnections property, and
	 * reaching that limit returns false. Every other type is valid.
	 */
	public static boolean isVaildConnCount() throws Exception {
		Wield wield = Wield.getInstance();
		Properties prop = AMPIntegUtil.getWieldProperties();
		String type = wield.getUserType();
		boolean isValid = true;
		if (type != null && type.equals("F")) {
			long resourceCount = PersistenceHandler.resourceCount();
			long resourceAllowed = new Long(prop.getProperty("FreeConnections")).longValue();
			// The limit is inclusive: with FreeConnections at 10 and 10 resources, the result is
			// false.
			if (resourceAllowed <= resourceCount) {
				isValid = false;
			}
		}
		return isValid;
	}

	/**
	 * Counts AMP_CONNECTION_DETAILS rows per connection type. The LinkedHashMap keeps the display
	 * order RDP, SSH, SQL, VNC.
	 */
	public static LinkedHashMap<String, Integer> getConnectionTypeMap() throws Exception {
		LinkedHashMap<String, Integer> resourceCountMap = new LinkedHashMap<String, Integer>();
		int rdpCount = PersistenceHandler.getRowCount("AMP_CONNECTION_DETAILS", "CONNECTION_TYPE_ID",
				new Criteria(Column.getColumn("AMP_CONNECTION_DETAILS", "CONNECTION_TYPE_ID"), getConnectionTypeId("rdp"), QueryConstants.EQUAL));
		int sshCount = PersistenceHandler.getRowCount("AMP_CONNECTION_DETAILS", "CONNECTION_TYPE_ID",
				new Criteria(Column.getColumn("AMP_CONNECTION_DETAILS", "CONNECTION_TYPE_ID"), getConnectionTypeId("ssh"), QueryConstants.EQUAL));
		int sqlCount = PersistenceHandler.getRowCount("AMP_CONNECTION_DETAILS", "CONNECTION_TYPE_ID",
				new Criteria(Column.getColumn("AMP_CONNECTION_DETAILS", "CONNECTION_TYPE_ID"), getConnectionTypeId("sql"), QueryConstants.EQUAL));
		int vncCount = PersistenceHandler.getRowCount("AMP_CONNECTION_DETAILS", "CONNECTION_TYPE_ID",
				new Criteria(Column.getColumn("AMP_CONNECTION_DETAILS", "CONNECTION_TYPE_ID"), getConnectionTypeId("vnc"), QueryConstants.EQUAL));
		resourceCountMap.put("RDP", Integer.valueOf(rdpCount));
		resourceCountMap.put("SSH", Integer.valueOf(sshCount));
		resourceCountMap.put("SQL", Integer.valueOf(sqlCount));
		resourceCountMap.put("VNC", Integer.valueOf(vncCount));
		return resourceCountMap;
	}

	/**
	 * Only names in VALID_SYNC_TYPE_LIST are considered. Windows types map to rdp, linux to ssh,
	 * and the three database types to sql. A valid name outside the switch, or an unknown name,
	 * returns null.
	 */
	public static Long getTypeIdFromSyncType(String syncType) throws Exception {
		if (AMPConstants.SyncType.VALID_SYNC_TYPE_LIST.containsKey(syncType)) {
			Long typeId = null;
			switch (syncType) {
			case "windows":
			case "windowsdomain":
				typeId = getConnectionTypeId("rdp");
				break;
			case "linux":
				typeId = getConnectionTypeId("ssh");
				break;
			case "mysql":
			case "mssql":
			case "postgres":
				typeId = getConnectionTypeId("sql");
				break;
			}
			return typeId;
		}
		return null;
	}

	/**
	 * Returns true when the resource's OS has the SFTP helper configured; the joins link helper
	 * entries to resource system members through HELPERID and OSID. Errors are logged and treated
	 * as not allowed.
	 */
	public static boolean isFileTransferAllowed(Long resourceId) {
		try {
			SelectQuery select = new SelectQueryImpl(Table.getTable("Ptrx_ResTypeAutoLogon"));
			select.addSelectColumn(Column.getColumn("Ptrx_ResTypeAutoLogon", "*"));
			select.addSelectColumn(Column.getColumn("Ptrx_ResourceSystemMembers", "*"));
			select.addSelectColumn(Column.getColumn("Ptrx_AutoLogonHelper", "*"));
			select.addJoin(new Join("Ptrx_ResTypeAutoLogon", "Ptrx_AutoLogonHelper", new String[] { "HELPERID" },
					new String[] { "HELPERID" }, Join.INNER_JOIN));
			select.addJoin(new Join("Ptrx_ResTypeAutoLogon", "Ptrx_ResourceSystemMembers", new String[] { "OSID" },
					new String[] { "OSID" }, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("Ptrx_AutoLogonHelper", "HELPERNAME"), "SFTP", QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("Ptrx_ResourceSystemMembers", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
			select.setCriteria(criteria);
			DataObject dobj = PersistenceHandler.persistence.get(select);
			// With no matching joined rows the member table is absent from the result, which is
			// the not-allowed case.
			if (dobj == null || !dobj.containsTable("Ptrx_ResourceSystemMembers")) {
				return false;
			}
			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Uses the same join as isFileTransferAllowed but accepts any of the five helper names; one
	 * matching row for the resource is enough.
	 */
	public static boolean isAdvancedSettingAllowed(Long resourceId) {
		try {
			SelectQuery select = new SelectQueryImpl(Table.getTable("Ptrx_ResTypeAutoLogon"));
			select.addSelectColumn(Column.getColumn("Ptrx_ResTypeAutoLogon", "*"));
			select.addSelectColumn(Column.getColumn("Ptrx_ResourceSystemMembers", "*"));
			select.addSelectColumn(Column.getColumn("Ptrx_AutoLogonHelper", "*"));
			select.addJoin(new Join("Ptrx_ResTypeAutoLogon", "Ptrx_AutoLogonHelper", new String[] { "HELPERID" },
					new String[] { "HELPERID" }, Join.INNER_JOIN));
			select.addJoin(new Join("Ptrx_ResTypeAutoLogon", "Ptrx_ResourceSystemMembers", new String[] { "OSID" },
					new String[] { "OSID" }, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("Ptrx_AutoLogonHelper", "HELPERNAME"),
					new String[] { "Windows Remote Desktop", "SSH", "SQL", "VNC", "RDP Console Session" }, QueryConstants.IN);
			criteria = criteria.and(new Criteria(Column.getColumn("Ptrx_ResourceSystemMembers", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
			select.setCriteria(criteria);
			DataObject dobj = PersistenceHandler.persistence.get(select);
			if (dobj == null || !dobj.containsTable("Ptrx_ResourceSystemMembers")) {
				return false;
			}
			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Builds the domain login dialog model: help desk and retrieval reason flags with their input
	 * CSS classes, the shared resources to log on through, and the label and enabled state of the
	 * logged-in-account option. Errors after the help desk flags are logged, leaving later keys
	 * absent and isADUserDisabled true.
	 */
	public static JSONObject getDomainLoginDetails(Long resourceId, Long userId, String userName, Hashtable sharedResourceName) {
		JSONObject resultJson = new JSONObject();
		boolean isHelpDeskRetrieve = HelpDeskUtil.isHelpDeskRetrieve(userId);
		boolean retrievalHelpDesk = HelpDeskUtil.isRetrievalHelpDeskEnabled(userId);
		resultJson.put("isHelpDeskRetrieve", isHelpDeskRetrieve);
		resultJson.put("retrievalHelpDesk", retrievalHelpDesk);
		resultJson.put("helpdeskRetrieveInputClass", retrievalHelpDesk ? "txtbox_m" : "txtbox");
		resultJson.put("AD_USERNAME", userName);
		boolean isADUser = false;
		try {
			String syncType = PersistenceHandler.getSyncType(resourceId);
			List<JSONObject> resourcesJSONArr = new ArrayList<JSONObject>();
			JSONObject resourcesJSON = new JSONObject();
			Set keys = sharedResourceName.keySet();
			int size = keys.size();
			// The number of indexes is the key count divided by three, using integer division.
			// Both 9 and 10 keys give indexes 0 to 2, each reading resNameN and resIdN.
			int iSize = size / 3;
			for (int index = 0; index < iSize; index++) {
				String autologon_resName = (String) sharedResourceName.get("resName" + index);
				Long autologon_resId = (Long) sharedResourceName.get("resId" + index);
				if (autologon_resName != null && !autologon_resName.trim().equals("")) {
					// Blank names are always skipped, and for a windowsdomain resource the
					// resource itself is also left out of the list.
					if (!"windowsdomain".equals(syncType) || !resourceId.equals(autologon_resId)) {
						resourcesJSON.put("resourceID", autologon_resId);
						resourcesJSON.put("resourceName", autologon_resName);
						resourcesJSONArr.add(resourcesJSON);
						resourcesJSON = new JSONObject();
					}
				}
			}
			resultJson.put("resources", resourcesJSONArr);
			boolean isRetrievalReason = PMPUtils.isUserOptionEnabled(userId, "RETRIEVALREASON");
			resultJson.put("retrievalReason", isRetrievalReason);
			resultJson.put("retrievalReasonInputClass", isRetrievalReason ? "txtbox_m" : "txtbox");
			String radioButtonLabel = I18NUserUtil.getMsg("jsp.home.CustomAutoLogonHelper.use_loggedin_account", new Object[0]);
			boolean isRDP = ("windowsdomain".equals(syncType) || "windows".equals(syncType));
			Long userType = UserUtils.getUserType(userId);
			boolean isCustomLoginCredAllowed = PMPUtils.isCustomLoginAllowedForUser(userId);
			resultJson.put("isCustomLoggedInAccountAllowed", isCustomLoginCredAllowed);
			// The logged-in-account option is enabled for user types 1 and 3, for type 2 only with
			// a windows or windowsdomain sync type, and whenever custom login credentials are
			// allowed.
			if (userType.equals(Long.valueOf(1L)) || userType.equals(Long.valueOf(3L))
					|| (userType.equals(Long.valueOf(2L)) && isRDP) || isCustomLoginCredAllowed) {
				isADUser = true;
			}
			// The custom-login wording wins when custom credentials are allowed, otherwise the
			// username wording is used; both name the user. When the option is disabled, the
			// generic label stays.
			radioButtonLabel = (isADUser
					? (isCustomLoginCredAllowed
							? I18NUserUtil.getMsg("jsp.home.CustomAutoLogonHelper.use_custom_loggedin_account",
									new String[] { userName })
							: I18NUserUtil.getMsg("jsp.home.CustomAutoLogonHelper.use_loggedin_username_account",
									new String[] { userName }))
					: radioButtonLabel);
			resultJson.put("ADRadioBtnLabel", radioButtonLabel);
			String adAccountMsg = I18NUserUtil.getMsg("jsp.home.CustomAutoLogonHelper.LinuxMessage", new Object[0]);
			// On a Windows server or in demo mode, a different account message replaces the
			// default one.
			if ((ClientUtil.isWindows) || ClientUtil.isDemo) {
				adAccountMsg = I18NUserUtil.getMsg("jsp.home.CustomAutoLogonHelper.Message2", new Object[0]);
			}
			resultJson.put("adAccountMsg", adAccountMsg);
		}
		catch (Exception exception) {
			logger.log(Level.SEVERE, exception.getMessage(), exception);
		}
		resultJson.put("isADUserDisabled", !(isADUser));
		return resultJson;
	}

	/**
	 * Writes the audit for an SFTP session and returns its AUDITID, or null if no audit row comes
	 * back. The audit type depends on the path: passwordEntered for logged-in-user logons,
	 * userAccountkeyRetrieved for key-based logons, and passwordRetrieved otherwise. The reason
	 * text is built from the target, the help desk ticket and the user's reason.
	 */
	public static Long getAuditIdSFTP(HttpServletRequest request, long userId, String userName, String dnsName, String accountName,
			boolean isLoggedInUser, boolean isPKIAuth) throws Exception {
		String resourceId = request.getParameter("RESOURCEID");
		String accountId = request.getParameter("ACCOUNTID");
		// An absent ACCOUNTID becomes -1 only for logged-in-user logons; otherwise the null
		// reaches new Long and throws NumberFormatException. RESOURCEID must be present and
		// numeric in every case.
		if (accountId == null) {
			if (isLoggedInUser) {
				accountId = "-1";
			}
		}
		// passwdId is only used for the help desk ticket check further down.
		Long passwdId = PersistenceHandler.getPasswordId(new Long(accountId));
		String resourceName = PersistenceHandler.getResourceName(new Long(resourceId));
		String reason = request.getParameter("reason");
		String helpdeskRequestId = request.getParameter("helpdeskRequestId");
		boolean isPasswordEntered = false;
		String pwdRetReason = I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(),
				"java.PMPUtils.Retrieved_by_helperName__auto_0", new String[] { "SFTP",
						I18NUserUtil.getMsg("java.PMPUtils.Connect_to_the_machine", new Object[0]) + dnsName });
		if (accountId != null && resourceId != null) {
			Long wResId = PMPNotificationUtils.getResourceId(new Long(accountId));
			String domainName = PersistenceHandler.getResourceDomain(wResId);
			if (domainName != null && domainName.length() != 0) {
				domainName += "\\\\";
			} else {
				domainName = "";
			}
			// When the account belongs to a different resource than the one being connected to,
			// the reason names account@resource (dns). The audit then uses the account's own
			// resource name unless resaudit.targetresname_as_resname is true.
			if (wResId.longValue() != new Long(resourceId).longValue()) {
				pwdRetReason = I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(),
						"java.PMPUtils.Retrieved_by_helperName__auto_0",
						new String[] { "SFTP", I18NUtil.getMsg("java.PMPUtils.Connect_to_the_machine") + " " + accountName + "@"
								+ resourceName + " (" + dnsName + ")" });
				if (!Boolean.parseBoolean(
						PasstrixliteUtil.getSystemProperty("resaudit.targetresname_as_resname", "false").trim())) {
					resourceName = PersistenceHandler.getResourceName(wResId);
				}
			}
		}
		// For a stored account, the password access is recorded and the account is marked as the
		// user's recent password.
		if (!isLoggedInUser) {
			PersistenceHandler.PasswordAccessed(resourceName, accountName, userId);
			PasswordUtils.setRecentPassword(new Long(accountId), userId);
		} else if (accountName == null || isLoggedInUser) {
			isPasswordEntered = true;
			if (accountName != null) {
				pwdRetReason = I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(),
						"java.PMPUtils.custom_PasswordEntered_Reason", new String[] { "SFTP", dnsName });
			} else if (UserUtils.getUserType(userId).equals(Long.valueOf(3L))) {
				pwdRetReason = I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(),
						"java.PMPUtils.ldap_PasswordEntered_Reason_SFTP", new String[] { dnsName });
			} else if (UserUtils.getUserType(userId).equals(Long.valueOf(2L))) {
				pwdRetReason = I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(),
						"java.PMPUtils.azure_ad_PasswordEntered_Reason_SFTP", new String[] { dnsName });
			} else {
				pwdRetReason = I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(),
						"java.PMPUtils.PasswordEntered_Reason_SFTP", new String[] { dnsName });
			}
			accountName = (null == accountName) ? userName : accountName;
			resourceName = PersistenceHandler.getResourceName(new Long(resourceId));
		}
		String ipAddress = ClientUtil.getRemoteHost(request);
		// The retrieval reason counts only when it is enabled both globally and for this user. It
		// later decides whether an empty reason is replaced by the Not_Entered text.
		boolean retrievalReason = PMPUtils.isSettingEnabled("RETRIEVALREASON");
		if (retrievalReason) {
			retrievalReason = PMPUtils.isUserOptionEnabled(userId, "RETRIEVALREASON");
		}
		if (!isPasswordEntered) {
			boolean retrievalHelpDesk = HelpDeskUtil.isRetrievalHelpDeskEnabledOnAccount(userId, new Long(accountId));
			boolean helpdeskRetrieve = HelpDeskUtil.isHelpDeskRetrieve(userId);
			// Help desk details are added only when help desk retrieval applies to the user and a
			// helpdeskRequestId parameter was sent, even if blank. A non-blank ticket, or
			// retrieval help desk on the account, runs the ticket check and appends its audit
			// reason; otherwise the ticket is shown as Not_Entered.
			if (helpdeskRetrieve && null != helpdeskRequestId) {
				HashMap resultMap = null;
				String auditReason = null;
				if ((helpdeskRequestId != null && !helpdeskRequestId.trim().equals("")) || retrievalHelpDesk) {
					resultMap = HelpDeskUtil.checkViewHelpDesk(helpdeskRequestId, passwdId, userId, "AUTOLOGON");
					auditReason = (String) resultMap.get("AUDITREASON");
					pwdRetReason += " - " + auditReason;
				} else {
					helpdeskRequestId = I18NUtil.getMsg("jsp.admin.HelpDeskIntegrate.Not_Entered");
				}
				// An empty reason is shown as Not_Entered only when the retrieval reason option is
				// off.
				if ((reason == null || reason.trim().equals("")) && !retrievalReason) {
					reason = I18NUtil.getMsg("jsp.admin.HelpDeskIntegrate.Not_Entered");
				}
				pwdRetReason += " - " + I18NUtil.getMsg("jsp.admin.HelpDeskIntegrate.helpdesk_request_id") + "-" + helpdeskRequestId
						+ " - " + I18NUtil.getMsg("java.PasswordRotationUtil.Reason") + "-" + reason;
			} else if (reason != null && !reason.trim().equals("")) {
				pwdRetReason += " - " + reason;
			}
		} else if (reason != null && !reason.trim().equals("")) {
			pwdRetReason += " - " + reason;
		}
		DataObject dobj;
		if (isPasswordEntered) {
			dobj = PersistenceHandler.resourceAudit(resourceName, accountName, userName, ipAddress, AuditConstants.passwordEntered,
					pwdRetReason, (String) null, helpdeskRequestId);
		} else if (isPKIAuth) {
			// The client type is derived from the requestFrom and clientType headers and the
			// APP_NAME parameter, and is recorded with the audit.
			int clientType = PMPAPIUtil.getAutoLogonClientTypeRequestFromBrowserAddon(request.getHeader("requestFrom"),
					request.getHeader("clientType"), request.getParameter("APP_NAME"));
			dobj = PersistenceHandler.resourceAudit(resourceName, accountName, userName, ipAddress,
					AuditConstants.userAccountkeyRetrieved, pwdRetReason, (String) null, (String) null, clientType, helpdeskRequestId);
		} else {
			int clientType = PMPAPIUtil.getAutoLogonClientTypeRequestFromBrowserAddon(request.getHeader("requestFrom"),
					request.getHeader("clientType"), request.getParameter("APP_NAME"));
			dobj = PersistenceHandler.resourceAudit(resourceName, accountName, userName, ipAddress, AuditConstants.passwordRetrieved,
					pwdRetReason, (String) null, (String) null, clientType, helpdeskRequestId);
		}
		// The audit row is read from the table MSPUtil names, as in getAuditId.
		Row auditRow = dobj.getRow(MSPUtil.getAuditTableName());
		return (auditRow != null) ? (Long) auditRow.get("AUDITID") : null;
	}
}
