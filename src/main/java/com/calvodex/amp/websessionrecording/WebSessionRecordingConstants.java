/*
 * Holds shared string constants for web and gateway session recording: status words, recording
 * type keys, request and JSON keys, and audit message text. All values are fixed literals except
 * NOTAPPLICABLE, which is looked up through I18NUtil once when the class is initialized.
 */
package com.calvodex.amp.websessionrecording;

import com.adventnet.passtrix.utils.I18NUtil;

public class WebSessionRecordingConstants {
    public static final String ENABLED = "Enabled";
    public static final String DISABLED = "Disabled";
    public static final String HTTPS_GATEWAY_RECORDING = "HTTPS_GATEWAY_RECORDING";
    public static final String WEBSITE_SESSION = "Website Session";
    public static final String GATEWAY_SESSION = "HTTPS Gateway Session";
    public static final String WEBSITE_SESSION_RECORDING = "WEBSITE_SESSION_RECORDING";
    public static final String GATEWAY_SESSION_RECORDING = "GATEWAY_SESSION_RECORDING";
    /**
     * Literal fallback used by ConstructedWebSessionRecordingFileDetails for an invalid account
     * name; unlike NOTAPPLICABLE it is never localized.
     */
    public static final String NOT_APPLICABLE = "N/A";
    public static final String ACCOUNT_NAME = "accountName";
    public static final String IS_AUDIT_SCOPE_ALLOWED = "isAuditScopeAllowed";
    public static final String CONFIGURE_RECORDING_GLOBAL = "configureRecordingGlobal";
    public static final String REMOTE_SESSION_RECORDING = "remoteSessionRecording";
    public static final String WEB_SESSION_RECORDING = "WEB_SESSION_RECORDING";
    public static final String TEMP_RECORDING_FOLDER = "webSessionRecordingTemp";
    /**
     * Same value as the private FILETYPE used when building recording file names, so the two must
     * change together.
     */
    public static final String MP4_STRING = "mp4";
    public static final String IS_RECORDING_FINISHED = "isRecordingFinished";
    public static final String SYSTEM = "SYSTEM";
    public static final String CONSTRUCTED_FILE_NAME = "constructedFileName";
    public static final String ACCOUNT_ID = "accountId";
    public static final String RESOURCE_URL = "resourceURL";
    public static final String RECORDING_ID = "recordingId";
    public static final String UNKNOWN = "Unknown";
    public static final String ORIGIN = "origin";
    public static final String AUTOFILL_AUTOLOGIN = "Autofill/Autologon";
    /**
     * Holds the same text as WEBSITE_SESSION, and GATEWAY_URL_LAUNCH below matches
     * GATEWAY_SESSION, so changing one of a pair without the other makes them differ.
     */
    public static final String URL_LAUNCH = "Website Session";

    public static final String GATEWAY_AUTOFILL_AUTOLOGIN = "Gateway Autofill/Autologon";
    public static final String GATEWAY_URL_LAUNCH = "HTTPS Gateway Session";
    public static final String GRANT_TOKEN = "grantToken";
    public static final String ACCOUNTS_DC = "accountsDc";
    public static final String ENABLE_WEB_SESSION_STORAGE = "enableWebSessionStorage";
    public static final String DISABLE_WEB_SESSION_STORAGE = "disableWebSessionStorage";
    public static final String SAVE_ZM_STORAGE_TOKENS = "saveZMStorageRefreshAndAccessTokens";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String SUCCESS = "success";
    public static final String MESSAGE = "message";
    public static final String ERROR_CODE = "error_code";
    public static final String STATUS = "status";
    public static final String EXPIRED = "EXPIRED";
    public static final String PENDING = "Pending";
    public static final String URLLAUNCH = "urlLaunch";
    public static final String DISABLE_DUPLICATE = "duplicateDisable";
    public static final String REDIRECT_URL = "redirectUrl";
    public static final String TEMPLATE_NAME = "templateName";
    public static final String LAYOUT_NAME = "layoutName";
    public static final String APPNAME = "APPNAME";
    public static final String WEB_SESSION_RECORDING_NAME = "WebSessionRecording";
    /**
     * Resolved once at class initialization, so its text stays fixed for the life of the loaded
     * class, whatever locale later requests use.
     */
    public static final String NOTAPPLICABLE = I18NUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable");
    /**
     * Audit text for a refused delete, the counterpart of the message SessionRecordingServlet
     * writes inline for a refused read.
     */
    public static final String UNAUTHORIZED_DELETE = "Tried to access unauthorized files while deleting recorded session media";
    public static final String REMOTE_CONNECT = "PAM360 Remote Connect";

}
