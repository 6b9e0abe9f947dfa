/*
 * Builds the JSON model a browser page needs to open an RDP session through the gateway.
 * getRAILModel first checks access, then takes ACCOUNT_ID from the request and gets account,
 * resource, audit and session data from getRDPDetails. It then builds the PARAM query string: it
 * adds the advanced RDP settings, then either a landing-server launch or a requested remote app.
 * getRDPDetails reads the organisation, MSP flag, login name and SSO session from per-thread
 * request state, so both methods must run on the request's own thread.
 */
package com.calvodex.amp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPThreadLocal;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.client.PassTrixFilter;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.client.util.SessionTracker;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.utils.LandingServerUtils;
import com.adventnet.passtrix.utils.StandAloneUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.amp.utils.ConnectionsAdvSettingsUtils;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class RAIL {

	private static Logger logger = Logger.getLogger(RAIL.class.getName());

	/**
	 * Passes a null audit id, so getRDPDetails asks AMPUtils.getAuditId for one with the protocol
	 * "RDP".
	 */
	public static JSONObject getRAILModel(HttpServletRequest request) throws Exception {
		return getRAILModel(request, null);
	}

	public static JSONObject getRAILModel(HttpServletRequest request, Long auditId) throws Exception {
		JSONObject railModel = new JSONObject();
		// When access is denied the model holds only is_accessable=false, so callers must check
		// that flag before reading any other key.
		if (!ConnectionUtils.isConnectionAccessable(request)) {
			railModel.put("is_accessable", false);
			return railModel;
		}
		// A missing or non-numeric ACCOUNT_ID makes parseLong throw, and the whole model fails.
		Long accountId = Long.parseLong(request.getParameter("ACCOUNT_ID"));
		JSONObject rdpDetails = getRDPDetails(accountId, auditId);
		Long resourceId = rdpDetails.getLong("resourceId");
		String dnsName = ResourceUtils.getDNSName(resourceId);
		int sessionTimeout = PMPUtils.getSessionTimeOut();
		Long gatewayPort = PersistenceHandler.sparkGatewayPort;
		String host = request.getServerName();
		// The css.path system property wins; otherwise the request's THEME_DIR attribute is used.
		String csspath = PasstrixliteUtil.getSystemProperty("css.path", "" + (String) request.getAttribute("THEME_DIR"));
		String titleChange = PasstrixliteUtil.getSystemProperty("rdp.windowtitle.reverse", "false");
		// Only the account name is URL-encoded; the other values go in as they are, for example
		// "resourceId=5&accountId=7&sessionIdFromSSO=...".
		String para = "resourceId=" + resourceId
				+ "&accountId=" + rdpDetails.getLong("accountId")
				+ "&sessionIdFromSSO=" + rdpDetails.getString("sessionIdFromSSO")
				+ "&auditId=" + rdpDetails.getLong("auditId")
				+ "&username=" + URLEncoder.encode(rdpDetails.getString("accountName"), "UTF-8")
				+ "&domainname=" + rdpDetails.getString("domainName")
				+"&orgId=" + rdpDetails.getString("orgId")
				+"&isMSPAdmin=" + rdpDetails.getString("isMSPAdmin")
				+"&ipAddress=" + rdpDetails.getString("ipAddress")
				+"&operatedBy=" + rdpDetails.getString("operatedBy")
				+"&PMPRDPIDENTIFIER=" + rdpDetails.getString("PMPRDPIDENTIFIER");

		// Default for SERVER_BPP, used unless the advanced settings hold a server_bpp key.
		String server_bpp = "16";

		// Each advanced setting becomes one more unencoded "&key=value" pair. server_bpp is
		// matched without regard to case and kept out of PARAM, so it reaches the model only as
		// SERVER_BPP; a non-string value there fails the String cast.
		JSONObject jsonObject = ConnectionsAdvSettingsUtils.getConnectionAdvSettingsJSON(resourceId, "rdp");
		Iterator<String> keys = jsonObject.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if("server_bpp".equalsIgnoreCase(key)){
				server_bpp = (String) jsonObject.get(key);
				continue;
			}
			para += "&"+key+"="+jsonObject.get(key);
		}

		//checking whether the resource is associated with Landing server and Landing Server is supported in license.
		boolean isLandingServerConfigured = false;
		boolean isLandingServerViaRemoteApp = false;

		// Both checks must pass: the resource must be linked to a landing server and the edition
		// must support that feature.
		isLandingServerConfigured = LandingServerUtils.isResourceAssociatedForLandingServer(new Long(resourceId)) && Roles.FeatureRole.get("LandingServer").isEditionSupported();

		if(isLandingServerConfigured){
			Long landingServerId = LandingServerUtils.getAssociatedLandingServerId(resourceId);
			JSONArray jsonArr = LandingServerUtils.getLandingServerSequence(resourceId, accountId, landingServerId, null, null);

			// Only the first entry of the sequence is used; an empty array throws here, outside
			// the try, and fails the whole method.
			JSONObject jsonObj = jsonArr.getJSONObject(0);
			Long landingServerResourceId = -5L;
			// Any failure reading RESOURCEID1 or its OS type is swallowed, and the model falls
			// back to a plain connection. The type is lower-cased, so "Windows" and
			// "WINDOWSDOMAIN" both match.
			try {
				landingServerResourceId = (Long) jsonObj.get("RESOURCEID1");
				String landingServerConnType = PersistenceHandler.getOSType(landingServerResourceId).toLowerCase();

				switch (landingServerConnType) {
					case "windowsdomain":
					case "windows":
						isLandingServerViaRemoteApp = true;
						break;
				}
			} catch (Exception e) {
				isLandingServerViaRemoteApp = false;
			}
		}

		// The landing-server launch takes precedence, so a remoteAppId request parameter is then
		// ignored. The program alias (default AMP_REMOTEAPP, trimmed) gets four quoted arguments:
		// target DNS name, domain, account name and the URL-encoded password.
		if (isLandingServerViaRemoteApp) {
			String targetDNSName = ResourceUtils.getDNSName(resourceId);
			String targetAccountName = PMPUtils.getAccountName(accountId);
			String targetPassword = URLEncoder.encode(PersistenceHandler.getPassword(PersistenceHandler.getPasswordId(accountId)), "UTF-8");
			String targetDomainName = AMPUtils.getDomainName(resourceId);

			String exeAliasName = PasstrixliteUtil.getSystemProperty("remoteapp.landingserver.customappname", "AMP_REMOTEAPP").trim();

			para += "&startProgram=app&exe=||"+exeAliasName+"&args=\""+targetDNSName+"\" \""+targetDomainName+"\" \""+targetAccountName+"\" \""+targetPassword+"\"";

		} else {
			// Otherwise a remoteAppId parameter, if present, must be numeric; the stored app name
			// and params are appended without encoding.
			String remoteAppId = request.getParameter("remoteAppId");
			if (remoteAppId != null) {
				Map<String, String> remoteAppData = new HashMap<>();
				remoteAppData = AMPUtils.getRemoteAppDetails(Long.parseLong(remoteAppId));

				String appName = remoteAppData.get("appName");
				String params = remoteAppData.get("params");

				para += "&startProgram=app&exe=||" + appName + "&args="+params;
			}
		}


		// Names shown in the page are JavaScript-encoded, while DNS_NAME and RESOURCE_NAME stay
		// raw; ELEMENT_ID for account 42 is "CONN_42".
		railModel.put("IS_TITLE_CHANGE", titleChange);
		railModel.put("CONTEXT_PATH",request.getContextPath());
		railModel.put("HOST",host);
		railModel.put("GATEWAY_PORT",gatewayPort);
		railModel.put("SERVER_BPP",server_bpp);
		railModel.put("CSS_PATH", csspath);
		railModel.put("ENCODED_DNS_NAME", PasstrixliteUtil.encodeJavaScript(dnsName));
		railModel.put("ENCODED_ACCOUNT_NAME", PasstrixliteUtil.encodeJavaScript(rdpDetails.getString("accountName")));
		railModel.put("RESOURCE_NAME",rdpDetails.getString("resourceName"));
		railModel.put("ENCODED_DOMAIN_NAME", PasstrixliteUtil.encodeJavaScript(rdpDetails.getString("domainName")));
		railModel.put("ENCODED_LOGIN_USER_NAME", PasstrixliteUtil.encodeJavaScript(rdpDetails.getString("operatedBy")));
		railModel.put("ACCOUNT_ID", rdpDetails.getLong("accountId"));
		railModel.put("RESOURCE_ID", resourceId);

		railModel.put("PARAM",para);
		railModel.put("ELEMENT_ID", "CONN_" + rdpDetails.getLong("accountId"));
		railModel.put("SESSION_TIME_OUT", sessionTimeout );
		railModel.put("is_accessable", true);
		railModel.put("DNS_NAME",dnsName);

		return railModel;
	}

	/**
	 * Looks up the account row to find its resource, then gathers names, audit id, organisation
	 * key, MSP flag, login name, SSO session and a fresh connect key into one JSON object for
	 * getRAILModel.
	 */
	public static JSONObject getRDPDetails(Long accountId, Long auditId) throws Exception{
		JSONObject rdpDetails = new JSONObject();
		DataObject dobj = PersistenceHandler.persistence.get("Ptrx_Account", new Criteria(new Column("Ptrx_Account", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
		Row row = dobj.getFirstRow("Ptrx_Account");
		Long resourceId = (Long)row.get("RESOURCEID");
		String resourceName = PersistenceHandler.getResourceName(resourceId);
		String accountName = PMPUtils.getAccountName(accountId);
		String ipAddress = ClientUtil.getRemoteHost(PasstrixliteUtil.getHostName());
		// A caller-supplied audit id is kept; only null triggers a lookup with the resource name,
		// account name and "RDP".
		auditId = (auditId == null) ? AMPUtils.getAuditId(resourceName, accountName, "RDP") : auditId;
		String orgId = OrganizationUtil.getAgentKeyForOrgId(MSPUtil.getOrgIdFromThreadLocal());
		String isMSPAdmin = PMPThreadLocal.getIsMSPAdmin();
		String loginUserName = PasstrixliteUtil.getLoginName();
		String domainName = AMPUtils.getDomainName(resourceId);
		String operatedBy = loginUserName.replace("\\", "\\\\");
		String sessionIdFromSSO = PassTrixFilter.sessionIDSSOFromCookie.get();
		// A new key is generated on every call, so each model built carries its own
		// PMPRDPIDENTIFIER.
		String pmpRDPId = SessionTracker.generateUniqueRDPConnectKey();
		// Without css.path, the theme path is built under server.dir, or server.home when
		// server.dir is unset, ending in "V" plus the build number.
		String cssPath = PasstrixliteUtil.getSystemProperty("css.path");
		if (cssPath == null) {
			String homeDir = PasstrixliteUtil.getSystemProperty("server.dir");
			String serverHome = (homeDir == null) ? PasstrixliteUtil.getSystemProperty("server.home") : homeDir;
			cssPath =serverHome +File.separator+"webapps"+File.separator+ "PassTrix"+File.separator+ "themes"+File.separator+ "passtrix"+File.separator+"V"+ StandAloneUtils.buildNumber;
		}
		// Null values are turned into "", because put with null would drop the key and getString
		// in getRAILModel would then throw.
		if (domainName ==null){
			domainName = "";
		}
		if (isMSPAdmin ==null){
			isMSPAdmin = "";
		}

		rdpDetails.put("resourceId", resourceId);
		rdpDetails.put("accountId", accountId);
		rdpDetails.put("resourceName", resourceName);
		rdpDetails.put("auditId", auditId);
		rdpDetails.put("orgId", orgId);
		rdpDetails.put("isMSPAdmin", isMSPAdmin);
		rdpDetails.put("accountName", accountName);
		rdpDetails.put("PMPRDPIDENTIFIER", pmpRDPId);
		rdpDetails.put("domainName", domainName);
		rdpDetails.put("ipAddress", ipAddress);
		rdpDetails.put("operatedBy", operatedBy);
		rdpDetails.put("sessionIdFromSSO", sessionIdFromSSO);
		rdpDetails.put("host", ClientUtil.getServerName());
		rdpDetails.put("port", PersistenceHandler.sparkGatewayPort);
		rdpDetails.put("jscssPath", cssPath);
		return rdpDetails;
	}
}
