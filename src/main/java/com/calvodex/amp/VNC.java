/*
 * Builds the JSON model a client uses to open a VNC session on the gateway for one account. After
 * the access check it resolves the account's resource and collects names, organisation key, MSP
 * flag, a fresh connect key and an audit id into the PARAM query string. It then appends the
 * resource's VNC advanced settings and returns the model with host, port and tile data.
 */
package com.calvodex.amp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPThreadLocal;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.client.util.SessionTracker;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.utils.LandingServerUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.amp.utils.ConnectionsAdvSettingsUtils;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class VNC {

    /**
     * Without an audit id, the two-argument form starts a new audit entry.
     */
    public static JSONObject getVNCModel(HttpServletRequest request) throws Exception {
        return getVNCModel(request, null);
    }

    public static JSONObject getVNCModel(HttpServletRequest request, Long auditId) throws Exception {
        JSONObject vncModel = new JSONObject();
        // Access is checked before any lookup; a refused request returns is_accessable false
        // alone.
        if (!ConnectionUtils.isConnectionAccessable(request)) {
            vncModel.put("is_accessable", false);
            return vncModel;
        }
        // A missing or non-numeric ACCOUNT_ID makes parseLong throw instead of yielding a model.
        Long accountId = Long.parseLong(request.getParameter("ACCOUNT_ID"));
        DataObject dobj = PersistenceHandler.persistence.get("Ptrx_Account", new Criteria(new Column("Ptrx_Account", "ACCOUNTID"), accountId, 0));
        Row row = dobj.getFirstRow("Ptrx_Account");
        Long resourceId = (Long) row.get("RESOURCEID");
        String dnsName = ResourceUtils.getDNSName(new Long(resourceId));
        boolean isLandingServerConfigured = LandingServerUtils.isResourceAssociatedForLandingServer(resourceId) && Roles.FeatureRole.get("LandingServer").isEditionSupported();

        String resourceName = PersistenceHandler.getResourceName(resourceId);
        String orgId = OrganizationUtil.getAgentKeyForOrgId(MSPUtil.getOrgIdFromThreadLocal());
        String isMSPAdmin = PMPThreadLocal.getIsMSPAdmin();
        String accountName = PMPUtils.getAccountName(accountId);
        // A new connect key is generated on every call.
        String pmpRDPId = SessionTracker.generateUniqueRDPConnectKey();
        String host = request.getServerName();
        Long gatewayPort = PersistenceHandler.sparkGatewayPort;

        // A passed audit id is reused; otherwise one is created for this resource, account and
        // protocol "VNC".
        auditId = (auditId == null) ? AMPUtils.getAuditId(resourceName, accountName, "VNC") : auditId;

        if (isMSPAdmin == null) {
            isMSPAdmin = "";
        }
        String param = "resourceId=" + resourceId
                + "&accountId=" + accountId
                + "&auditId=" + auditId
                + "&orgId=" + orgId
                + "&isMSPAdmin=" + isMSPAdmin
                + "&protocol=VNC"
                + "&PMPRDPIDENTIFIER=" + pmpRDPId;

        // Every advanced setting for "vnc" is appended as key=value without URL encoding, e.g. a
        // setting x with value 5 adds &x=5; org.json does not fix the order of the keys.
        JSONObject jsonObject = ConnectionsAdvSettingsUtils.getConnectionAdvSettingsJSON(resourceId, "vnc");
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            param += "&" + key + "=" + jsonObject.get(key);
        }

        vncModel.put("PARAM", param);

        vncModel.put("HOST", host);
        vncModel.put("GATEWAY_PORT", gatewayPort);
        // CONN_ plus the account id is the tile id that NotificationListener also uses for this
        // account.
        vncModel.put("ELEMENT_ID", "CONN_" + accountId);
        vncModel.put("RESOURCE_NAME", resourceName);
        vncModel.put("ACCOUNT_ID", accountId);
        vncModel.put("RESOURCE_ID", resourceId);
        vncModel.put("is_accessable", true);
        vncModel.put("IS_LANDING_SERVER_CONFIGURED", isLandingServerConfigured);
        vncModel.put("DNS_NAME", dnsName);

        return vncModel;
    }
}
