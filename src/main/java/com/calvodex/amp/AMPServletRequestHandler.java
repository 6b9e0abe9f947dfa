/*
 * Turns requests from the remote-access admin pages into calls on AMPUtils,
 * ConnectionsAdvSettingsUtils and the persistence layer, and returns a JSONObject for the client.
 * Most handlers read request parameters and hand the change to a helper. They then check the
 * helper's IS_SUCCESS flag and write connection or resource audit entries that name the acting
 * user and the client host. The remote-app handlers share the two addAudit helpers. The
 * advanced-settings writer keeps per-call caches of each resource's protocol and connection types,
 * so a resource that repeats is looked up once. Apart from the logger, no state outlives a single
 * call.
 */
package com.calvodex.amp;

import com.adventnet.client.themes.web.ThemesAPI;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.edition.FeatureEditionMapper;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.passtrix.utils.PMPApplicationResourcesUtil;
import com.adventnet.passtrix.utils.StandAloneUtils;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.amp.audit.AMPAuditConstants;
import com.calvodex.amp.audit.AMPAuditUtils;
import com.calvodex.amp.utils.ConnectionsAdvSettingsUtils;
import com.calvodex.amp.utils.RemoteAppUtil;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class AMPServletRequestHandler {
	
	/**
	 * One logger for every static handler; failures are logged at SEVERE in the gateway update and
	 * at FINEST in the audit helpers.
	 */
	private static Logger logger = Logger.getLogger(AMPUtils.class.getName());

	/**
	 * Copies only the gateway parameters that are present into a map, passes it to
	 * AMPUtils.updateGatewayAttr, then pushes the port into the product property. Any exception in
	 * these steps returns early with IS_SUCCESS false, a failure message and a failure audit. The
	 * success flag and success audit are written only after the whole try block has completed.
	 * Audits use the fixed object name "Gateway Settings" and "N/A" as the account.
	 */
	public static JSONObject updateGatewaySettings(HttpServletRequest request) throws Exception {
		JSONObject json = new JSONObject();
		String userName = PasstrixliteUtil.getUserName(request);
		String userIPAddress = ClientUtil.getRemoteHost(request);
		
		// Keys are the attribute names that updateGatewayAttr receives; a missing parameter leaves
		// its key out, except sslProtocols, which is stored in every case.
		Map<String, String> data = new HashMap<String, String>();
		String sslProtocols = "";
		try {
			String temp = request.getParameter("port");
			if (temp != null) {
				data.put("port", temp);
			}

			temp = request.getParameter("recording");
			if (temp != null) {
				data.put("recording", temp);
			}

			// Builds a comma-joined protocol list. Three selected values of any content are taken
			// as all three versions. Otherwise each recognized value is appended in request order
			// and unknown values are dropped. For example, ["TLSv1.2","TLSv1"] gives
			// "TLSv1.2,TLSv1", and ["SSLv3"] gives an empty list.
			String[] tempArray = AuthorizationUtil.getParameterValues(request,
					"sslProtocols");
			if (tempArray != null) {
				if (tempArray.length == 3) {
					sslProtocols = "TLSv1,TLSv1.1,TLSv1.2";
				} else {
					for (int i = 0; i < tempArray.length; i++) {
						if ("TLSv1".equals(tempArray[i])) {
							if (sslProtocols.isEmpty()) {
								sslProtocols = "TLSv1";
							} else {
								sslProtocols = sslProtocols + ",TLSv1";
							}
						} else if ("TLSv1.1".equals(tempArray[i])) {
							if (sslProtocols.isEmpty()) {
								sslProtocols = "TLSv1.1";
							} else {
								sslProtocols = sslProtocols + ",TLSv1.1";
							}
						} else if ("TLSv1.2".equals(tempArray[i])) {
							if (sslProtocols.isEmpty()) {
								sslProtocols = "TLSv1.2";
							} else {
								sslProtocols = sslProtocols + ",TLSv1.2";
							}
						}
					}
				}
			}
			// Stored even when no protocol parameter was sent, in which case the attribute is
			// written as an empty list.
			data.put("sslProtocols", sslProtocols);

			temp = request.getParameter("recwarning");
			if (temp != null) {
				// The value "1" maps to "true"; any other value that is present maps to "false".
				data.put("recwarning", "1".equals(temp)?"true":"false");
			}

			// The request parameter keeps its own spelling here but is stored under the key
			// cipherSuites.
			temp = request.getParameter("chipersuits");
			if (temp != null) {
				// Turns one-suite-per-line input into a comma list, so "A\r\nB" becomes "A,B".
				// Only CRLF breaks are converted; input that uses bare LF keeps its newlines.
				temp = temp.replace("\r\n", ",");
				data.put("cipherSuites", temp);
			}

			AMPUtils.updateGatewayAttr(data);
			// Read back from the map, so it is null when the request carried no port parameter.
			String gatewayPort = data.get("port");
			PMPUtils.setGatewayPortProperty(gatewayPort);

			json.put("MESSAGE", I18N.getMsg("amp.gatewaysettings.msg.upda.success", new Object[0]));
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			json.put("IS_SUCCESS", false);
			json.put("MESSAGE", I18N.getMsg("amp.gateway_settings.updated.fail", new Object[0]));
			AMPAuditUtils.connectionAudit("Gateway Settings", "N/A", userName, userIPAddress, AMPAuditConstants.GATEWAY_SETTINGS_UPDATE_FAIL);
			return json;
		}
		json.put("IS_SUCCESS", true);
		AMPAuditUtils.connectionAudit("Gateway Settings", "N/A", userName, userIPAddress, AMPAuditConstants.GATEWAY_SETTINGS_UPDATE);
		return json;
	}
	
	/**
	 * When isEdit is "true" and an appId is given, updates that application; otherwise adds a new
	 * one if either name is present. The helper's JSON is returned as is, and its IS_SUCCESS flag
	 * picks the audit message. When neither branch runs, for example an edit without appId, the
	 * result is an empty JSON and the audit below still runs with an empty message.
	 */
	public static JSONObject addRemoteApp(HttpServletRequest request) throws Exception {
		JSONObject json = new JSONObject();
		String userName = PasstrixliteUtil.getUserName(request);
		String userIPAddress = ClientUtil.getRemoteHost(request);
		String isEditStr = request.getParameter("isEdit");
		String refName = request.getParameter("referenceName");
		String appName = request.getParameter("applicationName");
		String appParams = request.getParameter("appParameters");
		String msg = "";
		String auditMessage = "";
		if ("true".equals(isEditStr)) {
			String appId = request.getParameter("appId");
			if (appId != null) {
				// A non-numeric appId throws NumberFormatException, which leaves the method before
				// any audit is written.
				json = AMPUtils.updateRemoteApp(refName, appName, appParams, Long.parseLong(appId));
				if (json.getBoolean("IS_SUCCESS")) {
					auditMessage = AMPAuditConstants.REMOTEAPP_EDIT;
				} else {
					auditMessage = AMPAuditConstants.REMOTEAPP_EDIT_FAIL;
				}
			}
		} else if (refName != null || appName != null) {
			json = AMPUtils.addRemoteApp(refName, appName, appParams);
			if (json.getBoolean("IS_SUCCESS")) {
				auditMessage = AMPAuditConstants.REMOTEAPP_ADD;
			} else {
				auditMessage = AMPAuditConstants.REMOTEAPP_ADD_FAIL;
			}
		}
		AMPAuditUtils.connectionAudit(refName, "N/A", userName, userIPAddress, auditMessage);
		return json;
	}
	
	/**
	 * Loads the requested applications together with their mapping rows in one query. Each
	 * application goes to a delete list or a keep list, depending on what
	 * RemoteAppUtil.deleteIfResourceTypeChanged returns for its mapping rows. All deletable ids
	 * are removed in one call, and each group is audited per name. When some applications are
	 * kept, the delegate's message is replaced by a configured-app message or a partial-delete
	 * message.
	 */
	public static JSONObject removeRemoteApp(HttpServletRequest request) throws Exception {
		JSONObject json = new JSONObject();
		String userName = PasstrixliteUtil.getUserName(request);
		String userIPAddress = ClientUtil.getRemoteHost(request);
		String[] appIdStrArr = AuthorizationUtil.getParameterValues(request, "app_ids");
		final SelectQuery query = new SelectQueryImpl(Table.getTable("AMP_REMOTE_APPLICATIONS"));
		query.addSelectColumn(Column.getColumn("AMP_REMOTE_APPLICATIONS_MAPPING", "*"));
		query.addSelectColumn(Column.getColumn("AMP_REMOTE_APPLICATIONS", "APPLICATION_ID"));
		query.addSelectColumn(Column.getColumn("AMP_REMOTE_APPLICATIONS", "APPLICATION_NAME"));
		// The left join still returns applications that have no mapping rows; for these, the
		// mapping iterator below is empty.
		query.addJoin(new Join("AMP_REMOTE_APPLICATIONS","AMP_REMOTE_APPLICATIONS_MAPPING", new String[] { "APPLICATION_ID" }, new String[] { "APPLICATION_ID" }, Join.LEFT_JOIN));
		Criteria appIdsCriteria = new Criteria(Column.getColumn("AMP_REMOTE_APPLICATIONS", "APPLICATION_ID"), appIdStrArr, QueryConstants.IN);
        query.setCriteria(appIdsCriteria);
		DataObject appData = PersistenceHandler.persistence.get(query);
		List<String> appTobeDeleted = new ArrayList<String>();
		List<String> appNotDeleted = new ArrayList<String>();
		List<String> appIdsToBeDeleted = new ArrayList<String>();
		if (appData.containsTable("AMP_REMOTE_APPLICATIONS")) {
			Iterator itr = appData.getRows("AMP_REMOTE_APPLICATIONS");

			while (itr.hasNext()) {
				Row appRow = (Row) itr.next();

				String appId = appRow.get("APPLICATION_ID").toString();
				String name = (String) appRow.get("APPLICATION_NAME");

				// Filters mapping rows inside the DataObject already fetched, so this loop issues
				// no further queries.
				Criteria appCriteria = new Criteria(Column.getColumn("AMP_REMOTE_APPLICATIONS_MAPPING", "APPLICATION_ID"), appId, QueryConstants.EQUAL);
				Iterator remoteAppMapItr = appData.getRows("AMP_REMOTE_APPLICATIONS_MAPPING", appCriteria);
				// A non-empty returned list keeps the application; a null or empty list marks it
				// for deletion.
				ArrayList<Long> associatedRemoteAppIdList = RemoteAppUtil.deleteIfResourceTypeChanged(remoteAppMapItr);
				if(associatedRemoteAppIdList != null && associatedRemoteAppIdList.size() != 0) {
					appNotDeleted.add(name);
				} else {
					appIdsToBeDeleted.add(appId);
					appTobeDeleted.add(name);
				}
			}
		}
		// Called even when nothing is deletable; its IS_SUCCESS flag alone decides whether delete
		// audits are written.
		json = AMPUtils.removeRemoteApp(appIdsToBeDeleted.toArray(new String[0]));
		if (json.getBoolean("IS_SUCCESS")) {
			addAudit(appTobeDeleted, userName, userIPAddress, AMPAuditConstants.REMOTEAPP_DELETE);
		}
		if(appNotDeleted.size() != 0) {
			addAudit(appNotDeleted, userName, userIPAddress, AMPAuditConstants.REMOTEAPP_DELETE_FAIL);
			// Counts the requested ids, not the rows found. With two ids where one is kept, the
			// partial message is shown even though the other was deleted.
			if(appIdStrArr.length == 1) {
				json.put("MESSAGE", I18N.getMsg(AMPAuditConstants.REMOTEAPP_DELETE_FAIL_CONFIGURED, new Object[0]));
			}else {
				json.put("MESSAGE", I18N.getMsg("amp.remoteApp.deleted.partially", new Object[0]));
			}
		}
		return json;
	}
	
	/**
	 * Writes one audit per name. The reason is set only for the delete-failure message and is null
	 * for every other message. A failing audit is logged at FINEST and the remaining names are
	 * still audited.
	 */
	public static void addAudit(List<String> names, String userName, String userIPAddress, String auditMessage) { 
		String reason = AMPAuditConstants.REMOTEAPP_DELETE_FAIL.equals(auditMessage) ? AMPAuditConstants.REMOTEAPP_DELETE_FAIL_CONFIGURED : null;
		names.forEach(refName -> {
			try {
				AMPAuditUtils.connectionAudit(refName, "N/A", userName, userIPAddress, auditMessage, reason);
			} catch (Exception e) {
				logger.log(Level.FINEST, e.getMessage(), e);
			}
		});
	}
	
	/**
	 * Writes one audit per array element and formats reasonInI18 with two arguments. With
	 * isFromAssociateRemoteApp true, the audit object is always name and the arguments are (name,
	 * element). Otherwise the element is the audit object and the arguments are (element, name).
	 * The try wraps the whole loop, so the first failure skips every remaining element.
	 */
	public static void addAudit(JSONArray names, String userName, String userIPAddress, String auditMessage, String reasonInI18, String name, boolean isFromAssociateRemoteApp) { 
		try {
			for (int i = 0; i < names.length(); i++) {
				if(isFromAssociateRemoteApp) {
					AMPAuditUtils.connectionAudit(name, "N/A", userName, userIPAddress, auditMessage, I18N.getMsg(reasonInI18, new Object[] {name, names.getString(i)}));
				}else {
					AMPAuditUtils.connectionAudit(names.getString(i), "N/A", userName, userIPAddress, auditMessage, I18N.getMsg(reasonInI18, new Object[] {names.getString(i), name}));
				}
			}
		} catch (Exception e) {
			logger.log(Level.FINEST, e.getMessage(), e);
		}
	}
	
	/**
	 * Only the exact string "true" yields success with the message "SUCCESS". Any other string,
	 * including null, is stored as the failure message.
	 */
	private static JSONObject getResultJSON(String msg, JSONObject json) {
		if ("true".equals(msg)) {
			json.put("IS_SUCCESS", true);
			json.put("MESSAGE", "SUCCESS");
		} else {
			json.put("MESSAGE", msg);
			json.put("IS_SUCCESS", false);
		}
		return json;
	}
	
	/**
	 * Passes refName to AMPUtils as received, without checking it, and returns only the boolean
	 * isNameExists.
	 */
	public static JSONObject isRemoteAppRefNameExists(HttpServletRequest request) {
		JSONObject json = new JSONObject();
		String name = request.getParameter("refName");
		boolean isNameExists = AMPUtils.isRemoteAppRefNameExists(name);
		if (isNameExists) {
			json.put("isNameExists", true);
		} else {
			json.put("isNameExists", false);
		}
		return json;
	}
	
	/**
	 * Returns null when RESOURCE_ID is missing or empty, so callers must handle a null result. A
	 * non-numeric value throws NumberFormatException.
	 */
	public static JSONObject getRemoteAppsForAssociate(HttpServletRequest request) throws DataAccessException {
		String resourceIdString = request.getParameter("RESOURCE_ID");
		if ((resourceIdString != null && !"".equals(resourceIdString))) {
			Long resourceId = Long.parseLong(resourceIdString);
			return AMPUtils.getAllAppsForAssociate(resourceId);
		}
		return null;
	}
	
	/**
	 * Associates the selected applications with the given resources through
	 * AMPUtils.associateRemoteApp with the flag false. On success that call's JSON is read for
	 * name, associatedNames and disAssociateds. In the PAM edition each resource gets one resource
	 * audit listing all names. Otherwise addAudit writes one connection audit per application,
	 * with the resource name as the fixed object. On failure only the first resource id is
	 * audited.
	 */
	public static JSONObject associateRemoteApp(HttpServletRequest request) throws Exception {
		JSONObject json = new JSONObject();
		String userName = PasstrixliteUtil.getUserName(request);
		String userIPAddress = ClientUtil.getRemoteHost(request);
		String[] applicationIds = AuthorizationUtil.getParameterValues(request, "selectedApps");
		String[] resourceIds = AuthorizationUtil.getParameterValues(request, "RESOURCE_ID");
		// Same value as userIPAddress; the PAM resource audits use this copy.
		String ipAddress = ClientUtil.getRemoteHost(request);
		json = AMPUtils.associateRemoteApp(resourceIds, applicationIds, false);
		if(json.getBoolean("IS_SUCCESS")) {
			String resName = json.getString("name");
			JSONArray associatedNames = (JSONArray)json.get("associatedNames"); 
			JSONArray disAssociatedNames = (JSONArray)json.get("disAssociateds"); 
			if(FeatureEditionMapper.isPAM()) {
				for(int i=0; i<resourceIds.length; i++) {
					// Each requested resource gets one audit whose reason lists every associated
					// name as JSON array text, such as ["App1","App2"].
					String resourceName = PersistenceHandler.getResourceName(Long.parseLong(resourceIds[i]));
					if(associatedNames.length() > 0) {
						PersistenceHandler.resourceAudit(resourceName, I18NUserUtil.getMsg("java.AddAccountAction.NA", new Object[0]), userName, ipAddress, AMPAuditConstants.REMOTEAPP_ASSOCIATE, I18NUserUtil.getMsg("java.remoteapp.associated_remoteapps", new Object[] {associatedNames.toString()}));
					}
					if(disAssociatedNames.length()> 0) {
						PersistenceHandler.resourceAudit(resourceName, I18NUserUtil.getMsg("java.AddAccountAction.NA", new Object[0]), userName, ipAddress, AMPAuditConstants.REMOTEAPP_DISASSOCIATE, I18NUserUtil.getMsg("java.remoteapp.dissociated_remoteapps", new Object[] {disAssociatedNames.toString()}));
					}
				}
			}else {
				if(associatedNames.length() > 0) {
					addAudit(associatedNames, userName, userIPAddress, AMPAuditConstants.REMOTEAPP_ASSOCIATE, "java.remote_app.associate.to", resName, true);
				}
				if(disAssociatedNames.length()> 0) {
					addAudit(disAssociatedNames, userName, userIPAddress, AMPAuditConstants.REMOTEAPP_DISASSOCIATE, "java.remote_app.disassociate.from", resName, true);
				}
			}
		}else {
			if(FeatureEditionMapper.isPAM()) {
				// Requires at least one RESOURCE_ID; only the first resource is named in the
				// failure audit.
				String resourceName = PersistenceHandler.getResourceName(Long.parseLong(resourceIds[0]));
				PersistenceHandler.resourceAudit(resourceName, I18NUserUtil.getMsg("java.AddAccountAction.NA", new Object[0]), userName, ipAddress, AMPAuditConstants.REMOTEAPP_ASSOCIATE_FAIL);
			}else {
				String resName = PersistenceHandler.getResourceName(Long.parseLong(resourceIds[0]));
				AMPAuditUtils.connectionAudit(resName, "N/A", userName, userIPAddress, AMPAuditConstants.REMOTEAPP_ASSOCIATE_FAIL);
			}
		}
		return json;
	}
	
	/**
	 * Checks the request in a fixed order: group ids first, then account ids, then a single
	 * resource id; when none is given, an empty JSON is returned. Group ids report all three types
	 * as supported without any lookup. Several accounts report the types from
	 * ampConnectionTypesFromPMPAutoLogon and set a flag only for each type found, so absent types
	 * have no flag rather than false. A single account or a resource returns the settings JSON
	 * built by ConnectionsAdvSettingsUtils, and the resource case also adds PROTOCOL.
	 */
	public static JSONObject getAdvConnectionSettings(HttpServletRequest request) throws Exception {
		JSONObject json = new JSONObject();
		String resourceIdString = request.getParameter("resourceId");
		String[] accountIDs = request.getParameterValues("accountId");
		String[] resourceGroupids = request.getParameterValues("resGrpId");
		if ((resourceGroupids != null && resourceGroupids.length> 0)){
			json.put("supportedConnectionTypes", new String[]{"rdp","ssh","vnc"});
			json.put("isRDPSupported", true);
			json.put("isVNCSupported", true);
			json.put("isSSHSupported", true);
		} else if ((accountIDs != null && accountIDs.length > 0)) {
			if(accountIDs.length>1){
				ArrayList connectiontypes = ConnectionsAdvSettingsUtils.ampConnectionTypesFromPMPAutoLogon(accountIDs);
				json.put("supportedConnectionTypes", connectiontypes);
				if(connectiontypes.contains("rdp")){
					json.put("isRDPSupported", true);
				}
				if(connectiontypes.contains("vnc")){
					json.put("isVNCSupported", true);
				}
				if(connectiontypes.contains("ssh")){
					json.put("isSSHSupported", true);
				}
			}else{
				Long accountId = Long.parseLong(accountIDs[0]);
				json = ConnectionsAdvSettingsUtils.getPamAccountConnectionAdvSettingsJSON(accountId, true);
			}
		}else if ((resourceIdString != null && !"".equals(resourceIdString))) {
			Long resourceId = Long.parseLong(resourceIdString);
			json = ConnectionsAdvSettingsUtils.getConnectionAdvSettingsJSON(resourceId);
			String protocol = ConnectionUtils.getProtocol(resourceId, true);
			json.put("PROTOCOL", protocol);
		}
		return json;
	}
	
	/**
	 * Applies the posted advanced settings and audits each account it touches. When the first
	 * group id is non-empty, only group members are processed and the id path below is skipped.
	 * Otherwise account ids, or else resource ids, drive the loop. isSuccess turns false for good
	 * once any account's settings fail. The response carries that flag and a matching localized
	 * message.
	 */
	public static JSONObject setConnectionAdvSettingsJSON(HttpServletRequest request) throws Exception {
		JSONObject json = new JSONObject();
		String[] rIds = AuthorizationUtil.getParameterValues(request, "RESOURCEID");
		String[] groupIds = AuthorizationUtil.getParameterValues(request, "RESGRPID");
		String[] ids = null;
		String[] accountIds = AuthorizationUtil.getParameterValues(request, "ACCOUNTID");
		boolean isAccount = (accountIds != null && accountIds.length >0 )?true:false;
		boolean isSuccess=true;
		boolean status=true;
		boolean isfrompam=false;
		boolean isGroup = false;
		// Holds connection types per resource id, read from the first account seen for that
		// resource and reused for its other accounts. For example, resource 5 with accounts 10 and
		// 11 takes its types from account 10, and both accounts are configured with them.
		HashMap<Long, ArrayList<String>> dsMap = new HashMap<Long, ArrayList<String>>();
		// Caches each resource's protocol so that ConnectionUtils.getProtocol runs once per
		// resource within this call.
		HashMap<Long,String> conTypeStore=new HashMap<Long, String>();
		
		// Only the first group id is tested for being empty; later ids are parsed as given.
		if ((groupIds != null) && groupIds.length > 0 && !("".equals(groupIds[0]))){
			isGroup = true;		
			ArrayList resid_list = new ArrayList();
			if (groupIds != null && !"".equals(groupIds)) { 
				for(String grp_id : groupIds){
					 // Members are parsed through their string form, so any numeric element type
					 // works. A resource that belongs to two groups is configured and audited once
					 // per group, reusing the cached protocol and types.
					 ArrayList lst = ResourceUtils.getGroupMembers(Long.parseLong(grp_id));
				for(Object resid : lst ){
					Long res_id = Long.parseLong(resid+"");
					String protocol="";
					if(conTypeStore.containsKey(res_id)){
						protocol=conTypeStore.get(res_id);
					}else{
						protocol = ConnectionUtils.getProtocol(res_id, true);
						conTypeStore.put(res_id, protocol);
					}
					 if (protocol != null && !protocol.equals("sql")) {
					List<Long> acc = ResourceUtils.getAccountIdsBelongingToResource(res_id);
					// A null account list is treated as no accounts, so the resource is skipped.
					acc = (acc==null)?new ArrayList(0):acc;
					for(Long acc_id : acc){
					ArrayList<String> connectiontypes = dsMap.get(res_id);
					 if (!dsMap.containsKey(res_id)) {
						
						 connectiontypes = ConnectionsAdvSettingsUtils
									.ampConnectionTypesFromPMPAutoLogon(acc_id);
						// The "empty" marker matches none of the protocol names, so no setter runs
						// for the account; status stays true and it is audited as modified.
						if (connectiontypes.size() < 1) {
							connectiontypes.add("empty");
						}
						dsMap.put(res_id, connectiontypes);
					}
					 // status holds this account's result: it fails when any matching protocol fails.
					 status = true;
					 if (connectiontypes.contains("rdp")) {
							
						 status &= ConnectionsAdvSettingsUtils
									.setConnectionAdvSettings(res_id, acc_id,
											"rdp", request);
					}
					 if (connectiontypes.contains("ssh")) {
							
						status &= ConnectionsAdvSettingsUtils
									.setConnectionAdvSettings(res_id, acc_id,
											"ssh", request);
					}
					 if (connectiontypes.contains("vnc")) {
										
						status  &= ConnectionsAdvSettingsUtils
									.setConnectionAdvSettings(res_id, acc_id,
											"vnc", request);
					}
					 // The user name and host are read again for each account; they do not change
					 // within the request.
					 String userName = PasstrixliteUtil.getUserName(request);
					 String userIPAddress = ClientUtil.getRemoteHost(request);
					 
					 String sysName = PersistenceHandler.getResourceName(res_id);
					 String accName = PMPUtils.getAccountName(acc_id);
					 String auditMessage = status ? AMPAuditConstants.CONNECTION_ADV_SETTING_MODIFIED : AMPAuditConstants.CONNECTION_ADV_SETTING_FAILED;
					 AMPAuditUtils.connectionAudit(sysName, accName,userName, userIPAddress, auditMessage);
					 if(!status){
							isSuccess = false;
						}
				}
				 }
				}
				}
			}
		}
		
		// With no group, account ids take precedence over resource ids; one of ACCOUNTID or
		// RESOURCEID must then be present, since ids is used as an array below.
		if(! isGroup){
		if(isAccount) {
			ids = accountIds;
		}else{
			ids = rIds;
		}
		for(int i=0;i<ids.length;i++){
			String protocol="";
			Long resId=0L;
			Long accId=0L;
			// isAccount is fixed for the whole loop, so every iteration takes the same branch and
			// isfrompam never needs resetting.
			if(isAccount) {
				isfrompam=true;
				accId = Long.parseLong(ids[i]);
				// Resolves the owning resource so that the protocol and type caches stay keyed by
				// resource id in both paths.
				resId = ResourceUtils.getResourceIdFromAccountId(accId);
			}else{
				resId = Long.parseLong(ids[i]);
				// For a resource id, only the first account returned for that resource is
				// configured; a resource without accounts is skipped, as in the group path.
				List resAccIds = PersistenceHandler.getAccountId(resId.longValue());
				if (resAccIds.isEmpty()) {
					continue;
				}
				accId = (Long)resAccIds.get(0);
			}
			// The protocol is looked up in the account path too, although only the resource branch
			// below uses it.
			if(conTypeStore.containsKey(resId)){
				protocol=conTypeStore.get(resId);
			}else{
				protocol = ConnectionUtils.getProtocol(resId, true);
				conTypeStore.put(resId, protocol);
			}
			if(isfrompam){
				// As in the group path, types come from the first account seen on this resource.
				// This branch has no sql filter, so every listed type is applied.
				ArrayList<String> connectiontypes = dsMap.get(resId);
				if (!dsMap.containsKey(resId)) {
					connectiontypes = ConnectionsAdvSettingsUtils
							.ampConnectionTypesFromPMPAutoLogon(accId);
					if (connectiontypes.size() < 1) {
						connectiontypes.add("empty");
					}
					dsMap.put(resId, connectiontypes);
				}
				status = true;
				if (connectiontypes.contains("rdp")) {
					status &= ConnectionsAdvSettingsUtils
							.setConnectionAdvSettings(resId, accId, "rdp",
									request);
				}
				if (connectiontypes.contains("ssh")) {
					status &= ConnectionsAdvSettingsUtils
							.setConnectionAdvSettings(resId, accId, "ssh",
									request);
				}
				if (connectiontypes.contains("vnc")) {
										
					status  &= ConnectionsAdvSettingsUtils
							.setConnectionAdvSettings(resId, accId, "vnc",
									request);
				}
				String userName = PasstrixliteUtil.getUserName(request);
				String userIPAddress = ClientUtil.getRemoteHost(request);
				String sysName = PersistenceHandler.getResourceName(resId);
				String accName = PMPUtils.getAccountName(accId);
				String auditMessage = status ? AMPAuditConstants.CONNECTION_ADV_SETTING_MODIFIED : AMPAuditConstants.CONNECTION_ADV_SETTING_FAILED;
				AMPAuditUtils.connectionAudit(sysName, accName,userName, userIPAddress, auditMessage);
				if(!status){
					isSuccess = false;
				}
			}else{
			 // A resource whose protocol is null or "sql" is skipped without an audit and without
			 // affecting isSuccess.
			 if(protocol != null && !protocol.equals("sql")){
			 	status = ConnectionsAdvSettingsUtils.setConnectionAdvSettings(resId, accId,protocol, request);
			 	 String userName = PasstrixliteUtil.getUserName(request);
				 String userIPAddress = ClientUtil.getRemoteHost(request);
				 
				 String sysName = PersistenceHandler.getResourceName(resId);
				 String accName = PMPUtils.getAccountName(accId);
				 String auditMessage = null;
				 // A successful change is audited with a protocol-specific message for rdp, ssh or
				 // vnc and a generic one otherwise; a failure is always audited with the generic
				 // message.
				 if(protocol.equals("rdp")) {
					 auditMessage = status ? AMPAuditConstants.RDP_CONNECTION_ADV_SETTING_MODIFIED : AMPAuditConstants.CONNECTION_ADV_SETTING_FAILED;
				 }else if(protocol.equals("ssh")) {
					 auditMessage = status ? AMPAuditConstants.SSH_CONNECTION_ADV_SETTING_MODIFIED : AMPAuditConstants.CONNECTION_ADV_SETTING_FAILED;
				 }else if(protocol.equals("vnc")) {
					 auditMessage = status ? AMPAuditConstants.VNC_CONNECTION_ADV_SETTING_MODIFIED : AMPAuditConstants.CONNECTION_ADV_SETTING_FAILED;
				 }else {
					 auditMessage = status ? AMPAuditConstants.CONNECTION_ADV_SETTING_MODIFIED : AMPAuditConstants.CONNECTION_ADV_SETTING_FAILED;
				 }
				 AMPAuditUtils.connectionAudit(sysName, accName,userName, userIPAddress, auditMessage);
				if(!status){
					isSuccess = false;
				}
			}
			}
		}
		}
		// isSuccess starts true, so a request in which every resource was skipped reports success.
		json.put("IS_SUCCESS", isSuccess);
		String responseMessage = isSuccess ? I18NUtil.getMsg("amp.connection.connection_adv_setting_success") : I18NUtil.getMsg("amp.connection.connection_adv_setting_failure");
		json.put("MESSAGE", responseMessage);
		
		return json;
	}
	
	/**
	 * Collects the theme directory, context path, logo file name and key-management model for the
	 * page. The isNotXMLHTTP key receives the isAjaxRequest result unchanged. Any exception is
	 * printed, and whatever keys were filled so far are returned.
	 */
	public static JSONObject getJsonForSecurityWaring(HttpServletRequest request) {
		JSONObject json = new JSONObject();
		boolean isXMLHTTP = WebViewAPI.isAjaxRequest(request);
		try{
		String themesDir = ThemesAPI.getThemeDirForRequest(request);
		String filename = MSPUtil.getLogoFileName();
		json.put("themesDir", themesDir);
		json.put("contextPath", request.getContextPath());
		json.put("isNotXMLHTTP", isXMLHTTP);
		json.put("filename", filename);
		json.put("manageKeyModel", AMPUtils.getJsonForManageKeys());
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return json;
	}
	
	/**
	 * Mirrors associateRemoteApp with the roles swapped: account ids go first and the flag is
	 * true, and the single application's name comes back as name. The PAM edition writes one
	 * resource audit per associated or dissociated name, each citing the application. Otherwise
	 * addAudit is called with false, so each name becomes the audit object. On failure the non-PAM
	 * edition audits only the first application name.
	 */
	public static JSONObject associateConnectionsToApp(HttpServletRequest request) throws Exception {
		JSONObject json = new JSONObject();
		String userName = PasstrixliteUtil.getUserName(request);
		String userIPAddress = ClientUtil.getRemoteHost(request);
		String[] applicationIds = AuthorizationUtil.getParameterValues(request, "appId");
		String[] accountIds = AuthorizationUtil.getParameterValues(request, "selectedConnections");
		json = AMPUtils.associateRemoteApp(accountIds, applicationIds, true);
		String ipAddress = ClientUtil.getRemoteHost(request);
		if(json.getBoolean("IS_SUCCESS")) {
			String appName = json.getString("name");
				JSONArray associatedNames = (JSONArray)json.get("associatedNames"); 
				JSONArray disAssociatedNames = (JSONArray)json.get("disAssociateds"); 
				if(FeatureEditionMapper.isPAM()) {
					// Null arrays are tolerated only in the PAM branch; the non-PAM branch reads
					// their length directly.
					for(int i=0;associatedNames != null && i<associatedNames.length(); i++) {
						if(associatedNames.length() > 0) {
							PersistenceHandler.resourceAudit(associatedNames.getString(i), I18NUserUtil.getMsg("java.AddAccountAction.NA", new Object[0]), userName, ipAddress, AMPAuditConstants.REMOTEAPP_ASSOCIATE, I18NUserUtil.getMsg("java.remoteapp.associated_remoteapps", new Object[] {appName}));
						}
					}
					for(int i = 0; disAssociatedNames != null && i<disAssociatedNames.length(); i++) {
						if(disAssociatedNames.length()> 0) {
							PersistenceHandler.resourceAudit(disAssociatedNames.getString(i), I18NUserUtil.getMsg("java.AddAccountAction.NA", new Object[0]), userName, ipAddress, AMPAuditConstants.REMOTEAPP_DISASSOCIATE, I18NUserUtil.getMsg("java.remoteapp.dissociated_remoteapps", new Object[] {appName}));
						}
					}
				}else {
					if(associatedNames.length() > 0) {
						addAudit(associatedNames, userName, userIPAddress, AMPAuditConstants.REMOTEAPP_ASSOCIATE, "java.remote_app.associate.to", appName, false);
					}
					if(disAssociatedNames.length()> 0) {
						addAudit(disAssociatedNames, userName, userIPAddress, AMPAuditConstants.REMOTEAPP_DISASSOCIATE, "java.remote_app.disassociate.from", appName, false);
					}
				}
			}else {
				if(FeatureEditionMapper.isPAM()) {
					for(int i=0; i<accountIds.length; i++) {
						String resourceName = PersistenceHandler.getResourceName(Long.parseLong(accountIds[i]));
						PersistenceHandler.resourceAudit(resourceName, I18NUserUtil.getMsg("java.AddAccountAction.NA", new Object[0]), userName, ipAddress, AMPAuditConstants.REMOTEAPP_ASSOCIATE_FAIL);
					}
				}else {
					String appName = AMPUtils.getRemoteAppNames(applicationIds)[0];
					AMPAuditUtils.connectionAudit(appName, "N/A", userName, userIPAddress, AMPAuditConstants.REMOTEAPP_ASSOCIATE_FAIL);
				}
			}
		return json;
	}
	
	/**
	 * Builds a query string from the platform, bitness, build number and remaining evaluation
	 * days, and appends it to three contact-page URLs. For example, on 64-bit Windows with 30 days
	 * left it reads "version=win_64_" followed by the build number and "&expiry_days=30". The flag
	 * is set to true on every call, since nothing here can fail through a checked path.
	 */
	public static JSONObject getTrailUrls(HttpServletRequest request) {
		JSONObject json = new JSONObject();
		long days = Wield.getInstance().getEvaluationDays();
		
		StringBuilder reference = new StringBuilder("version=");
		reference.append(ClientUtil.isWindows ? "win_" : "lin_");
		// Only the bitness value "64" yields "64_"; any other value, including null, yields "32_".
		reference.append("64".equals(PMPApplicationResourcesUtil.getPMPBitness()) ? "64_" : "32_");
		reference.append(StandAloneUtils.buildNumber);
		reference.append("&expiry_days="+days);
		
		String refStr = reference.toString();
		
		json.put("personalDemoUrl", "https://www.vendor.example/privileged-session-management/get-in-touch.html?request_for=demo&"+refStr);
		json.put("moreUsersUrl", "https://www.vendor.example/privileged-session-management/get-in-touch.html?request_for=admins&"+refStr);
		json.put("salesUrl", "https://www.vendor.example/privileged-session-management/get-in-touch.html?request_for=quote&"+refStr);
		json.put("IS_SUCCESS", true);
		
		return json;
	}
	
}
