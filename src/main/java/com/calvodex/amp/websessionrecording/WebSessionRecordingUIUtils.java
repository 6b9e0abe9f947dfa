/*
 * Builds display data for the web session storage app cards. This covers a display name, a JSON
 * object of CSS classes, dialog URLs and button IDs keyed by app name, and the audit URL key added
 * to a menu object. Only one app name is known; others fall back to an empty name and an empty
 * audit key.
 */
package com.calvodex.amp.websessionrecording;

import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.client.util.ClientUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WebSessionRecordingUIUtils {

    private static Logger logger = Logger.getLogger(WebSessionRecordingUIUtils.class.getName());

    public static String getAppDisplayName(String appName) {
        // appName must not be null, since switching on a null String throws NullPointerException.
        switch(appName) {
            case "ZMStorage":
                return "Zm Storage";
            default:
                return "";
        }
    }

    public static JSONObject getAllStyleUrlId(boolean isEnabled, String appName) {
        String demoClass = "";
        // In demo mode the visible enable or edit button gets extra disable classes, and the other
        // button is hidden either way.
        if(ClientUtil.isDemo) {
            demoClass = " disable disabled";
        }
        try {
            JSONObject commonStyles;
            if(isEnabled) {
                commonStyles = new JSONObject();
                commonStyles.put("MAIN_CLASS","ci_integ enabled");
                commonStyles.put("ENABLE_CLASS", "hide");
                commonStyles.put("EDIT_CLASS",demoClass);
            } else {
                commonStyles = new JSONObject();
                commonStyles.put("MAIN_CLASS","ci_integ configure");
                commonStyles.put("ENABLE_CLASS",demoClass);
                commonStyles.put("EDIT_CLASS","hide");
            }

            commonStyles.put("ID",appName);

            String titleName = getAppDisplayName(appName);

            commonStyles.put("OPENURL","/WebSessionRecordingStorageDialog.ec?APPNAME="+appName);
            commonStyles.put("CLOSEURL","/WebSessionRecordingStorageDisableDialog.ec?APPNAME="+appName);
            commonStyles.put("ENABLE_BTN",appName + "Enable");
            commonStyles.put("EDIT_BTN",appName + "Edit");
            commonStyles.put("DISABLE_BTN",appName + "Disable");
            // Falls back to a localized generic label when getAppDisplayName returns an empty
            // string for an unknown app.
            commonStyles.put("TITLE", !"".equals(titleName)?titleName: I18NUserUtil.getMsg("jsp.admin.ldap.AddLDAPServer.Others"));

            return commonStyles;
        }catch(Exception e) {
            logger.log(Level.SEVERE, "Exception in getting common styles for Website Storage app view");
            return null;
        }
    }

    public static void getAuditURL(JSONObject menuDetails, String appName) {
        String auditURL="";
        switch(appName) {
            case "ZMStorage":
                auditURL="ZMSTORAGE_URL";
                break;
            default:
                break;
        }

        // Writes into the caller's object rather than returning a value, and unknown apps get an
        // empty AUDITURL.
        menuDetails.put("AUDITURL", auditURL);
    }
}
