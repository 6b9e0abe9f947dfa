/*
 * Helpers for path-routed requests: reading the resource and sub-resource from a split endpoint
 * path, and adding or editing a remote connection from form parameters. addConnectionHandler first
 * checks the connection-count allowance, then reads the form and builds MSSQL properties for sql
 * connections. It then dispatches on the connection type to an AMPIntegUtil add method. On success
 * it records connection details and advanced settings for new connections, then writes an audit
 * entry. Every return from addConnectionHandler carries IS_SUCCESS and MESSAGE.
 */
package com.calvodex.amp;

import com.adventnet.i18n.I18N;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.amp.audit.AMPAuditConstants;
import com.calvodex.amp.audit.AMPAuditUtils;
import com.calvodex.amp.utils.ConnectionsAdvSettingsUtils;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class AMPRequestUtils
{
	
	private static Logger logger = Logger.getLogger(AMPRequestUtils.class.getName());

	/**
	 * Returns the segment at index when the array reaches it, else null; with five segments index
	 * 4 is returned, with four it is null.
	 */
	public static String grepSubResource(String[] endPointPath, int index){
		if(endPointPath.length >= index + 1){
			return endPointPath[index];
		}
		return null;
	}
	
	/**
	 * Fewer than three segments give "bad_request". Exactly three take the type from the
	 * requestType parameter, or "invalid_endpoint" when it is missing or empty. Longer paths use
	 * the fourth segment.
	 */
	public static String grepResource (HttpServletRequest request, String[] endPointPath) throws Exception {
		if(endPointPath.length < 3){
			return "bad_request";
		}else if(endPointPath.length == 3){
			String reqType = request.getParameter("requestType");
			if(reqType == null || "".equals(reqType)){
				return "invalid_endpoint";
			}
			return reqType;
		}
		return endPointPath[3];
	}

	public static JSONObject addConnectionHandler(HttpServletRequest request, String[] endPointPath) throws Exception{
		// Null when the path has fewer than five segments, which leads to the invalid-type message
		// below.
		String connectionType = grepSubResource(endPointPath, 4);		
        StringBuilder clientMessage = new StringBuilder();
		JSONObject clientResponse = new JSONObject();
		// This failure text stays the message unless the add call reports success.
		String responseMessage = I18NUtil.getMsg("amp.connection.connection_add_failure");
		// When this check fails, no connection is attempted and the response reports that only
		// resources are allowed.
		boolean isValid = AMPUtils.isVaildConnCount();
		if (isValid) {
			if(connectionType!=null){
			try {
				 String userName = PasstrixliteUtil.getUserName(request);
				 String userIPAddress = ClientUtil.getRemoteHost(request);
				 String accName = request.getParameter("addConnUsername");
				 String password = request.getParameter("addConnPassword");
				 String sysName = request.getParameter("addConnConnectionName");
				 String ipAddress = request.getParameter("addConnIPAddress");
				 String domainName = request.getParameter("addConnDomain");
				 String sqlType = request.getParameter("addSqlType");
				 String defaultDb = request.getParameter("addConnDb");
	             // A missing or non-numeric port throws here, and the catch below turns that into
	             // the generic add failure.
	             Long port = Long.parseLong(request.getParameter("addConnPort").toString());
				 String isAccessControlEnabled = request.getParameter("isAccessControl");
				 String isEditField = request.getParameter("isEdit");
	             String oldAccName = request.getParameter("RSN");
	             String oldResName = request.getParameter("prevResourceName");
				 String connection_mode = request.getParameter("connection_mode");
				  String mssql_instanceName=request.getParameter("mssql_instanceName");
				  String mssql_auth=request.getParameter("mssql_auth");
				 String oracle_sid = request.getParameter("oracle_sid");
				 Properties mssqlProps=new Properties();


				// MSSQL properties are built only for sql connections that send mssql_auth, and
				// they are passed to addSqlConnection.
				if(connectionType.equals("sql") && mssql_auth!=null){
					mssqlProps.setProperty("MSSQL_INSTANCE_NAME",mssql_instanceName);
					mssqlProps.setProperty("MSSQL_PORT",port.toString());
					mssqlProps.setProperty("MSSQL_CONNECTION",connection_mode);
					// "win_auth" with an account name selects Windows authentication with the
					// domain defaulting to empty; "mssql_auth" selects SQL Server authentication.
					// Any other value leaves MSSQLAUTH unset.
					if ("win_auth".trim().equals(mssql_auth) && accName!=null){
						mssqlProps.setProperty("MSSQLAUTH","WIN_AUTH");
						mssqlProps.setProperty("DOMAINNAME",domainName != null ? domainName : "");
						mssqlProps.setProperty("WIN_ACCNAME",accName);
					}
					if(mssql_auth.trim().equals("mssql_auth") ){
						mssqlProps.setProperty("MSSQLAUTH","MSSQL_AUTH");
						mssqlProps.setProperty("MSSQLACCNAME",accName);
					}

				}

	             HashMap<String, String> resourceHash = new HashMap<>();
	             HashMap<String,String[]> udfHash=new HashMap<>();
	     		boolean isEdit = false;
	     		// Both flags are set by presence alone, so any value, even an empty one, turns
	     		// them on.
	     		if(isEditField != null){
	     			isEdit = true;
	     		}
	     		boolean accessControlEnabled = false;
				if(isAccessControlEnabled != null){
					accessControlEnabled = true;
				}
				// A valid domain switches the system type to WindowsDomain. That type is used for
				// VNC and RDP; SSH always passes Linux, and SQL passes sqlType.
				String sysType = "Windows";
				if(MSPUtil.isValid(domainName)){
					sysType = "WindowsDomain";
				}

				 if(connectionType.equals("ssh")){
					 clientResponse = AMPIntegUtil.addSSHConnection(userName, userIPAddress, sysName, accName, password, ipAddress, domainName, port, isEdit, "Linux", resourceHash, udfHash, accessControlEnabled, oldAccName, oldResName);
				 }else if(connectionType.equals("vnc")){
					 // VNC connections always use the account name "anonymous", whatever username
					 // the form sent.
					 clientResponse = AMPIntegUtil.addVNCConnection(userName, userIPAddress, sysName, "anonymous", password, ipAddress, domainName, port, isEdit, sysType, resourceHash, udfHash, accessControlEnabled, oldAccName, oldResName);
				 }else if(connectionType.equals("rdp")){
					 clientResponse = AMPIntegUtil.addRDPConnection(userName, userIPAddress, sysName, accName, password, ipAddress, domainName, port, isEdit, sysType, resourceHash, udfHash, accessControlEnabled, oldAccName, oldResName);
				 }else if(connectionType.equals("sql")){
                                     clientResponse = AMPIntegUtil.addSqlConnection(userName, userIPAddress, sysName, accName, password, ipAddress, defaultDb, port, isEdit, sqlType, resourceHash, udfHash, accessControlEnabled, oldAccName, oldResName, mssqlProps, oracle_sid, connection_mode);
				 }
				 // If the type matched no branch, clientResponse has no status key, so get throws
				 // and the catch reports the failure.
				 if(clientResponse.get("status").equals(true)) {
					 responseMessage = I18NUtil.getMsg("amp.connection.connection_edit_success");
					if(!isEdit){
						// The keys contain spaces as the add methods return them, and the casts
						// need Long values.
						long resourceId =  (long) clientResponse.get("resource ID");
 						long accountId =  (long) clientResponse.get("account ID");
 						// Only new connections get a details row and advanced settings; edits skip
 						// both and keep the edit success message.
 						updateConnectionDetails(resourceId, connectionType);

 						ConnectionsAdvSettingsUtils.setConnectionAdvSettings(Long.valueOf(resourceId), Long.valueOf(accountId), connectionType, null);
						responseMessage = I18NUtil.getMsg("amp.connection.connection_add_success");
					}
                   // The reason prefixes the audit text with the connection type, e.g. "SSH "
                   // followed by the added or modified constant; other types use the text alone.
                   String auditMessage = isEdit ? AMPAuditConstants.CONNECTION_MODIFIED : AMPAuditConstants.CONNECTION_ADDED ;
		                String reason = auditMessage; //No I18N
		                if(connectionType.equals("rdp")) {
		                	reason = "RDP "+auditMessage; //No I18N
		                }else if(connectionType.equals("ssh"))
		                {
		                	reason = "SSH "+auditMessage; //No I18N
		                }else if(connectionType.equals("vnc"))
		                {
		                	reason = "VNC "+auditMessage; //No I18N
		                }else
		                {
		                	if(connectionType.equals("sql"))
		                	{
		                		reason="SQL "+auditMessage; //No I18N
		                	}else
		                	{
		                		reason=auditMessage;
		                	}
		                }
                   AMPAuditUtils.connectionAudit(sysName, accName, userName, userIPAddress, auditMessage, reason);
				  }
				} catch (Exception e) {
					// Reached by any exception in the block, including ones from the add calls,
					// detail writes and audit; the full error goes only to the log.
					clientMessage.append(I18N.getMsg("java.amp.addConnection.Failed", new Object[0]));
					logger.log(Level.SEVERE, I18N.getMsg("java.amp.addConnection.Failed", new Object[0]), e);
				}

			}else {
				clientMessage.append(I18N.getMsg("java.amp.addConnection.Failed_invalidType", new Object[0]));
			}
			// IS_SUCCESS mirrors the status returned by the add call, false when none came back.
			// A failure noted above replaces the message.
			clientResponse.put("IS_SUCCESS", clientResponse.optBoolean("status"));
			clientResponse.put("MESSAGE", clientMessage.length() > 0 ? clientMessage.toString() : responseMessage);
		}else {
			responseMessage = I18NUtil.getMsg("amp.ImportConnectionAction.Only_resources_are_allowed");
			clientResponse.put("IS_SUCCESS", false);
			clientResponse.put("MESSAGE", responseMessage);
		}

		return clientResponse;

	}

	/**
	 * Builds one AMP_CONNECTION_DETAILS row that links the resource to the type id AMPUtils gives
	 * for the connection type, then hands it to PersistenceHandler.update.
	 */
	public static void updateConnectionDetails(long resourceId, String connectionType) throws Exception {
		DataObject connectionDetailsDO = PersistenceHandler.getNewDO();
		Row connectionDetailsRow = new Row("AMP_CONNECTION_DETAILS");
		connectionDetailsRow.set("RESOURCE_ID", resourceId);
		connectionDetailsRow.set("CONNECTION_TYPE_ID", AMPUtils.getConnectionSyncTypeId(connectionType));
		connectionDetailsDO.addRow(connectionDetailsRow);
		PersistenceHandler.update(connectionDetailsDO);
	}

}
