/*
 * Builds the JSON model a browser page needs to open an SSH terminal through the gateway. After
 * the access check it looks up the account's resource and collects names, an audit id and a fresh
 * connect key. It then builds PARAM from fixed terminal defaults plus the resource's advanced SSH
 * settings, and adds an optional size from system properties. Like the RDP model, it reads
 * organisation and MSP state from the current thread.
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
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class SSH {

    /**
     * Passes a null audit id, so one is looked up with the protocol "SSH".
     */
    public static JSONObject getSSHModel(HttpServletRequest request) throws Exception {
        return getSSHModel(request, null);
    }

    public static JSONObject getSSHModel(HttpServletRequest request, Long auditId) throws Exception {
        JSONObject sshModel = new JSONObject();
        // A denied request yields only is_accessable=false and no other keys.
        if (!ConnectionUtils.isConnectionAccessable(request)) {
            sshModel.put("is_accessable", false);
            return sshModel;
        }
        // ACCOUNT_ID must be numeric; otherwise parseLong throws before any lookup.
        Long accountId = Long.parseLong(request.getParameter("ACCOUNT_ID"));
        DataObject dobj = PersistenceHandler.persistence.get("Ptrx_Account", new Criteria(new Column("Ptrx_Account", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
        Row row = dobj.getFirstRow("Ptrx_Account");
        Long resourceId = (Long) row.get("RESOURCEID");
        String dnsName = ResourceUtils.getDNSName(resourceId);
        // Only reported to the page as IS_LANDING_SERVER_CONFIGURED; unlike RDP, no launch command
        // is added to PARAM.
        boolean isLandingServerConfigured = LandingServerUtils.isResourceAssociatedForLandingServer(resourceId) && Roles.FeatureRole.get("LandingServer").isEditionSupported();

        String resourceName = PersistenceHandler.getResourceName(resourceId);
        String orgId = OrganizationUtil.getAgentKeyForOrgId(MSPUtil.getOrgIdFromThreadLocal());
        String isMSPAdmin = PMPThreadLocal.getIsMSPAdmin();
        String accountName = PMPUtils.getAccountName(accountId);
        String domainName = AMPUtils.getDomainName(resourceId);
        String pmpRDPId = SessionTracker.generateUniqueRDPConnectKey();
        String cssPath = PasstrixliteUtil.getSystemProperty("css.path");
        String host = request.getServerName();
        Long gatewayPort = PersistenceHandler.sparkGatewayPort;

        // A caller-supplied audit id is used as given.
        auditId = (auditId == null) ? AMPUtils.getAuditId(resourceName, accountName, "SSH") : auditId;

        if (cssPath == null) {
            String homeDir = PasstrixliteUtil.getSystemProperty("server.dir");
            String serverHome = (homeDir == null) ? PasstrixliteUtil.getSystemProperty("server.home") : homeDir;
            cssPath = serverHome + File.separator + "webapps" + File.separator + "PassTrix" + File.separator + "themes" + File.separator + "passtrix" + File.separator + "V" + StandAloneUtils.buildNumber;
        }
        if (domainName == null) {
            domainName = "";
        }
        // Turns a null MSP flag into "", so PARAM reads "isMSPAdmin=" rather than
        // "isMSPAdmin=null".
        if (isMSPAdmin == null) {
            isMSPAdmin = "";
        }
        // The fixed terminal defaults come before the advanced settings, so a setting with the
        // same key, such as cols, appears twice in the string.
        String param = "resourceId=" + resourceId
                + "&accountId=" + accountId
                + "&auditId=" + auditId
                + "&orgId=" + orgId
                + "&isMSPAdmin=" + isMSPAdmin
                + "&protocol=SSH"
                + "&PMPRDPIDENTIFIER=" + pmpRDPId
                + "&mapClipboard=on&cols=240&rows=42&fontSize=13&pasteCap=3";

        // Every SSH advanced setting is appended unencoded; unlike server_bpp in the RDP model, no
        // key is held back.
        JSONObject jsonObject = ConnectionsAdvSettingsUtils.getConnectionAdvSettingsJSON(resourceId, "ssh");
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            param += "&" + key + "=" + jsonObject.get(key);
        }

        sshModel.put("PARAM", param);

        //Retrieving SSH Connection Height from system properties
        if (PasstrixliteUtil.getSystemProperty("sshHeight") != null && !"".equals(PasstrixliteUtil.getSystemProperty("sshHeight"))) {
            // The size keys are left out when the property is unset or empty; a non-numeric or
            // all-space value makes parseInt throw and fails the whole model.
            int sshHeight = Integer.parseInt(PasstrixliteUtil.getSystemProperty("sshHeight").trim());
            sshModel.put("CONNECTION_HEIGHT", sshHeight);
        }
        //Retrieving SSH Connection Width from system properties
        if (PasstrixliteUtil.getSystemProperty("sshWidth") != null && !"".equals(PasstrixliteUtil.getSystemProperty("sshWidth"))) {
            int sshWidth = Integer.parseInt(PasstrixliteUtil.getSystemProperty("sshWidth").trim());
            sshModel.put("CONNECTION_WIDTH", sshWidth);
        }
        sshModel.put("HOST", host);
        sshModel.put("GATEWAY_PORT", gatewayPort);
        // Uses the same "CONN_" + accountId form as the RDP model, for example "CONN_42".
        sshModel.put("ELEMENT_ID", "CONN_" + accountId);
        sshModel.put("RESOURCE_NAME", PersistenceHandler.getResourceName(resourceId));
        sshModel.put("ACCOUNT_ID", accountId);
        sshModel.put("RESOURCE_ID", resourceId);
        sshModel.put("is_accessable", true);
        sshModel.put("IS_LANDING_SERVER_CONFIGURED", isLandingServerConfigured);
        sshModel.put("DNS_NAME", dnsName);

        return sshModel;
    }
}
