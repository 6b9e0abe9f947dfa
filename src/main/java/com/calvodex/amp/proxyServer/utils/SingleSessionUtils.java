/*
 * Tracks one gateway connection per single sign-on session and reads it back for request handling
 * and the REST API. Each public entry point first turns the SSO cookie value into a numeric
 * session id through AuditUtils, then reads or writes that session's
 * AMP_HTTPS_GATEWAY_SINGLE_SESSION_DETAILS row through SingleSessionDBUtils. openConnection writes
 * the row, getSessionFromCookie and getHttpsGatewayResourceDetails read it joined with the proxy
 * resource row, and updateSessionAfterFirstTime clears its first-time flag. The cookie helpers
 * split a raw Cookie header and keep only names not returned by
 * AMPInterceptorUtil.getProductCookies.
 */
package com.calvodex.amp.proxyServer.utils;

import com.adventnet.passtrix.AuditUtils;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.utils.UserUtils;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.amp.pam.AMPPAMConnector;
import com.calvodex.amp.proxyServer.AMPInterceptorUtil;
import com.calvodex.amp.proxyServer.entity.GatewaySession;
import com.calvodex.amp.restapi.entity.HttpsGatewayAPIConstants;
import com.calvodex.amp.restapi.entity.HttpsGatewayAPIResponse;
import com.calvodex.amp.restapi.utils.HttpsGatewayAPIUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SingleSessionUtils {

	private static Logger logger = Logger.getLogger(SingleSessionUtils.class.getName());
	private static GatewayServerLogger gatewayServerLogger = GatewayServerLogger.getInstance();

	/**
	 * Returns false and writes nothing when the cookie maps to no session id; otherwise ensures a
	 * connection row exists for that session and returns true. An existing row is rewritten only
	 * when its resource or account differs, so reopening the same target leaves the stored
	 * FIRST_TIME flag as it is.
	 */
	public static boolean openConnection(Long resourceId, String jSessionId, Long accountId) throws Exception {


		gatewayServerLogger.log(logger,"Entering openConnection method");

		Long sessionIdFromSSO = AuditUtils.getSessionIdFromSSO(jSessionId);

		if(sessionIdFromSSO == null)  {
			gatewayServerLogger.log(logger,"jsessionidsso was null so connection not open");
			return false;
		}

		gatewayServerLogger.logSecret(logger,"JsessionId: ", jSessionId);

		DataObject connectionDO = SingleSessionDBUtils.getConnectionDO(sessionIdFromSSO);

		if(connectionDO.containsTable("AMP_HTTPS_GATEWAY_SINGLE_SESSION_DETAILS")) {

			if(!isSameResourceAccount(connectionDO, resourceId, accountId)) {
				gatewayServerLogger.log(logger,"Updating existing connection");
				SingleSessionDBUtils.updateExistingSession(connectionDO, resourceId, accountId);
			}
		}
		else {
			gatewayServerLogger.log(logger,"create a new connection");
			SingleSessionDBUtils.createNewSession(connectionDO, resourceId, sessionIdFromSSO, accountId);
		}

		gatewayServerLogger.log(logger,"End openConnection method");

		return true;
	}

	/**
	 * Compares against the first connection row only, so the caller must have checked that the
	 * table is present in the DataObject.
	 */
	private static boolean isSameResourceAccount(DataObject connectionDO, Long newResourceId, Long newAccountId) throws DataAccessException {
		Row connectionRow = connectionDO.getFirstRow("AMP_HTTPS_GATEWAY_SINGLE_SESSION_DETAILS");
		Long oldResourceId = connectionRow.getLong("RESOURCE_ID");
		Long oldAccountId = connectionRow.getLong("ACCOUNT_ID");
		return newResourceId.equals(oldResourceId) && isSameAccount(oldAccountId, newAccountId);
	}

	/**
	 * Null-safe equality: two nulls match, a null against a non-null does not, and otherwise
	 * Long.equals is used.
	 */
	private static boolean isSameAccount(Long oldAccountId, Long newAccountId) {
		if(oldAccountId == null && newAccountId == null) {
			return true;
		}

		if(oldAccountId != null && newAccountId == null) {
			return false;
		}

		if(oldAccountId == null && newAccountId != null) {
			return false;
		}

		return oldAccountId.equals(newAccountId);
	}

	/**
	 * Returns null when the session has no connection row or no matching resource row, or when any
	 * lookup throws, since exceptions are logged here and not rethrown.
	 */
	public static GatewaySession getSessionFromCookie(String cookie) {

		gatewayServerLogger.log(logger,"Entering getSessionFromCookie method");

		DataObject connectionDO = getFullConnectionDOFromCookie(cookie);

		try {

			Row connectionRow = connectionDO.getFirstRow("AMP_HTTPS_GATEWAY_SINGLE_SESSION_DETAILS");
			// The resource row is found through its relation to the connection row, using the
			// table name supplied by the PAM connector.
			Row resourceRow = connectionDO.getRow(AMPPAMConnector.ampPamAccess.getProxyResourceTable(), connectionRow);
			Long orgId = getCurrentOrgRow(connectionDO);
			Long userId = UserUtils.getUserIdFromJsessionSSO(cookie);

			if (connectionRow != null && resourceRow != null) {

				gatewayServerLogger.log(logger,"returning GatewaySession Object");

				return new GatewaySession.Builder().sessionId(connectionRow.getLong("SESSION_ID"))
						.resourceId(connectionRow.getLong("RESOURCE_ID"))
						.isFirstTime(connectionRow.getBoolean("FIRST_TIME"))
						.resourceUrl(resourceRow.getString(AMPPAMConnector.ampPamAccess.getProxyResourceUrlcolumn()))
						.accountId(connectionRow.getLong("ACCOUNT_ID"))
						.userId(userId).orgId(orgId).build();
			}
		} catch(Exception ex){
			logger.log(Level.SEVERE,ex.getMessage(),ex);
		}

		gatewayServerLogger.log(logger,"returning null");

		return null;
	}

	/**
	 * Returns null when the connector names no current-org table or when reading the ORGID column
	 * throws.
	 */
	public static Long getCurrentOrgRow(DataObject connectionDO) {
		String tableName = AMPPAMConnector.ampPamAccess.getCurrentOrgTable();
		if (tableName == null) {
			return null;
		}
		try {
			Row currentOrgRow = connectionDO.getRow(tableName);
			return currentOrgRow.getLong("ORGID");
		} catch (Exception exception) {
			gatewayServerLogger.log(logger, exception.getMessage());
		}
		return null;
	}

	/**
	 * Yields an empty string when no URL is stored for the resource, so callers always receive a
	 * non-null path.
	 */
	public static String getConnectionPathForFirstTime(Long resourceId) {

		String resourceUrl = PMPUtils.getresourceURL(resourceId);

		if (resourceUrl == null) {
			return "";
		} else {
			return getUrlPathAlone(resourceUrl);
		}
	}

	private static String getUrlPathAlone(String siteUrl) {
		String[] resUrlParts = siteUrl.split("/", 4);
		if (resUrlParts.length > 3) {
			return resUrlParts[3];
		} else {
			return "";
		}
	}

	/**
	 * Returns null when the cookie maps to no session id, and the caller must handle that.
	 */
	private static DataObject getFullConnectionDOFromCookie(String cookie) {

		Long sessionIdFromSSO = AuditUtils.getSessionIdFromSSO(cookie);

		if(sessionIdFromSSO == null)  {
			return null;
		}

		return SingleSessionDBUtils.getFullConnectionDO(sessionIdFromSSO);
	}

	public static void updateSessionAfterFirstTime(GatewaySession sessionObj) {
		try {
			SingleSessionDBUtils.updateIsFirstTime(sessionObj.getSessionId(), false);
		} catch (DataAccessException ex) {
			logger.log(Level.SEVERE, ex.getMessage(),ex);
		}
	}

	/**
	 * Cookies are visited from last to first, so kept cookies come out in reverse order, and
	 * entries without '=' are dropped. Example: "a=1; JSID=x; b=2" with JSID a product cookie
	 * gives " " + " b=2" + ";" + "a=1", that is "  b=2;a=1".
	 */
	public static String removeProductCookies(String allCookiesFromRequest) {

		StringBuilder requestCookie = new StringBuilder();
		ArrayList<String> productCookies = AMPInterceptorUtil.getProductCookies();

		// Starts as a space so the first kept cookie is not preceded by ';', then switches to ';'
		// for every later one.
		char separator = ' ';
		String[] cookies = allCookiesFromRequest != null ? allCookiesFromRequest.split(";") : new String[0];
		for (int i = cookies.length - 1; i >= 0; i--) {

			String cookie = cookies[i];
			String cookieName = cookie.contains("=") ? cookie.split("=")[0].trim() : null;

			if(cookieName == null) {
			    continue;
			}

			if (!productCookies.contains(cookieName)) {
				requestCookie.append(separator);
				requestCookie.append(cookie);
				separator = ';';
				gatewayServerLogger.log(logger,"Revised Cookies in request - " + cookieName);
			}
		}
		return requestCookie.toString();
	}

	/**
	 * Uses the same name parsing as removeProductCookies but collects only the names of
	 * non-product cookies, so duplicate names collapse into one entry.
	 */
	public static HashSet<String> getOldConnectionCookies(String allCookiesFromRequest) {

		HashSet<String> resultOldCookieSet = new HashSet<>();

		ArrayList<String> productCookies = AMPInterceptorUtil.getProductCookies();
		String[] cookies = allCookiesFromRequest != null ? allCookiesFromRequest.split(";") : new String[0];
		for (int i = cookies.length - 1; i >= 0; i--) {

			String cookie = cookies[i];
			String cookieName = cookie.contains("=") ? cookie.split("=")[0].trim() : null;

			if(cookieName == null) {
				continue;
			}
			if (!productCookies.contains(cookieName)) {
				resultOldCookieSet.add(cookieName);
				gatewayServerLogger.log(logger,"Revised Cookie in request - " + cookieName);
			}
		}
		return resultOldCookieSet;
	}

	/**
	 * Maps outcomes to API codes: a null DataObject gives INTERNALERROR, a missing connection
	 * table gives NOTFOUND, and otherwise OK with the connection array.
	 */
	public static HttpsGatewayAPIResponse getHttpsGatewayResourceDetails(Long jSessionId) {

		try {
			DataObject connectionDO = SingleSessionDBUtils.getFullConnectionDO(jSessionId);

			if (connectionDO == null) {
				return HttpsGatewayAPIUtils.getApiResponse(HttpsGatewayAPIConstants.INTERNALERROR);
			}

			if (!connectionDO.containsTable("AMP_HTTPS_GATEWAY_SINGLE_SESSION_DETAILS")) {
				return HttpsGatewayAPIUtils.getApiResponse(HttpsGatewayAPIConstants.NOTFOUND);
			}

			return HttpsGatewayAPIUtils.getApiResponse(getConnectionArray(connectionDO), HttpsGatewayAPIConstants.OK);

		} catch (Exception exception) {
			logger.log(Level.SEVERE, exception.getMessage(), exception);
			return HttpsGatewayAPIUtils.getApiResponse(new JSONArray(), HttpsGatewayAPIConstants.INTERNALERROR);
		}
	}

	/**
	 * The array holds one entry when a resource row is linked to the connection and is empty
	 * otherwise.
	 */
	private static JSONArray getConnectionArray(DataObject connectionDetails) throws Exception {

		Row connectionRow = connectionDetails.getFirstRow("AMP_HTTPS_GATEWAY_SINGLE_SESSION_DETAILS");
		Row resourceRow = connectionDetails.getRow(AMPPAMConnector.ampPamAccess.getProxyResourceTable(), connectionRow);

		JSONArray connections = new JSONArray();

		if (resourceRow != null) {

			JSONObject resourceObject = new JSONObject();
			resourceObject.put("resourceId", resourceRow.getLong("RESOURCEID"));
			resourceObject.put("uri", getUrlPathAlone(resourceRow.getString("RESOURCEURL")));
			resourceObject.put("ACCOUNTID", connectionRow.getLong("ACCOUNT_ID"));

			connections.put(resourceObject);
		}

		return connections;
	}

	private static boolean isAddonLogin(DataObject connectionDO) {

		gatewayServerLogger.log(logger,"isAddonLogin method starts");

		try {
			if (connectionDO.containsTable("AMP_HTTPS_GATEWAY_SINGLE_SESSION_DETAILS")) {
				Row connectionRow = connectionDO.getFirstRow("AMP_HTTPS_GATEWAY_SINGLE_SESSION_DETAILS");
				Row resourceRow = connectionDO.getRow("Ptrx_Resource", connectionRow);
				Row addonRow = connectionDO.getRow("Ptrx_SessionIdMapping", connectionRow);

				gatewayServerLogger.log(logger,"isAddonLogin method ends");

				// True when the resource does not have GATEWAY_SESSION_RECORDING set or a
				// Ptrx_SessionIdMapping row is linked to the connection; a missing connection
				// table or any exception gives false.
				return !(resourceRow != null && resourceRow.getBoolean("GATEWAY_SESSION_RECORDING").booleanValue()) || addonRow != null;
			}
		} catch (Exception exception) {
			logger.log(Level.SEVERE, "##ING", exception.getMessage());
		}
		gatewayServerLogger.log(logger,"isAddonLogin method end return false");
		return false;
	}
}
