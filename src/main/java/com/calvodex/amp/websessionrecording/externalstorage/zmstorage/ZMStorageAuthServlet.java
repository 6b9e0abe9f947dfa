/*
 * Handles the browser redirect that ends the OAuth authorization for ZMStorage. A "code" parameter
 * means the user accepted, so the code and the decoded accounts server are exchanged for tokens
 * through StorageUtils. When it is missing, the refusal is written to the user audit and the
 * "error" parameter is logged. Either way, the outcome is stored in the HTTP session and the
 * browser is redirected to the web session recording admin page. Only GET requests are handled.
 */
package com.calvodex.amp.websessionrecording.externalstorage.zmstorage;

import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.calvodex.amp.audit.AMPAuditConstants;
import com.calvodex.amp.websessionrecording.WebSessionRecordingUIUtils;
import com.calvodex.amp.websessionrecording.externalstorage.StorageUtils;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ZMStorageAuthServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(ZMStorageAuthServlet.class.getName());

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {

        saveAndIntegrateZMStorage(request, response);
    }

    /**
     * The redirect depends on resultJson holding a "success" entry. Any exception skips the
     * redirect and returns a 500 status instead.
     */
    protected void saveAndIntegrateZMStorage(HttpServletRequest request, HttpServletResponse response) {
        String zmStorageCode = request.getParameter("code");
        String zmStorageErrorCode = request.getParameter("error");
        String loginUser = "";
        String ipAddress = "";
        JSONObject resultJson = new JSONObject();
        try {
            loginUser = PasstrixliteUtil.getUserName(request);
            ipAddress = ClientUtil.getRemoteHost(request);
            // A code that is null or empty is treated as a refusal, whatever the error parameter
            // says.
            if (zmStorageCode != null && !"".equals(zmStorageCode)) {
                LOGGER.log(Level.FINEST,"Zm Storage OAuth configuration request has been accepted by the user");
                String accountsDc = request.getParameter("accounts-server");
                // URLDecoder.decode throws on a null value, so a callback with a code but no
                // accounts-server parameter ends in the 500 path.
                accountsDc = URLDecoder.decode(accountsDc, StandardCharsets.UTF_8.toString());
                resultJson = StorageUtils.generateZMStorageRefreshAndAccessTokens(accountsDc, zmStorageCode, loginUser, ipAddress);
            } else {
                resultJson.put("success", false);
                // The audit entry is recorded against the current user and remote host, which were
                // resolved above before any branching.
                PersistenceHandler.userAudit(I18NUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"),loginUser,ipAddress,AMPAuditConstants.storageAppSettings, I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(),"java.userAudit.StorageApp.OAuth.Integration_Failed", new String[]{WebSessionRecordingUIUtils.getAppDisplayName("ZMStorage")}));
                LOGGER.log(Level.SEVERE, "Error Code : {0}" ,zmStorageErrorCode);
            }
            String serverUrl = PersistenceHandler.getAccessURL();
            if (MSPUtil.isMSPEnabled) {
                serverUrl = serverUrl.substring(0, serverUrl.lastIndexOf('/'));
            }
            serverUrl = serverUrl+"/PassTrixMain.cc#/admin/WebSessionRecording/nonJSP";
            // JSONObject.get throws when "success" is absent, so a token result without that key
            // leads to the 500 response rather than a redirect.
            redirectToServer(request, response, (Boolean) resultJson.get("success"),serverUrl);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in saving data from zmStorage OAuth...", ex);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Both branches set the same two session attributes and differ only in the isSuccess value and
     * the log message.
     */
    private void redirectToServer(HttpServletRequest request, HttpServletResponse response, boolean status,String serverUrl) throws Exception{
        if (status) {
            request.getSession().setAttribute("isSuccess", true);
            request.getSession().setAttribute("appName","ZMStorage");
            LOGGER.log(Level.SEVERE, "Zm Storage has been successfully configured");

        } else {
            request.getSession().setAttribute("isSuccess", false);
            request.getSession().setAttribute("appName","ZMStorage");
            LOGGER.log(Level.SEVERE, "Error in saving Zm Storage OAuth configuration");

        }
        // The redirect is always sent after the session attributes are set, so the destination
        // page can read them.
        response.sendRedirect(serverUrl);
    }

}
