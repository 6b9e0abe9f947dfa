/*
 * Builds the JSON model a client uses to open a SQL session on the gateway for one account. After
 * ConnectionUtils confirms access, it resolves ACCOUNT_ID to its resource. It gathers the resource
 * and account names, organisation key, MSP flag, database type, a fresh connect key and an audit
 * id. These are packed into the PARAM query string and returned with the host, gateway port and
 * tile data.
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

import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class SQL {

    /**
     * Without an audit id, the two-argument form starts a new audit entry.
     */
    public static JSONObject getSQLModel(HttpServletRequest request) throws Exception {
        return getSQLModel(request, null);
    }

    public static JSONObject getSQLModel(HttpServletRequest request, Long auditId) throws Exception {
        JSONObject sqlModel = new JSONObject();
        // A denied request gets only is_accessable false and no connection data.
        if (!ConnectionUtils.isConnectionAccessable(request)) {
            sqlModel.put("is_accessable", false);
            return sqlModel;
        }
        // A missing or non-numeric ACCOUNT_ID makes parseLong throw, so the caller gets an
        // exception instead of a model.
        Long accountId = Long.parseLong(request.getParameter("ACCOUNT_ID"));
        DataObject dobj = PersistenceHandler.persistence.get("Ptrx_Account", new Criteria(new Column("Ptrx_Account", "ACCOUNTID"), accountId, 0));
        Row row = dobj.getFirstRow("Ptrx_Account");
        Long resourceId = (Long) row.get("RESOURCEID");
        String dnsName = ResourceUtils.getDNSName(new Long(resourceId));
        // True only when the resource is tied to a landing server and the edition supports that
        // feature.
        boolean isLandingServerConfigured = LandingServerUtils.isResourceAssociatedForLandingServer(resourceId) && Roles.FeatureRole.get("LandingServer").isEditionSupported();

        String resourceName = PersistenceHandler.getResourceName(resourceId);
        String orgId = OrganizationUtil.getAgentKeyForOrgId(MSPUtil.getOrgIdFromThreadLocal());
        String isMSPAdmin = PMPThreadLocal.getIsMSPAdmin();
        String accountName = PMPUtils.getAccountName(accountId);
        // The database type is the resource's OS type, e.g. "MS SQL Server" or "PostgreSQL".
        String dbType = PersistenceHandler.getOSType(resourceId);
        String pmpRDPId = SessionTracker.generateUniqueRDPConnectKey();
        String host = request.getServerName();
        Long gatewayPort = PersistenceHandler.sparkGatewayPort;

        // A passed audit id is reused; otherwise one is created for this resource, account and
        // protocol "SQL".
        auditId = (auditId == null) ? AMPUtils.getAuditId(resourceName, accountName, "SQL") : auditId;

        // An empty string keeps "null" out of the isMSPAdmin parameter.
        if (isMSPAdmin == null) {
            isMSPAdmin = "";
        }
        // Only dbType is URL-encoded, because database type names contain spaces: "MS SQL Server"
        // becomes "MS+SQL+Server", and a null type becomes an empty dbType=.
        String param = "resourceId=" + resourceId
                + "&accountId=" + accountId
                + "&auditId=" + auditId
                + "&orgId=" + orgId
                + "&isMSPAdmin=" + isMSPAdmin
                + "&protocol=SQL"
                + "&dbType=" + URLEncoder.encode(dbType == null ? "" : dbType, "UTF-8")
                + "&PMPRDPIDENTIFIER=" + pmpRDPId;

        sqlModel.put("PARAM", param);

        sqlModel.put("HOST", host);
        sqlModel.put("GATEWAY_PORT", gatewayPort);
        // CONN_ plus the account id, e.g. CONN_42, is the same tile id that NotificationListener
        // pushes for that account.
        sqlModel.put("ELEMENT_ID", "CONN_" + accountId);
        sqlModel.put("RESOURCE_NAME", resourceName);
        sqlModel.put("ACCOUNT_ID", accountId);
        sqlModel.put("RESOURCE_ID", resourceId);
        sqlModel.put("is_accessable", true);
        sqlModel.put("IS_LANDING_SERVER_CONFIGURED", isLandingServerConfigured);
        sqlModel.put("DNS_NAME", dnsName);
        sqlModel.put("DB_TYPE", dbType);

        return sqlModel;
    }
}
