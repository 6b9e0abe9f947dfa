/*
 * Reads and changes rows of the AMP_WebSessionStorageAppDetails table, keyed by APPNAME. Each
 * row's STATUS flag marks the enabled storage app, and its URL and credential columns are stored
 * through encryptPassword and read back through decryptPassword. Saving settings with
 * addStorageConfigData or updateStorageConfigData writes the encrypted values; for apps in the
 * OAuth list it leaves STATUS false, and enableStorageApp with an app name later sets it after
 * disabling any other enabled app. Disabling runs through forceDisableStorageApp into
 * disableStorageApps, which clears STATUS on every row, and removal then nulls the stored
 * settings. Most methods catch their own exceptions and report failure as a false or empty result
 * or a JSON "success" flag, and changes are written to the user audit.
 */
package com.calvodex.amp.websessionrecording.externalstorage;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ed.PMPAPI;
import com.adventnet.passtrix.fw.string.StringUtil;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.amp.audit.AMPAuditConstants;
import com.calvodex.amp.websessionrecording.WebSessionRecordingConstants;
import com.calvodex.amp.websessionrecording.WebSessionRecordingUIUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WebRecordingIntegrationUtils {

    private static final Logger LOGGER = Logger.getLogger(WebRecordingIntegrationUtils.class.getName());

    // Storage apps that are configured through OAuth client credentials
    private static final List<String> OAUTH_STORAGE_APPS = addOauthStorageApps();


    /**
     * Returns the APPNAME of a row with STATUS true, or "" when none is enabled or the lookup
     * throws; updateStorageConfigData and enableStorageApp compare the app being saved against
     * this name.
     */
    public static String getEnabledAppName() {
        try {
            Criteria crit = new Criteria(Column.getColumn("AMP_WebSessionStorageAppDetails", "STATUS"), Boolean.valueOf(true), QueryConstants.EQUAL);
            DataObject dataObj = PersistenceHandler.getObjects("AMP_WebSessionStorageAppDetails", crit);
            // When several rows have STATUS true, only the first row's name is returned.
            return dataObj.size("AMP_WebSessionStorageAppDetails") > 0 ? dataObj.getFirstRow("AMP_WebSessionStorageAppDetails").getString("APPNAME") : "";
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in getEnabledAppName", ex);
        }
        return "";
    }

    /**
     * The answer comes from whether the fetched DataObject holds the table at all, so it is true
     * as soon as one row has STATUS true, and false on any exception.
     */
    public static boolean isWebSessionStorageIntegrateConfigured() {
        try {
            Criteria crit = new Criteria(Column.getColumn("AMP_WebSessionStorageAppDetails", "STATUS"), Boolean.valueOf(true), QueryConstants.EQUAL);
            DataObject dataObj = PersistenceHandler.getObjects("AMP_WebSessionStorageAppDetails", crit);
            return dataObj.containsTable("AMP_WebSessionStorageAppDetails");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in isWebSessionStorageIntegrateConfigured", ex);
        }
        return false;
    }

    /**
     * Backs OAUTH_STORAGE_APPS. Listed apps are saved with a client ID and secret, have extra
     * columns cleared on removal, and keep STATUS false when saved. Any other app is switched on
     * directly by updateStorageConfigData.
     */
    private static List<String> addOauthStorageApps() {
        List<String> oAuthApps = new ArrayList<String>(2);
        oAuthApps.add("ZMStorage");
        return oAuthApps;
    }

    /**
     * Both conditions must hold, so an app whose settings are saved but whose STATUS is false
     * returns false.
     */
    public static boolean isAppConfigured(String appName) {
        try {
            Criteria crit = new Criteria(Column.getColumn("AMP_WebSessionStorageAppDetails", "APPNAME"), appName, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("AMP_WebSessionStorageAppDetails", "STATUS"), Boolean.valueOf(true), QueryConstants.EQUAL));
            DataObject dataObj = PersistenceHandler.getObjects("AMP_WebSessionStorageAppDetails", crit);
            return dataObj.containsTable("AMP_WebSessionStorageAppDetails");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in isAppConfigured", ex);
        }
        return false;
    }


    /**
     * Handles the settings request after a RemoteSessionRecording feature-role check. Only
     * StorageApp values in the OAuth list lead to a save, and for any other value result stays
     * false.
     */
    public static JSONObject enableStorageApp(Hashtable requestParams, String userName, String ipAddress, Long userId) {
        JSONObject resultJson = new JSONObject();
        // The denial carries error_code 401 and an empty data object, and it returns before any
        // request parameter is read.
        if (!PMPUserUtil.isUserWithFeatureRole(userId, Roles.FeatureRole.get("RemoteSessionRecording").roleName)) {
            resultJson.put("success", false);
            resultJson.put("error_code", 401);
            resultJson.put("message", "User does not have role permission to perform this operation");
            resultJson.put("data", new JSONObject());
            LOGGER.log(Level.SEVERE, "User does not have role permission to perform this operation {0}", userName);
            return resultJson;
        }
        try {
            String storageApp = (String) requestParams.get("StorageApp");
            boolean result = false;
            String isAuthTokenAlreadyPresent = (String) requestParams.get("IsAuthTokenAlreadyPresent");
            String appUrl = (String) requestParams.get("APPUrl");
            String redirectUrl = (String) requestParams.get("RDurl");
            // IsAuthTokenAlreadyPresent must equal the exact string "false" for client credentials
            // to be read and stored. Any other value, including null, takes the update path, which
            // rewrites only APP_URL and REDIRECT_URL and leaves the stored client ID and secret as
            // they are.
            if (OAUTH_STORAGE_APPS.contains(storageApp)) {
                if ("false".equals(isAuthTokenAlreadyPresent)) {
                    String authtoken = (String) requestParams.get("AuthToken");
                    String clientID = (String) requestParams.get("clientID");
                    String clientSecret = (String) requestParams.get("clientSecret");
                    JSONObject responseJson = WebRecordingIntegrationUtils.addStorageConfigData(storageApp, authtoken, clientID, clientSecret, appUrl, redirectUrl, userName, ipAddress);
                    // Both helpers always put a Boolean under "success", true in the try block and
                    // false in the catch, so this cast unboxes safely.
                    result = (Boolean) responseJson.get("success");
                } else {
                    JSONObject responseJson = WebRecordingIntegrationUtils.updateStorageConfigData(storageApp, appUrl, redirectUrl, "", "", userName, ipAddress);
                    result = (Boolean) responseJson.get("success");
                }
            }
            resultJson.put("success", result);
            resultJson.put("message", "Storage App configuration is successful.");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in enabling Storage App integration ...", ex);
            resultJson.put("success", false);
            resultJson.put("message", "Problem in configuring Storage App.");
            resultJson.put("data", new JSONObject());
        }
        return resultJson;
    }

    /**
     * Overwrites the existing row for appName with encrypted values and sets STATUS false, so
     * saving here never enables the app. No row is inserted, and a missing row ends in the catch
     * block with success false.
     */
    public static JSONObject addStorageConfigData(String appName, String authToken, String clientID, String clientSecret, String storageAppUrl, String redirectUrl, String operatedUsername, String operatedIpaddress) {
        JSONObject resultJson = new JSONObject();
        try {
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("AMP_WebSessionStorageAppDetails"));
            Column column = Column.getColumn("AMP_WebSessionStorageAppDetails", "*");
            queryImpl.addSelectColumn(column);
            Criteria criteria = null;
            criteria = new Criteria(Column.getColumn("AMP_WebSessionStorageAppDetails", "APPNAME"), appName, QueryConstants.EQUAL);
            queryImpl.setCriteria(criteria);
            // This must be read before the row is overwritten below. An empty stored APP_URL (no
            // row, unset, or unreadable) marks a first-time setup and selects the Added audit text
            // instead of Modified.
            boolean isNewConfig = "".equals(getStorageAppSettingCredential(appName).get("appUrl"));
            DataObject storageAppObj = PersistenceHandler.persistence.get(queryImpl);
            Row storageAppRow = storageAppObj.getFirstRow("AMP_WebSessionStorageAppDetails");
            storageAppRow.set("APP_URL", PMPAPI.getInstance().getPMPED().encryptPassword(storageAppUrl));
            storageAppRow.set("CLIENT_ID", PMPAPI.getInstance().getPMPED().encryptPassword(clientID));
            storageAppRow.set("CLIENT_SECRET", PMPAPI.getInstance().getPMPED().encryptPassword(clientSecret));
            storageAppRow.set("REDIRECT_URL", PMPAPI.getInstance().getPMPED().encryptPassword(redirectUrl));
            storageAppRow.set("STATUS", false);
            storageAppObj.updateRow(storageAppRow);
            PersistenceHandler.persistence.update(storageAppObj);
            // The audit is written only for apps in the OAuth list. Because success is set after
            // it, a failing audit call reports success false even though the row has already been
            // committed.
            if (OAUTH_STORAGE_APPS.contains(appName)) {
                if (isNewConfig) {
                    PersistenceHandler.userAudit(WebSessionRecordingConstants.NOTAPPLICABLE, operatedUsername, operatedIpaddress, AMPAuditConstants.storageAppSettings, I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(), "java.userAudit.StorageApp.OAuth.Integration_Configuration_Added", new String[]{WebSessionRecordingUIUtils.getAppDisplayName(appName)}));
                } else {
                    PersistenceHandler.userAudit(WebSessionRecordingConstants.NOTAPPLICABLE, operatedUsername, operatedIpaddress, AMPAuditConstants.storageAppSettings, I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(), "java.userAudit.StorageApp.OAuth.Integration_Configuration_Modified", new String[]{WebSessionRecordingUIUtils.getAppDisplayName(appName)}));
                }
            }
            resultJson.put("success", true);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in adding OAuth configuration Storage app integration ...", ex);
            resultJson.put("success", false);
        }
        return resultJson;
    }

    /**
     * Enables appName. If another app has STATUS true, disableStorageApp is called for it with
     * removeIntegration false, which also records that app's disable audit. Because
     * disableStorageApps clears STATUS on every row, setting STATUS true afterwards leaves only
     * appName enabled, so the order of these two steps matters.
     */
    public static JSONObject enableStorageApp(String appName, String operatedUsername, String operatedIpaddress) {
        JSONObject resultJson = new JSONObject();
        try {
            Criteria criteria = new Criteria(Column.getColumn("AMP_WebSessionStorageAppDetails", "APPNAME"), appName, QueryConstants.EQUAL);
            String configuredApp = getEnabledAppName();
            // This comparison is case-sensitive, unlike the one in updateStorageConfigData.
            // Enabling the app that is already enabled skips the disable step.
            if (isWebSessionStorageIntegrateConfigured() && !appName.equals(configuredApp)) {
                Long userId = PersistenceHandler.getUserId(operatedUsername);
                disableStorageApp(configuredApp, operatedUsername, operatedIpaddress, userId, false);
            }
            // The row is read after the disable step has already committed STATUS false on every
            // row.
            DataObject appObject = PersistenceHandler.persistence.get("AMP_WebSessionStorageAppDetails", criteria);
            Row appRow = appObject.getFirstRow("AMP_WebSessionStorageAppDetails");
            appRow.set("STATUS", true);
            appObject.updateRow(appRow);
            PersistenceHandler.persistence.update(appObject);
            resultJson.put("success", true);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in enabling OAuth configured Storage App integration ...", ex);
            resultJson.put("success", false);
        }
        return resultJson;
    }

    /**
     * Disables appName and, when removeIntegration is true, also clears its saved settings. The
     * audit flag passed down is !removeIntegration, so a plain disable audits itself while a
     * removal leaves the audit to removeStorageAppConfigurations. The disable step clears STATUS
     * on every row, not only appName's. The message moves through the disabled text, the
     * failed-disable text, the removal's own message, and the failed-removal text as steps
     * complete. Example: removeIntegration true, disable succeeds, removal fails gives success
     * false, is_close_dialog true and the App_Remove_Failed text.
     */
    public static JSONObject disableStorageApp(String appName, String loginUser, String ipAddress, Long userId, boolean removeIntegration) throws Exception {
        JSONObject resultJson = new JSONObject();
        JSONObject dataJson = new JSONObject();
        if (!PMPUserUtil.isUserWithFeatureRole(userId, Roles.FeatureRole.get("RemoteSessionRecording").roleName)) {
            resultJson.put("success", false);
            resultJson.put("error_code", 401);
            resultJson.put("message", "User does not have role permission to perform this operation");
            resultJson.put("data", new JSONObject());
            LOGGER.log(Level.SEVERE, "User does not have role permission to perform this operation {0}", loginUser);
            return resultJson;
        }
        String message = I18NUserUtil.getMsg("java.PAMAuditConstants.TicketingSystem.App_Disabled", new Object[]{WebSessionRecordingUIUtils.getAppDisplayName(appName)});
        boolean isWebSessionStorageDisabled = WebRecordingIntegrationUtils.forceDisableStorageApp(loginUser, ipAddress, appName, !removeIntegration);
        if (!isWebSessionStorageDisabled) {
            message = I18N.getMsg("java.PAMAuditConstants.TicketingSystem.App_Disabled_Failed", new Object[]{WebSessionRecordingUIUtils.getAppDisplayName(appName)});
        }
        boolean isWebSessionStorageRemoved = false;
        if (removeIntegration) {
            if (isWebSessionStorageDisabled) {
                JSONObject removeConfigJson = removeStorageAppConfigurations(appName, loginUser, ipAddress, false);
                isWebSessionStorageRemoved = removeConfigJson.getBoolean("success");
                message = removeConfigJson.getString("message");
            }
            // Also reached when the disable step failed; then removal is never attempted, and the
            // removal-failed text replaces the disable-failed text.
            if (!isWebSessionStorageRemoved) {
                message = I18N.getMsg("java.PAMAuditConstants.TicketingSystem.App_Remove_Failed", new Object[]{WebSessionRecordingUIUtils.getAppDisplayName(appName)});
            }
        }
        // is_close_dialog follows only the disable outcome, even when the removal part fails.
        dataJson.put("is_close_dialog", isWebSessionStorageDisabled);
        resultJson.put("message", message);
        // When removal is requested, both steps must succeed; otherwise the disable result alone
        // decides.
        resultJson.put("success", removeIntegration ? isWebSessionStorageDisabled && isWebSessionStorageRemoved : isWebSessionStorageDisabled);
        resultJson.put("data", dataJson);
        return resultJson;
    }

    /**
     * Passes empty strings for the redirect URL, app user name and app password, so the stored
     * REDIRECT_URL is overwritten from an empty string.
     */
    public static JSONObject updateStorageConfigData(String appName, String appUrl, String userName, String ipAddress) {
        return updateStorageConfigData(appName, appUrl, "", "", "", userName, ipAddress);
    }

    /**
     * Saves APP_URL and REDIRECT_URL for appName, after disabling any other enabled app. Client ID
     * and secret columns are not touched. STATUS ends true only for apps outside the OAuth list.
     */
    public static JSONObject updateStorageConfigData(String appName, String appUrl, String redirectUrl, String appUserName, String appPassword, String operatedUsername, String operatedIpaddress) {
        JSONObject resultJson = new JSONObject();
        try {
            String configuredApp = getEnabledAppName();
            // Runs only when another app is enabled. The name comparison here ignores case.
            if (isWebSessionStorageIntegrateConfigured() && !appName.equalsIgnoreCase(configuredApp)) {
                Long userId = PersistenceHandler.getUserId(operatedUsername);
                // disableStorageApps clears STATUS on every row, so this step must come before the
                // row below is read and given its new STATUS.
                disableStorageApp(configuredApp, operatedUsername, operatedIpaddress, userId, false);
            }
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("AMP_WebSessionStorageAppDetails"));
            Column column = Column.getColumn("AMP_WebSessionStorageAppDetails", "*");
            queryImpl.addSelectColumn(column);
            Criteria criteria = null;
            criteria = new Criteria(Column.getColumn("AMP_WebSessionStorageAppDetails", "APPNAME"), appName, QueryConstants.EQUAL);
            queryImpl.setCriteria(criteria);
            DataObject updateObj = PersistenceHandler.persistence.get(queryImpl);
            Row storageAppUpdateRow = updateObj.getFirstRow("AMP_WebSessionStorageAppDetails");
            storageAppUpdateRow.set("APP_URL", PMPAPI.getInstance().getPMPED().encryptPassword(appUrl));
            storageAppUpdateRow.set("REDIRECT_URL", PMPAPI.getInstance().getPMPED().encryptPassword(redirectUrl));
            // STATUS is set false first and switched to true for names outside the OAuth list. For
            // example, a listed app ends disabled while any unlisted name ends enabled.
            storageAppUpdateRow.set("STATUS", false);
            if (!OAUTH_STORAGE_APPS.contains(appName)) {
                storageAppUpdateRow.set("STATUS", true);
            }
            updateObj.updateRow(storageAppUpdateRow);
            PersistenceHandler.persistence.update(updateObj);
            // Only OAuth-list apps are audited here, and always with the Modified text, since this
            // path never checks for a first-time setup.
            if (OAUTH_STORAGE_APPS.contains(appName)) {
                PersistenceHandler.userAudit(WebSessionRecordingConstants.NOTAPPLICABLE, operatedUsername, operatedIpaddress, AMPAuditConstants.storageAppSettings, I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(), "java.userAudit.StorageApp.OAuth.Integration_Configuration_Modified", new String[]{WebSessionRecordingUIUtils.getAppDisplayName(appName)}));
            }
            resultJson.put("success", true);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in updating data for Storage App integration ...", ex);
            resultJson.put("success", false);
        }
        return resultJson;
    }

    /**
     * Returns a table with exactly the keys appUrl and redirectUrl, holding decrypted values. A
     * missing row, a value StringUtil.isValid rejects, or any exception gives "" for that key, so
     * callers such as addStorageConfigData can compare with "" without a null check. Exceptions
     * are logged only at FINEST.
     */
    public static Hashtable getStorageAppSettingCredential(String appName) {
        Hashtable storageAppCred = new Hashtable();
        try {
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("AMP_WebSessionStorageAppDetails"));
            Column column = Column.getColumn("AMP_WebSessionStorageAppDetails", "*");
            queryImpl.addSelectColumn(column);
            Criteria crit = new Criteria(Column.getColumn("AMP_WebSessionStorageAppDetails", "APPNAME"), appName, QueryConstants.EQUAL);
            queryImpl.setCriteria(crit);
            DataObject dataObject = PersistenceHandler.persistence.get(queryImpl);
            if (dataObject.containsTable("AMP_WebSessionStorageAppDetails")) {
                Row firstRow = dataObject.getFirstRow("AMP_WebSessionStorageAppDetails");
                String appUrl = PMPAPI.getInstance().getPMPED().decryptPassword((String) firstRow.get("APP_URL"));
                String redirectUrl = PMPAPI.getInstance().getPMPED().decryptPassword((String) firstRow.get("REDIRECT_URL"));
                storageAppCred.put("appUrl", StringUtil.isValid(appUrl) ? appUrl : "");
                storageAppCred.put("redirectUrl", StringUtil.isValid(redirectUrl) ? redirectUrl : "");
                return storageAppCred;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.FINEST, ex.getMessage(), ex);
        }
        storageAppCred.put("appUrl", "");
        storageAppCred.put("redirectUrl", "");
        return storageAppCred;
    }


    /**
     * True only when a row for appName exists and its decrypted APP_URL is neither null nor empty.
     * STATUS is not checked, so a saved but disabled app counts. Every exception is caught and
     * turned into false despite the throws clause.
     */
    public static boolean isStorageAppSettingsConfigured(String appName) throws Exception {
        try {
            Criteria crit = new Criteria(Column.getColumn("AMP_WebSessionStorageAppDetails", "APPNAME"), appName, QueryConstants.EQUAL);
            DataObject dataObj = PersistenceHandler.getObjects("AMP_WebSessionStorageAppDetails", crit);
            if (!dataObj.containsTable("AMP_WebSessionStorageAppDetails")) {
                return false;
            }
            Row firstRow = dataObj.getFirstRow("AMP_WebSessionStorageAppDetails");
            String appUrl = PMPAPI.getInstance().getPMPED().decryptPassword((String) firstRow.get("APP_URL"));
            if (appUrl == null || "".equals(appUrl)) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.FINEST, ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Resets the row for appName: APP_URL null and STATUS false for any app, plus client
     * credentials, tokens, token timing columns and REDIRECT_URL for OAuth-list apps. clearConfig
     * only chooses the audit text, App_Conf_Removed when true and App_Removed otherwise. That text
     * is also returned as the message that disableStorageApp passes on to its caller.
     */
    public static JSONObject removeStorageAppConfigurations(String appName, String loginUser, String ipAddress, boolean clearConfig) {
        JSONObject resultJson = new JSONObject();
        try {
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("AMP_WebSessionStorageAppDetails"));
            Column column = Column.getColumn("AMP_WebSessionStorageAppDetails", "*");
            queryImpl.addSelectColumn(column);
            Criteria criteria = new Criteria(Column.getColumn("AMP_WebSessionStorageAppDetails", "APPNAME"), appName, QueryConstants.EQUAL);
            queryImpl.setCriteria(criteria);
            DataObject dObj = PersistenceHandler.persistence.get(queryImpl);
            Row resetAppRow = dObj.getFirstRow("AMP_WebSessionStorageAppDetails");
            resetAppRow.set("APP_URL", null);
            resetAppRow.set("STATUS", false);
            if (OAUTH_STORAGE_APPS.contains(appName)) {
                resetAppRow.set("CLIENT_ID", null);
                resetAppRow.set("CLIENT_SECRET", null);
                resetAppRow.set("ACCESS_TOKEN", null);
                resetAppRow.set("REFRESH_TOKEN", null);
                resetAppRow.set("ACCESS_TOKEN_VALIDITY", null);
                resetAppRow.set("ACCESS_TOKEN_CREATED_TIME", null);
                resetAppRow.set("ZOHO_ACCOUNTS_DC", null);
                resetAppRow.set("REDIRECT_URL", null);
            }
            dObj.updateRow(resetAppRow);
            PersistenceHandler.persistence.update(dObj);
            String auditReason = I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(), "java.PAMAuditConstants.TicketingSystem.App_Removed", new String[]{WebSessionRecordingUIUtils.getAppDisplayName(appName)});
            if (clearConfig) {
                auditReason = I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(), "java.PAMAuditConstants.TicketingSystem.App_Conf_Removed", new String[]{WebSessionRecordingUIUtils.getAppDisplayName(appName)});
            }
            PersistenceHandler.userAudit(WebSessionRecordingConstants.NOTAPPLICABLE, loginUser, ipAddress, AMPAuditConstants.storageAppSettings, auditReason);
            resultJson.put("success", true);
            resultJson.put("message", auditReason);
            return resultJson;
        } catch (Exception ex) {
            resultJson.put("success", false);
            // On failure, the removal-failed text is both returned and audited. The audit call has
            // its own try, so its failure is only logged, and the original exception is still
            // logged after it.
            String auditReason = I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(), "java.PAMAuditConstants.TicketingSystem.App_Remove_Failed", new String[]{WebSessionRecordingUIUtils.getAppDisplayName(appName)});
            resultJson.put("message", auditReason);
            try {
                PersistenceHandler.userAudit(WebSessionRecordingConstants.NOTAPPLICABLE, loginUser, ipAddress, AMPAuditConstants.storageAppSettings, auditReason);
            } catch (Exception expt) {
                LOGGER.log(Level.SEVERE, "Exception while adding audit for removing Storage Configurations from DB", expt);
            }
            LOGGER.log(Level.SEVERE, "Exception while removing Stoeage Configurations from DB", ex);
        }
        return resultJson;
    }

    public static boolean forceDisableStorageApp(String userName, String ipAddress, String configuredApp, boolean recordAudit) throws Exception {
        return WebRecordingIntegrationUtils.disableStorageApps(userName, ipAddress, configuredApp, recordAudit);
    }

    /**
     * Sets STATUS false on every row of the table regardless of configuredApp and commits in one
     * update. configuredApp only shapes the audit text: an empty name uses the generic disabled
     * message, and any other name uses App_Disabled with its display name. Returns true on
     * success, while any exception is logged at FINEST and gives false despite the throws clause.
     */
    public static boolean disableStorageApps(String userName, String ipAddress, String configuredApp, boolean recordAudit) throws Exception {
        try {

            // A null Criteria fetches every row of the table.
            DataObject data = PersistenceHandler.persistence.get("AMP_WebSessionStorageAppDetails", (Criteria) null);
            if (data.containsTable("AMP_WebSessionStorageAppDetails")) {
                Iterator<Row> iterator = data.getRows("AMP_WebSessionStorageAppDetails");
                while (iterator.hasNext()) {
                    Row rowObj = iterator.next();
                    rowObj.set("STATUS", false);
                    data.updateRow(rowObj);
                }
            }
            PersistenceHandler.persistence.update(data);
            String auditMsg = I18NUtil.getMsg("java.AccessControlUtils.StorageApp_Integration_Configuration_Disabled", new String[]{(configuredApp)});
            if (!("".equals(configuredApp))) {
                auditMsg = I18NUtil.getMsg("java.PAMAuditConstants.TicketingSystem.App_Disabled", new String[]{WebSessionRecordingUIUtils.getAppDisplayName(configuredApp)});
            }

            // The audit is written after the commit, so passing recordAudit false, as
            // disableStorageApp does for a removal, still disables but leaves the audit to the
            // caller.
            if (recordAudit) {
                PersistenceHandler.userAudit(WebSessionRecordingConstants.NOTAPPLICABLE, userName, ipAddress, AMPAuditConstants.storageAppSettings, auditMsg);
            }
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.FINEST, ex.getMessage(), ex);
            return false;
        }
    }


}
