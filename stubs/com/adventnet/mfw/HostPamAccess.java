// Stand-in for the host's side of the gateway: resource join, share check (also of a GS connection id), first-time path, URL pattern, GS session and ports from the host tables.
package com.adventnet.mfw;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.passtrix.utils.UserUtils;
import com.calvodex.amp.pam.AMPPAMAccessInterface;
import com.calvodex.amp.proxyServer.HttpJumpServerUtil;
import com.calvodex.amp.proxyServer.entity.GSSessionDetails;
import com.calvodex.amp.proxyServer.utils.SingleSessionUtils;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.function.Function;
import java.util.regex.Pattern;

public class HostPamAccess implements AMPPAMAccessInterface {

	/** A connection path: "/RID_<resource id>_/<uri>" (HTTP gateway) or "/GS_<id>_/<uri>" (legacy HTTPS model), after an optional scheme and host. */
	private static final Pattern CONNECTION_URL = Pattern.compile("^(?:https?://[^/]*)?/(?:GS|RID)_(\\d+)_/?(.*)$");

	/** Each part pairs RESOURCEID = ? with the user = ?: owner, direct share, user group, account shares, resource group shares, administrator. */
	private static final String ACCESS_SQL = "SELECT 1 FROM Ptrx_Owner WHERE RESOURCEID = ? AND USERID = ?"
			+ " UNION SELECT 1 FROM Ptrx_ResourceUser WHERE RESOURCEID = ? AND SHAREDUSERID = ?"
			+ " UNION SELECT 1 FROM Ptrx_ResUserGroup g JOIN Ptrx_UserGroupMembers m ON m.USERGROUPID = g.USERGROUPID"
			+ " WHERE g.RESOURCEID = ? AND m.USERID = ?"
			+ " UNION SELECT 1 FROM Ptrx_AccountUser au JOIN Ptrx_Account a ON a.ACCOUNTID = au.ACCOUNTID WHERE a.RESOURCEID = ? AND au.SHAREDUSERID = ?"
			+ " UNION SELECT 1 FROM Ptrx_AccountUserGroup ag JOIN Ptrx_Account a ON a.ACCOUNTID = ag.ACCOUNTID"
			+ " JOIN Ptrx_UserGroupMembers m ON m.USERGROUPID = ag.USERGROUPID WHERE a.RESOURCEID = ? AND m.USERID = ?"
			+ " UNION SELECT 1 FROM Ptrx_ResourceGroupMembers rg JOIN Ptrx_ResGrpUser gu ON gu.GROUPID = rg.GROUPID"
			+ " WHERE rg.RESOURCEID = ? AND gu.SHAREDUSERID = ?"
			+ " UNION SELECT 1 FROM Ptrx_ResourceGroupMembers rg JOIN Ptrx_ResGrpUserGroup gg ON gg.GROUPID = rg.GROUPID"
			+ " JOIN Ptrx_UserGroupMembers m ON m.USERGROUPID = gg.USERGROUPID WHERE rg.RESOURCEID = ? AND m.USERID = ?"
			+ " UNION SELECT 1 FROM Ptrx_Resource res, AaaLogin l JOIN AaaAccount ac ON ac.LOGIN_ID = l.LOGIN_ID"
			+ " JOIN AaaAuthorizedRole ar ON ar.ACCOUNT_ID = ac.ACCOUNT_ID JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID"
			+ " WHERE res.RESOURCEID = ? AND l.USER_ID = ? AND r.NAME = 'Administrator'";

	public HostPamAccess() {
	}

	/** The session's resource row (Ptrx_Resource), read by the single-session code and the gateway session API. */
	@Override
	public Function<SelectQueryImpl, SelectQueryImpl> getResourceDetailsJoin() {
		return selectQuery -> {
			selectQuery.addSelectColumn(new Column("Ptrx_Resource", "RESOURCEID"));
			selectQuery.addSelectColumn(new Column("Ptrx_Resource", "RESOURCEURL"));
			selectQuery.addJoin(new Join("AMP_HTTPS_GATEWAY_SINGLE_SESSION_DETAILS", "Ptrx_Resource",
					new String[] { "RESOURCE_ID" }, new String[] { "RESOURCEID" }, Join.LEFT_JOIN));
			return selectQuery;
		};
	}

	@Override
	public String getProxyResourceTable() {
		return "Ptrx_Resource";
	}

	@Override
	public String getProxyResourceUrlcolumn() {
		return "RESOURCEURL";
	}

	/** One organisation: nothing to join, and no current-org table (getCurrentOrgTable stays null). */
	@Override
	public Function<SelectQueryImpl, SelectQueryImpl> getCurrentOrgDetailsJoin() {
		return Function.identity();
	}

	@Override
	public boolean isHttpsResourceAccessible(Long resourceId, Long userId) throws Exception {
		if (resourceId == null || userId == null) {
			return false;
		}
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(ACCESS_SQL)) {
			for (int i = 1; i <= 16; i += 2) {
				ps.setLong(i, resourceId);
				ps.setLong(i + 1, userId);
			}
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next();
			}
		}
	}

	/** Legacy GS model: the connection id (a resource id) is valid when the session's user may reach the resource; a closed session is left to the module's refusal. */
	@Override
	public boolean isgatewayConnectionIdValid(String gatewayConnectionId, String ssoId, String orgAlphaNumId) {
		Long userId = UserUtils.getUserIdFromJsessionSSO(ssoId);
		try {
			return userId == null || isHttpsResourceAccessible(getResourceIdFromGatewayConnectionId(gatewayConnectionId), userId);
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public String getConnectionPathForFirstTime(Long resourceId) {
		return SingleSessionUtils.getConnectionPathForFirstTime(resourceId);
	}

	@Override
	public Pattern getHttpsGatewayServerConnectionUrlPattern() {
		return CONNECTION_URL;
	}

	/** Legacy GS model: the connection id is the resource id (as getResourceIdFromGatewayConnectionId reads it), the URI the target URL's path. */
	@Override
	public GSSessionDetails createGatewaySession(Long resourceId, String jSessionId) throws Exception {
		String targetUrl = getTargetUrl(resourceId);
		GSSessionDetails details = new GSSessionDetails();
		details.setConnectionId(String.valueOf(resourceId));
		details.setResourceUri(targetUrl == null || !targetUrl.contains("/") ? "" : targetUrl.split("/", 2)[1]);
		return details;
	}

	@Override
	public int getDefaultProxyPort(Boolean isSecure) {
		String port = PasstrixliteUtil.getSystemProperty(isSecure ? "https.gateway.port" : "http.gateway.port");
		return port == null || port.trim().isEmpty() ? HttpJumpServerUtil.getDefaultJumpServerPort(isSecure) : Integer.parseInt(port.trim());
	}
}
