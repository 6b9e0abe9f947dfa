/*
 * Manages OAuth tokens for the ZMStorage external storage app and hands recordings to it for
 * upload. The app's row in AMP_WebSessionStorageAppDetails holds the encrypted client ID, secret,
 * redirect URL, tokens and expiry data that all methods share. The flow is:
 * getZMStorageAuthURLCallFunction builds the browser sign-in link,
 * generateZMStorageRefreshAndAccessTokens exchanges the returned grant code for tokens and enables
 * the app, and getOAuthAccessToken later returns a cached token or refreshes it through
 * checkTokenValidity and refreshZMStorageAccessToken. uploadToExternalStorage sends a finished
 * recording to whichever storage app is enabled.
 */
package com.calvodex.amp.websessionrecording.externalstorage;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ProxyServerUtil;
import com.adventnet.passtrix.ed.PMPAPI;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.amp.audit.AMPAuditConstants;
import com.calvodex.amp.websessionrecording.WebSessionRecordingUIUtils;
import com.calvodex.amp.websessionrecording.externalstorage.zmstorage.UploadUtils;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.json.simple.parser.JSONParser;

public class StorageUtils {
    /**
     * Path appended to the stored base redirect URL. The authorization link and both token
     * requests build the same redirect URI from it, because OAuth 2.0 needs the token request's
     * redirect_uri to match the one used when the grant code was issued.
     */
    public static final String ZMSTORAGE_REDIRECT_URL = "/ZMStorageAuthServlet/saveZMStorageAndAccessTokens";
    /**
     * Scope requested in the authorization link and again on every refresh request.
     */
    public static final String ZMSTORAGE_SCOPE = "VirtualOffice.attachments.ALL";
    private static Logger logger = Logger.getLogger(StorageUtils.class.getName());
    /**
     * Read once when the class loads, so changing the system property needs a restart.
     * Boolean.parseBoolean returns false for null or any text other than "true", so uploaded files
     * are kept unless the property is set to true.
     */
    private static final boolean UPLOADED_FILE_DELETE = Boolean.parseBoolean(PasstrixliteUtil.getSystemProperty("webSession.delete.uploadedFile"));

    /**
     * Exchanges a grant code for tokens and stores them in the app's row. The result JSON has only
     * a "success" flag, which is false on any exception, on an "error" key in the reply, or when
     * no refresh token comes back. accountsDC is the base URL of the accounts server and is stored
     * so later refreshes go to the same server.
     */
    public static JSONObject generateZMStorageRefreshAndAccessTokens(String accountsDC, String grantToken, String userName, String ipAddress) {
        JSONObject responseJson = new JSONObject();

        String clientID = "";
        String clientSecret = "";
        String redirectUrl = "";
        try {
            // Only the first matching row is ever read or updated, so one row per APPNAME is
            // assumed.
            Criteria crit = new Criteria(Column.getColumn("AMP_WebSessionStorageAppDetails", "APPNAME"), "ZMStorage", QueryConstants.EQUAL);
            DataObject columnDo = PersistenceHandler.getObjects("AMP_WebSessionStorageAppDetails", crit);
            if (columnDo.containsTable("AMP_WebSessionStorageAppDetails")) {
                Row clientRow = columnDo.getFirstRow("AMP_WebSessionStorageAppDetails");

                // Each value is decrypted before use. A null or empty result becomes "" and is
                // still placed in the URL.
                clientID = PMPAPI.getInstance().getPMPED().decryptPassword((String) clientRow.get("CLIENT_ID"));
                if (clientID == null || "".equals(clientID)) {
                    clientID = "";
                }

                clientSecret = PMPAPI.getInstance().getPMPED().decryptPassword((String) clientRow.get("CLIENT_SECRET"));
                if (clientSecret == null || "".equals(clientSecret)) {
                    clientSecret = "";
                }

                redirectUrl = PMPAPI.getInstance().getPMPED().decryptPassword((String) clientRow.get("REDIRECT_URL"));
                if (redirectUrl == null || "".equals(redirectUrl)) {
                    redirectUrl = "";
                }
            }

            String redirectURI = redirectUrl + ZMSTORAGE_REDIRECT_URL;

            StringBuilder accessURL = new StringBuilder();
            accessURL.append(accountsDC);
            accessURL.append("/oauth/v2/token?code=").append(grantToken);
            accessURL.append("&grant_type=authorization_code");
            accessURL.append("&client_id=").append(clientID);
            accessURL.append("&client_secret=").append(clientSecret);
            accessURL.append("&redirect_uri=").append(redirectURI);
            URL connectionUrl = new URL(accessURL.toString());
            HttpsURLConnection connection = ProxyServerUtil.getHTTPSURLConnection(connectionUrl);
            connection.setRequestMethod("POST");
            BufferedReader reader = null;
            // Status 400 and above sends the body through the error stream. The body is still
            // parsed as JSON, so an error reply ends in the "error" branch below rather than an
            // exception.
            if (connection.getResponseCode() >= 400) {
                reader = new BufferedReader(new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8));
            } else {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            }

            JSONParser jsonParser = new JSONParser();

            Object parseObj;
            try {
                // The reader is closed in finally so the connection stream is released even if
                // parsing throws.
                parseObj = jsonParser.parse(reader);
            } finally {
                reader.close();
            }
            org.json.simple.JSONObject responseData = (org.json.simple.JSONObject) parseObj;
            Long currentTime = System.currentTimeMillis();
            boolean isTokenGenerated = false;
            // The token endpoint reports failure through an "error" key, so its absence is taken
            // as success.
            if (!responseData.containsKey("error")) {
                if (columnDo.containsTable("AMP_WebSessionStorageAppDetails")) {
                    Row saveClientData = columnDo.getFirstRow("AMP_WebSessionStorageAppDetails");
                    saveClientData.set("ACCESS_TOKEN", PMPAPI.getInstance().getPMPED().encryptPassword((String) responseData.get("access_token")));
                    // Without a refresh token the access token could not be renewed when it
                    // expires, so the row is changed only in memory and never saved.
                    if (responseData.containsKey("refresh_token")) {
                        isTokenGenerated = true;
                        saveClientData.set("REFRESH_TOKEN", PMPAPI.getInstance().getPMPED().encryptPassword((String) responseData.get("refresh_token")));
                    } else {
                        logger.log(Level.SEVERE, "Refresh token cannot be found in the response, so new Client ID and Secret must be used...");
                    }
                    // expires_in is kept in seconds and the creation time in milliseconds.
                    // checkTokenValidity combines the two to decide expiry.
                    saveClientData.set("ACCESS_TOKEN_VALIDITY", responseData.get("expires_in"));
                    saveClientData.set("ACCESS_TOKEN_CREATED_TIME", currentTime);
                    saveClientData.set("ZOHO_ACCOUNTS_DC", PMPAPI.getInstance().getPMPED().encryptPassword(accountsDC));
                    columnDo.updateRow(saveClientData);
                }
                // Returns before the persistence update, the app enabling and the audit entry, so
                // a reply without a refresh token leaves the stored row and the integration
                // unchanged.
                if (!isTokenGenerated) {
                    logger.log(Level.SEVERE, "Refresh token cannot be found in the response, so not enabling the integration, new Client ID and Secret must be used in next integration...");
                    responseJson.put("success", false);
                    return responseJson;
                }
                // The row changes above live only in the DataObject until this update writes them
                // to the database.
                PersistenceHandler.persistence.update(columnDo);
                responseJson.put("success", true);

                // The app is enabled only after the tokens are saved, so the integration never
                // becomes active without stored credentials.
                WebRecordingIntegrationUtils.enableStorageApp("ZMStorage", userName, ipAddress);

                PersistenceHandler.userAudit(I18NUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), userName, ipAddress, AMPAuditConstants.storageAppSettings, I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(), "java.userAudit.StorageApp.OAuth.Integration_Configuration_Authorized", new String[]{WebSessionRecordingUIUtils.getAppDisplayName("ZMStorage")}));
            } else {
                PersistenceHandler.userAudit(I18NUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), userName, ipAddress, AMPAuditConstants.storageAppSettings, I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(), "java.userAudit.StorageApp.OAuth.Integration_Failed", new String[]{WebSessionRecordingUIUtils.getAppDisplayName("ZMStorage")}));
                responseJson.put("success", false);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error in getting ZMStorage Oauth URL", ex);
            responseJson.put("success", false);
        }
        return responseJson;

    }

    /**
     * Synchronized so concurrent callers refresh one at a time. The caller's DataObject is read
     * and, on success, updated and saved. The result has "status", plus "access_token" in plain
     * text when status is true.
     */
    public static synchronized JSONObject refreshZMStorageAccessToken(DataObject columnDo) {
        logger.log(Level.FINEST, "In refreshZMStorageAccessToken method to refresh ZMStorage token as it is expired...");
        JSONObject responseJson = new JSONObject();
        String clientID = "";
        String clientSecret = "";
        String accountsDC = "";
        String refreshToken = "";
        String redirectUrl = "";
        try {
            if (columnDo.containsTable("AMP_WebSessionStorageAppDetails")) {
                // Checked again inside the lock. If the passed row still holds a token inside its
                // window, that token is returned without a network call.
                String accessToken = checkTokenValidity(columnDo);
                if (!"EXPIRED".equals(accessToken)) {
                    logger.log(Level.FINEST, "Loading data from DB column during synchronization... ");
                    responseJson.put("status", true);
                    responseJson.put("access_token", accessToken);
                    return responseJson;
                }
                // Client ID, secret, accounts server, refresh token and redirect URL are each
                // decrypted. Any null or empty value is left as "".
                Row clientRow = columnDo.getFirstRow("AMP_WebSessionStorageAppDetails");

                String tempClientID = PMPAPI.getInstance().getPMPED().decryptPassword((String) clientRow.get("CLIENT_ID"));
                if (tempClientID != null && !"".equals(tempClientID)) {
                    clientID = tempClientID;
                }

                String tempClientSecret = PMPAPI.getInstance().getPMPED().decryptPassword((String) clientRow.get("CLIENT_SECRET"));
                if (tempClientSecret != null && !"".equals(tempClientSecret)) {
                    clientSecret = tempClientSecret;
                }

                String tempAccountsDC = PMPAPI.getInstance().getPMPED().decryptPassword((String) clientRow.get("ZOHO_ACCOUNTS_DC"));
                if (tempAccountsDC != null && !"".equals(tempAccountsDC)) {
                    accountsDC = tempAccountsDC;
                }

                String tempRefreshToken = PMPAPI.getInstance().getPMPED().decryptPassword((String) clientRow.get("REFRESH_TOKEN"));
                if (tempRefreshToken != null && !"".equals(tempRefreshToken)) {
                    refreshToken = tempRefreshToken;
                }

                String tempRedirect = PMPAPI.getInstance().getPMPED().decryptPassword((String) clientRow.get("REDIRECT_URL"));
                if (tempRedirect != null && !"".equals(tempRedirect)) {
                    redirectUrl = tempRedirect;
                }
            }

            // The redirect URI is rebuilt the same way as in the authorization link so the request
            // carries a matching value.
            String redirectURI = redirectUrl + ZMSTORAGE_REDIRECT_URL;

            StringBuilder accessURL = new StringBuilder();
            accessURL.append(accountsDC);
            accessURL.append("/oauth/v2/token?refresh_token=").append(refreshToken);
            accessURL.append("&grant_type=refresh_token");
            accessURL.append("&client_id=").append(clientID);
            accessURL.append("&client_secret=").append(clientSecret);
            accessURL.append("&redirect_uri=").append(redirectURI);
            // The refresh request sends the scope again, while the grant-code exchange does not.
            accessURL.append("&scope=").append(ZMSTORAGE_SCOPE);
            URL connectionUrl = new URL(accessURL.toString());
            HttpsURLConnection connection = ProxyServerUtil.getHTTPSURLConnection(connectionUrl);
            connection.setRequestMethod("POST");
            BufferedReader reader = null;
            // As in the grant exchange, an error status still produces a JSON body that is parsed
            // and checked for an "error" key.
            if (connection.getResponseCode() >= 400) {
                logger.log(Level.FINEST, "Issue in refreshing access token...");
                reader = new BufferedReader(new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8.name()));
            } else {
                logger.log(Level.FINEST, "Access Token refreshed successfully...");
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8.name()));
            }
            JSONParser jsonParser = new JSONParser();

            Object parseObj;
            try {
                parseObj = jsonParser.parse(reader);
            } finally {
                reader.close();
            }
            org.json.simple.JSONObject responseData = (org.json.simple.JSONObject) parseObj;
            Long currentTime = System.currentTimeMillis();
            // Only the access token, its validity and its creation time are replaced. The refresh
            // token and accounts server stored at authorization are kept.
            if (!responseData.containsKey("error")) {
                if (columnDo.containsTable("AMP_WebSessionStorageAppDetails")) {
                    Row saveClientData = columnDo.getFirstRow("AMP_WebSessionStorageAppDetails");
                    saveClientData.set("ACCESS_TOKEN", PMPAPI.getInstance().getPMPED().encryptPassword((String) responseData.get("access_token")));
                    saveClientData.set("ACCESS_TOKEN_VALIDITY", responseData.get("expires_in"));
                    saveClientData.set("ACCESS_TOKEN_CREATED_TIME", currentTime);
                    columnDo.updateRow(saveClientData);
                }
                // Saves the refreshed token so later calls to checkTokenValidity find it valid
                // without another refresh.
                PersistenceHandler.persistence.update(columnDo);
                // The caller gets the token as it came in the reply, while the database holds the
                // encrypted form.
                responseJson.put("access_token", responseData.get("access_token"));
                responseJson.put("status", true);
                logger.log(Level.FINEST, "Access Token successfully stored in DB and returned for API call...");
            } else {
                logger.log(Level.FINEST, "Error in refreshing access token for ZMStorage");
                responseJson.put("status", false);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error in refreshing access token for ZMStorage", ex);
            responseJson.put("status", false);
        }

        return responseJson;
    }

    /**
     * Returns the decrypted stored access token, or the text "EXPIRED" when it is past its window,
     * empty, or cannot be read. Missing time columns make unboxing throw, and the catch turns that
     * into "EXPIRED" too.
     */
    public static String checkTokenValidity(DataObject columnDo) {
        String accessToken = "EXPIRED";
        try {
            Row clientRow = columnDo.getFirstRow("AMP_WebSessionStorageAppDetails");
            Long createdTime = (Long) clientRow.get("ACCESS_TOKEN_CREATED_TIME");
            Long accessTokenValidity = (Long) clientRow.get("ACCESS_TOKEN_VALIDITY");
            // Expiry time is the creation time plus the validity in milliseconds, minus five
            // minutes. Example: created at 1,000,000 ms with expires_in 3600 gives 1,000,000 +
            // 3,600,000 - 300,000 = 4,300,000. A check at 4,299,999 still uses the token, and one
            // at 4,300,000 does not.
            Long validity = createdTime + ((accessTokenValidity * 1000L) - Long.parseLong("300000"));
            Long currentTime = System.currentTimeMillis();
            int isValid = currentTime.compareTo(validity);
            if (isValid < 0) { //current time < valid time
                logger.log(Level.FINEST, "Token has validity so using existing token...");
                String tempAccessToken = PMPAPI.getInstance().getPMPED().decryptPassword((String) clientRow.get("ACCESS_TOKEN"));
                // A token that decrypts to null or "" is reported as "EXPIRED", which leads
                // callers to refresh it.
                if (tempAccessToken != null && !"".equals(tempAccessToken)) {
                    accessToken = tempAccessToken;
                }
            }
        } catch (Exception exception) {
            logger.log(Level.SEVERE, exception.getMessage(), exception);
        }
        return accessToken;
    }

    /**
     * Gives an access token for the named app for API calls. It returns "" when the app has no row
     * or an exception occurs. When a refresh fails or the app has no refresh path, the "EXPIRED"
     * value from checkTokenValidity is returned unchanged.
     */
    public static String getOAuthAccessToken(String appName) {
        logger.log(Level.FINEST, "In getOAuthAccessToken method to get access token for API call...");
        String accessToken = "";
        try {
            Criteria crit = new Criteria(Column.getColumn("AMP_WebSessionStorageAppDetails", "APPNAME"), appName, QueryConstants.EQUAL);
            DataObject columnDo = PersistenceHandler.getObjects("AMP_WebSessionStorageAppDetails", crit);
            if (columnDo.containsTable("AMP_WebSessionStorageAppDetails")) {
                accessToken = checkTokenValidity(columnDo);
                // A valid cached token returns at once, so the synchronized refresh runs only for
                // expired tokens.
                if (!"EXPIRED".equals(accessToken)) {//if stored token ttl is valid
                    return accessToken;
                } else { //if ttl is expired for the stored token
                    logger.log(Level.FINEST, "Token validity has expired so generating new token...");
                    JSONObject tokenJson = new JSONObject();
                    // ZMStorage is the only app with a refresh path. Any other name gets status
                    // false and keeps the "EXPIRED" value.
                    switch (appName) {
                        case "ZMStorage":
                            tokenJson = refreshZMStorageAccessToken(columnDo);
                            break;
                        default:
                            tokenJson.put("status", false);
                            break;
                    }
                    // Both branches above always set "status", so the cast does not see null here.
                    boolean isRefreshed = (Boolean) tokenJson.get("status");
                    if (isRefreshed) {
                        accessToken = (String) tokenJson.get("access_token");
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error in getting access token ", ex);
        }
        logger.log(Level.FINEST, "Access Token successfully returned for API call...");
        return accessToken;
    }

    /**
     * Uploads a recording file through the enabled storage app. The result is false when no
     * supported app is enabled or an exception is thrown.
     */
    public static boolean uploadToExternalStorage(Long recordingId, File destinationFile, boolean isAutoLogon) {
        try {
            boolean status;
            String enabledStorageApp = WebRecordingIntegrationUtils.getEnabledAppName();
            // A null enabled-app name makes the switch throw a NullPointerException, which the
            // catch below turns into false.
            switch (enabledStorageApp) {
                case "ZMStorage":
                    status = UploadUtils.uploadToZM(recordingId, destinationFile, isAutoLogon);
                    // The file is deleted only after a successful upload and only when the
                    // property allows it. The result then reflects whether the delete worked, so a
                    // failed delete returns false even though the upload succeeded.
                    if (status && UPLOADED_FILE_DELETE){
                        status = destinationFile.delete();
                    }
                    break;
                default:
                    return false;
            }
            return status;
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "Exception in uploadToExternalStorage", exception);
        }
        return false;
    }

    /**
     * Builds a javascript: link that opens the OAuth authorization page for ZMStorage. An empty
     * client ID or redirect URL still yields a link, and an exception yields "".
     */
    public static String getZMStorageAuthURLCallFunction() {
        StringBuilder zmStorageOAuthUrl = new StringBuilder();
        String onClickMethod = "";
        String redirectUrl = "";
        try {
            String clientID = "";
            Criteria crit = new Criteria(Column.getColumn("AMP_WebSessionStorageAppDetails", "APPNAME"), "ZMStorage", QueryConstants.EQUAL);
            DataObject columnDo = PersistenceHandler.getObjects("AMP_WebSessionStorageAppDetails", crit);
            if (columnDo.containsTable("AMP_WebSessionStorageAppDetails")) {
                Row clientRow = columnDo.getFirstRow("AMP_WebSessionStorageAppDetails");

                String tempClientID = PMPAPI.getInstance().getPMPED().decryptPassword((String) clientRow.get("CLIENT_ID"));
                if (tempClientID != null && !"".equals(tempClientID)) {
                    clientID = tempClientID;
                }

                String tempRedirect = PMPAPI.getInstance().getPMPED().decryptPassword((String) clientRow.get("REDIRECT_URL"));
                if (tempRedirect != null && !"".equals(tempRedirect)) {
                    redirectUrl = tempRedirect;
                }
            }

            String redirectURI = redirectUrl + ZMSTORAGE_REDIRECT_URL;
            // The base authorization URL comes from the zmStorage.URI system property, with a
            // built-in default. It must end just before the client ID value, because the client ID
            // is appended directly after it.
            zmStorageOAuthUrl.append(PasstrixliteUtil.getSystemProperty("zmStorage.URI", "https://accounts.zoho.com/oauth/v2/auth?response_type=code&client_id="));
            zmStorageOAuthUrl.append(clientID);
            zmStorageOAuthUrl.append("&scope=" + ZMSTORAGE_SCOPE);
            zmStorageOAuthUrl.append("&access_type=offline");
            zmStorageOAuthUrl.append("&redirect_uri=").append(redirectURI);

            // The whole URL is wrapped in single quotes as the argument to openOAuthForZMStorage.
            onClickMethod = "javascript:openOAuthForZMStorage('" + zmStorageOAuthUrl.toString() + "')";
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error in getting ZMStorage Oauth URL", ex);
        }
        return onClickMethod;
    }
}
