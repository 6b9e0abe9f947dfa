/*
 * Builds the JSON model for the web session recording pages, and the view name decides what goes
 * into it: a storage configuration dialog, a storage disable dialog, or the home page that lists
 * storage apps. Each branch reads request parameters or session attributes, gets stored settings
 * and display text from WebRecordingIntegrationUtils and WebSessionRecordingUIUtils, and fills one
 * JSONObject. The templateName and layoutName keys in that object pick the UI components. The home
 * view reads the session attributes isSuccess and appName once and then removes them.
 */
package com.calvodex.amp.websessionrecording.controllers;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.fw.string.StringUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.calvodex.amp.audit.AMPAuditConstants;
import com.calvodex.amp.websessionrecording.WebSessionRecordingUIUtils;
import com.calvodex.amp.websessionrecording.externalstorage.StorageUtils;
import com.calvodex.amp.websessionrecording.externalstorage.WebRecordingIntegrationUtils;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebSessionRecordingController extends DefaultViewController {
    @Override
    public void updateViewModel(ViewContext viewCtx) throws Exception {
        super.updateViewModel(viewCtx);
    }

    /**
     * For any view name not matched below the returned object is empty, because the switch has no
     * default branch.
     */
    public JSONObject getModelAsJSON(ViewContext viewContext) throws Exception {
        HttpServletRequest request = viewContext.getRequest();
        String viewName = viewContext.getModel().getViewName();
        JSONObject viewDetails = new JSONObject();
        // The CSRF cookie value goes back to the client under the key pmpcp, but only in the two
        // dialog views, not in the home view.
        String pmpcp = SecurityUtil.getCSRFCookie(request);

        switch (viewName){
            case "WebSessionRecordingStorageDialog":
                String appName = request.getParameter("APPNAME");
                String secretTitle = I18NUserUtil.getMsg("jsp.admin.createapiuser.api_key", new Object[0]);
                // These defaults stay empty strings when the app is not configured, so an
                // unconfigured dialog shows blank fields.
                String appUrl = "";
                String appToken = "";
                String redirectUrl = "";
                String clientID = "";
                String clientSecret = "";
                String dummyURL = I18NUserUtil.getMsg("jsp.common.hidden_url", new Object[0]);

                boolean isConfigured = WebRecordingIntegrationUtils.isStorageAppSettingsConfigured(appName);
                // For a configured app only appUrl and redirectUrl come from the stored
                // credentials. The token, client ID and secret are replaced by localized
                // placeholder messages, so the dialog shows that a value exists without sending
                // the value itself.
                if(isConfigured){
                    Hashtable appdetails = WebRecordingIntegrationUtils.getStorageAppSettingCredential(appName);
                    appUrl = (String)appdetails.get("appUrl");
                    // redirectUrl is optional in the stored settings and stays empty when the key
                    // is absent.
                    if(appdetails.containsKey("redirectUrl")) redirectUrl = (String)appdetails.get("redirectUrl");
                    appToken = I18NUserUtil.getMsg("jsp.admin.editapiuser.api_key_div_message", new Object[0]);
                    clientID = I18NUserUtil.getMsg("jsp.common.hidden_client_id", new Object[0]);
                    clientSecret = I18NUserUtil.getMsg("jsp.common.hidden_client_scret", new Object[0]);
                }
                viewDetails.put("dummyUrl",dummyURL);
                viewDetails.put("APPNAME",appName);
                // isEnabled is sent as the string "true" or "false", while isEditable and isEdit
                // carry the same flag as JSON booleans.
                viewDetails.put("isEnabled",Boolean.toString(isConfigured));
                viewDetails.put("generate",I18NUserUtil.getMsg("jsp.admin.createapiuser.api_key_generate", new Object[0]));
                viewDetails.put("isEditable",isConfigured);
                viewDetails.put("isEdit",isConfigured);
                viewDetails.put("secretTitle",secretTitle);
                viewDetails.put("secretURL",appUrl);
                viewDetails.put("appToken",appToken);
                // The helper is given viewDetails itself and returns no value here.
                WebSessionRecordingUIUtils.getAuditURL(viewDetails,appName);

                viewDetails.put("pmpcp", pmpcp);
                viewDetails.put("templateName","components/WebSessionRecordingDialog");

                // Only ZMStorage gets the redirect URL, the client fields and its own layout; any
                // other app name gets an empty layoutName.
                switch (appName){
                    case "ZMStorage":
                        viewDetails.put("REDIRECT_AUDIT","REDIRECT_URL");
                        viewDetails.put("redirectUrl",redirectUrl);
                        viewDetails.put("clientID",clientID);
                        viewDetails.put("clientSecret",clientSecret);
                        viewDetails.put("layoutName","components/WebSessionStorageZMStorage");
                        break;
                    default:
                        viewDetails.put("layoutName","");
                }
                break;
            case "WebSessionRecordingStorageDisableDialog":
                // appName reuses the declaration from the first case, which is in scope here
                // because all cases of a Java switch share one block.
                appName = request.getParameter("APPNAME");
                viewDetails.put("APPFULLNAME",WebSessionRecordingUIUtils.getAppDisplayName(appName));
                viewDetails.put("ConfirmText",I18NUserUtil.getMsg("jsp.admin.WebSession_storage_Integrate.remove_storageApp_others_impl", new Object[0]));
                viewDetails.put("APPNAME",appName);
                viewDetails.put("pmpcp", pmpcp);
                viewDetails.put("templateName","components/WebSessionRecordingDialog");
                viewDetails.put("layoutName","components/WebSessionRecordingStorageDisableDialog");
                break;
             case "WebSessionRecording":
                String enabledApp = WebRecordingIntegrationUtils.getEnabledAppName();
                JSONArray allstorageApps = new JSONArray();
                // These session attributes carry the outcome of an OAuth attempt; a null isSuccess
                // means no outcome is pending.
                Object isOAuthSuccess = request.getSession().getAttribute("isSuccess");
                String storageAppName = (String)request.getSession().getAttribute("appName");

                if(isOAuthSuccess != null){
                    viewDetails.put("isOneTime",true);
                    // The attribute is unboxed to a primitive boolean, so it must hold a Boolean.
                    if((boolean)isOAuthSuccess) {
                        viewDetails.put("isOneTimeSuccess",true);
                        viewDetails.put("displayMsg",I18NUserUtil.getMsg("java.admin.WebSession_storage_Integrate.App_OAuth_Status",new Object[]{WebSessionRecordingUIUtils.getAppDisplayName(storageAppName)}));
                    } else {
                        viewDetails.put("isOneTimeSuccess",false);
                        viewDetails.put("displayMsg",I18NUserUtil.getMsg("java.admin.WebSession_storage_Integrate.App_OAuth_Status_Rejected", new Object[0]));
                        // A rejected authorization is also written to the user audit, with the
                        // ZMStorage display name as the message argument.
                        PersistenceHandler.userAudit(I18NUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), AuthUtil.getUserCredential().getLoginName(), ClientUtil.getRemoteHost(request),AMPAuditConstants.storageAppSettings,I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(),"java.userAudit.StorageApp.OAuth.Integration_Failed", new String[]{WebSessionRecordingUIUtils.getAppDisplayName("ZMStorage")}));
                    }
                    // Removing both attributes means the status message appears only on the first
                    // home page load after the OAuth attempt.
                    request.getSession().removeAttribute("isSuccess");
                    request.getSession().removeAttribute("appName");
                }

                // One ZMStorage entry is added in both branches; the branch only decides whether
                // it is marked as integrated and whether it can be connected.
                if("ZMStorage".equals(enabledApp)){
                    JSONObject storageApp = WebSessionRecordingUIUtils.getAllStyleUrlId(true,"ZMStorage");
                    storageApp.put("LOGO","ZM_STORAGE_cloud helpdesk_app_logo");
                    storageApp.put("isIntegrated",true);
                    allstorageApps.put(storageApp);
                }else{
                    JSONObject storageApp = WebSessionRecordingUIUtils.getAllStyleUrlId(false,"ZMStorage");
                    Hashtable storageAppSettingCredential = WebRecordingIntegrationUtils.getStorageAppSettingCredential("ZMStorage");
                    String storageAppUrl = (String)storageAppSettingCredential.get("appUrl");
                    String storageRedirectUrl = (String)storageAppSettingCredential.get("redirectUrl");
                    // The connect action is offered only when both the app URL and the redirect
                    // URL are stored. For example, an app URL with no redirect URL gives
                    // isAppDataAvail false and no onClickMethod.
                    if(StringUtil.isValid(storageAppUrl) && StringUtil.isValid(storageRedirectUrl)){
                        storageApp.put("isAppDataAvail",true);
                        storageApp.put("onClickMethod",StorageUtils.getZMStorageAuthURLCallFunction());
                    } else {
                        storageApp.put("isAppDataAvail",false);
                    }
                    storageApp.put("LOGO","ZM_STORAGE_cloud helpdesk_app_logo");
                    storageApp.put("isIntegrated",false);
                    allstorageApps.put(storageApp);
                }
                viewDetails.put("storageApps",allstorageApps);
                viewDetails.put("templateName","components/WebSessionRecordingDialog");
                viewDetails.put("layoutName","components/web-session-recording-home");
                break;
        }
        return viewDetails;
    }
}
