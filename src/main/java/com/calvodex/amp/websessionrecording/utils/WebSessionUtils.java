/*
 * Receives recorded website and gateway sessions and manages the stored files afterwards.
 * storeRecordedSession writes uploaded chunks into a per-org temp file under FILE_LOCATION. On the
 * finishing call it hands off to transferFile, which converts the file with ffmpeg, measures it
 * with ffprobe, deletes the temp copy, then starts an external upload or copies the file to a
 * backup location, and writes the outcome through WebSessionDbUtils. moveUnmovedFiles and
 * moveAllUnclosedSessions send recordings that were never finalized through the same transferFile
 * path. Every file access is gated by PMPCodeViolationCheck.isFileAccessAllowed, and a refusal is
 * written to the user audit; table names and temp paths depend on the org id that
 * MSPUtil.getOrgIdFromThreadLocal returns for the calling thread.
 */
package com.calvodex.amp.websessionrecording.utils;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.AuditUtils;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.client.util.RecordingAutoLogonUtil;
import com.adventnet.passtrix.fw.string.StringUtil;
import com.adventnet.passtrix.restapi.utils.common.JSONOutputUtils;
import com.adventnet.passtrix.restapi.utils.server.PMPAPIServerUtil;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.passtrix.runnable.SecondaryRecordedSessionSaveJob;
import com.adventnet.passtrix.security.PMPCodeViolationCheck;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.passtrix.utils.ResourceDetails;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.amp.audit.AMPAuditConstants;
import com.calvodex.amp.restapi.utils.HttpsGatewayAPIUtils;
import com.calvodex.amp.websessionrecording.ConstructedWebSessionRecordingFileDetails;
import com.calvodex.amp.websessionrecording.externalstorage.WebRecordingIntegrationUtils;
import com.calvodex.amp.websessionrecording.externalstorage.WebSessionUploadTask;
import com.calvodex.passtrix.framework.Threads.PMPJSON;
import com.calvodex.passtrix.framework.factory.PasstrixAPIFactory;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class WebSessionUtils {
    /**
     * The static block fills this list once at class load, and nothing changes it afterwards. It
     * holds bare host names, or the raw entry when the entry does not parse as a URL, such as a
     * wildcard pattern.
     */
    private static final List<String> CONFIGURED_URLS = new ArrayList<>();
    /**
     * Root of the temporary chunk files, read once at class load. It already ends with a
     * separator, so constructTempFilePath appends the org id directly.
     */
    private static final String FILE_LOCATION = PasstrixliteUtil.getSystemProperty("server.dir")
            .concat(File.separator).concat("webSessionRecordingTemp").concat(File.separator);
    /**
     * Path segment that every constructed final file name is expected to contain. Several methods
     * cut the storage root off a path at this segment, and substring throws if the segment is
     * missing.
     */
    private static final String TYPE = "WEBSITE_SESSION_RECORDING";
    private static Logger logger = Logger.getLogger(WebSessionUtils.class.getName());

    static {
        Properties props = System.getProperties();
        String urls = props.getProperty("extension.webSessionRecording.configuredUrls");
        if (urls != null && !urls.isEmpty()) {
            String[] urlArray = urls.split(",");
            for (String configuredUrl : urlArray) {
                CONFIGURED_URLS.add(getDomain(configuredUrl.trim()));
            }
        }
    }

    /**
     * Builds the playback page model from the recording's details at the primary location (false).
     * loginUserName and loginName carry the same value. csspath falls back to the request's
     * THEME_DIR attribute, and the string concatenation turns an absent attribute into the text
     * "null".
     */
    public static JSONObject getRecordingDetails(long recordingId, HttpServletRequest request) {
        JSONObject jsonObject = new org.json.JSONObject();

        ConstructedWebSessionRecordingFileDetails fileDetailsPrimary = new ConstructedWebSessionRecordingFileDetails(recordingId,false);

        jsonObject.put("loginUserName", PasstrixliteUtil.getUserName(request));
        jsonObject.put("encodedRName", fileDetailsPrimary.resourceName());
        jsonObject.put("encodedAccName", fileDetailsPrimary.accountName());
        jsonObject.put("optBy", fileDetailsPrimary.operatedBy());
        jsonObject.put("userSessionTime", fileDetailsPrimary.sessionTime());
        jsonObject.put("ipAddr", fileDetailsPrimary.ipAddress());
        jsonObject.put("loginName", PasstrixliteUtil.getUserName(request));
        jsonObject.put("isAMP", false);
        jsonObject.put("csspath", PasstrixliteUtil.getSystemProperty("css.path",""+(String) request.getAttribute("THEME_DIR")));

        return jsonObject;
    }

    /**
     * Reduces the candidate to its host the same way the configured entries were reduced. It then
     * tests each entry, first for equality and then as a wildcard pattern. Invalid input, no
     * match, or any exception gives false.
     */
    public static boolean isUrlConfigured(String urlToCheck) {
        try {
            if (!StringUtil.isValid(urlToCheck)) {
                return false;
            }
            String domain = getDomain(urlToCheck);
            for (String configuredUrl : CONFIGURED_URLS) {
                if (configuredUrl.equals(domain)) {
                    return true;
                } else if (isMatched(configuredUrl, domain)) {
                    return true;
                }
            }
        } catch (Exception exception) {
            logger.log(Level.FINEST, "Exception while checking is isUrlConfigured", exception);
        }
        return false;
    }
    /**
     * Treats patternString as literal text except for '*', which matches any run of characters,
     * and requires the whole input to match. Example: "*.example.com" escapes to \*\.example\.com,
     * and the star then becomes .* . "app.example.com" matches, while "example.com" does not
     * because it lacks the leading dot.
     */
    public static boolean isMatched(String patternString, String inputString) {
        // Escape special regex characters
        String escapedPattern = escapeRegex(patternString);

        // Replace '*' with '.*' to allow any sequence of characters
        String regexPattern = escapedPattern.replace("\\*", ".*");

        // Compile the regex pattern
        Pattern pattern = Pattern.compile(regexPattern);
        Matcher matcher = pattern.matcher(inputString);

        // Check for a match
        return matcher.matches();
    }
    /**
     * Puts a backslash before each regex metacharacter so that Pattern.compile reads it literally.
     * isMatched relies on '*' becoming the two characters backslash-star, so it can swap that pair
     * for ".*".
     */
    public static String escapeRegex(String string) {
        // Define characters that need to be escaped in regex
        StringBuilder stringBuilder = new StringBuilder();
        for (char c : string.toCharArray()) {
            if ("\\.^$|?*+()[]{}".indexOf(c) != -1) {
                stringBuilder.append("\\");
            }
            stringBuilder.append(c);
        }
        return stringBuilder.toString();
    }

    /**
     * Returns the host part when the string parses as a java.net.URL, and otherwise returns the
     * input unchanged. This is what keeps scheme-less wildcard entries such as "*.example.com"
     * intact in CONFIGURED_URLS.
     */
    public static String getDomain(String resourceURL){
        String domain = resourceURL;
        try{
            URL urlToCheck = new URL(resourceURL);
            domain = urlToCheck.getHost();
        } catch (Exception exception){
            logger.log(Level.FINEST, exception.getMessage());
        }
        return domain;
    }

    /**
     * isAuditScopeAllowed is false only when group-based audit is available for the user and the
     * audit.scope property is exactly "true". Any other combination, including an unset property,
     * gives true. The other two flags are plain feature-role checks for global recording
     * configuration and for recording access.
     */
    public static JSONObject getWebSessionRecordingViewPermissions(long userId) throws Exception {
        JSONObject resultJson = new JSONObject();
        String isAuditScopeStr = PasstrixliteUtil.getSystemProperty("audit.scope");
        boolean isGrpBasedAudit = com.adventnet.passtrix.AuditUtils.isGroupBasedAuditAvailable(userId);
        boolean isAuditScopeAllowed = false;
        if (isAuditScopeStr != null && "true".equals(isAuditScopeStr)) {
            isAuditScopeAllowed = true;
        }
        resultJson.put("isAuditScopeAllowed", !isGrpBasedAudit || !isAuditScopeAllowed);
        resultJson.put("configureRecordingGlobal", PMPUserUtil.isUserWithFeatureRole(userId, Roles.FeatureRole.get("RemoteSessionRecording_Configure_Global").roleName));
        resultJson.put("remoteSessionRecording", PMPUserUtil.isUserWithFeatureRole(userId, Roles.FeatureRole.get("RemoteSessionRecording").roleName));
        return resultJson;
    }

    /**
     * Duplicate-tab blocking applies only when recording is enabled for the resource; in that case
     * the per-resource flag from WebSessionDbUtils decides. Any exception is logged and the method
     * returns false.
     */
    public static boolean isDuplicateTabDisabled(Long resourceId) {
        try {
            if (!isWebSessionRecordingEnabledForResource(resourceId)) {
                return false;
            }
            return WebSessionDbUtils.webSessionRecordingDuplicateURL(resourceId);
        } catch (Exception exception) {
            logger.log(Level.FINEST, "Exception while checking is Duplicate Tab Disabled", exception);
        }
        return false;
    }

    /**
     * Requires both the global WEB_SESSION_RECORDING setting and the per-resource status. Any
     * exception is logged and treated as disabled.
     */
    public static boolean isWebSessionRecordingEnabledForResource(Long resourceId) {
        try {
            if (!PMPUtils.isSettingEnabled("WEB_SESSION_RECORDING")) {
                return false;
            }
            return WebSessionDbUtils.webSessionRecordingResourceStatus(resourceId);
        } catch (Exception exception) {
            logger.log(Level.FINEST, "Exception while checking is Web Session Recording Enabled For Resource", exception);
        }
        return false;
    }

    /**
     * Builds the path as FILE_LOCATION + org id + separator + recordingId + ".mp4". With org "7"
     * and id "123" that is <server.dir>/webSessionRecordingTemp/7/123.mp4. A null id gives a name
     * ending in null.mp4, which storeRecordedSession replaces once a real id is assigned.
     */
    private static String constructTempFilePath(String recordingId) {
        return String.format("%s%s%s%s.%s", FILE_LOCATION, MSPUtil.getOrgIdFromThreadLocal(), File.separator, recordingId, "mp4");
    }

    /**
     * Handles one upload call in one of three modes chosen by the parameters. A finishing call
     * (isRecordingFinished) only finalizes. A continuation (recordingId set and not "0") appends
     * the stream to the existing temp file. A first call (recordingId null or "0") creates an
     * audit row, learns the new id and starts a fresh file. Only the first call returns the new
     * recordingId in the response details, which later calls must send back. Exceptions inside the
     * try are logged and turned into the error status.
     */
    public static JSONObject storeRecordedSession(JSONObject requestParams, InputStream uploadedInputStream, String sessionId) throws Exception {
        // The gateway lookup runs first so that accountId, resourceUrl, resourceName and origin
        // reflect the gateway session when one is found. addRecordingAudit and transferFile later
        // read those values.
        requestParams = getResourceDetailsFromGateway(requestParams);
        long clientType = requestParams.optLong("clientType");

        String recordingId = requestParams.optString("recordingId", null);
        String targetFilePath = constructTempFilePath(recordingId);
        String targetLocation = FILE_LOCATION;
        // Declared outside the try so that finally can close whichever branch opened it.
        FileOutputStream fileOutputStream = null;
        byte[] buffer = new byte[1024];
        int bytesRead;
        JSONObject details = new JSONObject();

        // These calls sit before the try, so an exception here is not caught below and reaches the
        // caller directly.
        String userName = AuthUtil.getUserCredential().getLoginName();
        String ipAddress = ClientUtil.getRemoteHost(AuthUtil.getUserCredential().getHostName());

        try {
            if(requestParams.optBoolean("isRecordingFinished")){
                // The id becomes part of a file path, so only letters, digits, underscore and
                // hyphen are accepted. This rejects separators and dots before any file is
                // touched.
                if (recordingId == null || !recordingId.matches("^[a-zA-Z0-9_-]+$")) {
                    throw new IllegalArgumentException("Invalid recordingId");
                }
                // updateLastAccessedTime returns the session id stored for the recording. Unless
                // clientType is 19, it must equal the caller's sessionId; a null sessionId throws
                // and ends in the error status.
                String sessionIdFromTable = WebSessionDbUtils.updateLastAccessedTime(recordingId);
                if (clientType != 19 && !sessionId.equals(sessionIdFromTable)) {
                    throw new IllegalArgumentException("Invalid sessionId");
                }
                // The finishing call writes no bytes; the uploaded stream is only closed in
                // finally.
                transferFile(requestParams, recordingId, targetFilePath);
            } else {
                if(recordingId != null && !"0".equals(recordingId)) {
                    // Same id and session checks as the finishing branch, before the existing temp
                    // file is touched.
                    if (!recordingId.matches("^[a-zA-Z0-9_-]+$")) {
                        throw new IllegalArgumentException("Invalid recordingId");
                    }
                    String sessionIdFromTable = WebSessionDbUtils.updateLastAccessedTime(recordingId);
                    if (clientType != 19 && !sessionId.equals(sessionIdFromTable)) {
                        throw new IllegalArgumentException("Invalid sessionId");
                    }
                    if (!PMPCodeViolationCheck.isFileAccessAllowed(FILE_LOCATION, targetFilePath, false)) {
                        PersistenceHandler.userAudit("System", userName, ipAddress, AuditConstants.accessForbidden, "Tried to access unauthorized files while storing session recording in file");
                        throw new Exception("Incorrect path or correct access permission for file/directory absent");
                    }
                    // Append mode, so each chunk extends the bytes written by earlier calls for
                    // this recording.
                    fileOutputStream = new FileOutputStream(targetFilePath, true);
                }else {
                    // The folders are created before the id exists. The targetLocation passed to
                    // addRecordingAudit is the temp root, not the per-recording file.
                    createRecordingTempFolder();
                    recordingId = String.valueOf(WebSessionDbUtils.addRecordingAudit(requestParams, targetLocation));
                    details.put("recordingId", recordingId);
                    // targetFilePath was built from the incoming id (null or "0") and must be
                    // rebuilt with the new id before the access check and the open.
                    targetFilePath = constructTempFilePath(recordingId);
                    if (!PMPCodeViolationCheck.isFileAccessAllowed(FILE_LOCATION, targetFilePath, false)) {
                        PersistenceHandler.userAudit("System", userName, ipAddress, AuditConstants.accessForbidden, "Tried to access unauthorized files while storing session recording in file");
                        throw new Exception("Incorrect path or correct access permission for file/directory absent");
                    }
                    // append=false truncates any leftover file with the same id.
                    fileOutputStream = new FileOutputStream(targetFilePath, false);

                }

                // Copies the stream in 1024-byte blocks. A null stream leaves a new file empty, or
                // an appended file unchanged.
                if (uploadedInputStream != null) {
                    while ((bytesRead = uploadedInputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, bytesRead);
                    }
                }
            }

            // details is non-empty only on the first call, where it carries the new recordingId.
            if (!details.isEmpty()) {
                return JSONOutputUtils.setSuccessStatus(I18NUserUtil.getMsg("java.api.sessions.record_website_session_success", new Object[0]), 20000, Response.Status.OK, details);
            }
            return JSONOutputUtils.setSuccessStatus(I18NUserUtil.getMsg("java.api.sessions.record_website_session_success", new Object[0]), 20000, Response.Status.OK);
        } catch (Exception exception) {
            logger.log(Level.FINEST, "Exception while storing recorded session", exception);
        } finally {
            // Runs even when validation failed. An IOException from this close is not caught and
            // escapes the method, even after a success status was prepared.
            if (uploadedInputStream != null) {
                uploadedInputStream.close();
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    logger.log(Level.FINEST, "Exception while closing file output stream", e);
                }
            }
        }
        return JSONOutputUtils.setErrorStatus(I18NUserUtil.getMsg("java.api.sessions.website_sessionRecording_failed", new Object[0]), 40000, Response.Status.INTERNAL_SERVER_ERROR);
    }

    /**
     * Finalizes one recording: converts the temp file into the primary location, records its
     * duration and deletes the temp copy. It then starts an external upload or tries a backup
     * copy, and writes every outcome flag through updateFileMoveStatus. An access refusal on the
     * temp or destination path is audited and ends the method without updating the row. ipAddress
     * and loggedInUserName default to "SYSTEM", which is what the sweep methods get, since they
     * pass an empty JSONObject.
     */
    private static void transferFile(JSONObject requestParams, String recordingId, String targetFilePath) throws Exception{
        String ipAddress = requestParams.optString("ipAddress", "SYSTEM");
        String loggedInUserName = requestParams.optString("loggedInUserName", "SYSTEM");
        boolean fileMoveStatus = false;
        boolean isBackedup = false;
        boolean isExternalStorageConfigured = false;
        boolean isUploadedToExternalStorage = false;
        if (!PMPCodeViolationCheck.isFileAccessAllowed(FILE_LOCATION, targetFilePath, false, false)) {
            PersistenceHandler.userAudit("System", loggedInUserName, ipAddress, AuditConstants.accessForbidden, "Tried to access unauthorized files while exporting recorded sessions to specified location.");
            return;
        }

        File sourceFile = new File(targetFilePath);
        // Size comes from the raw temp file before conversion, so it reflects the uploaded size
        // rather than the converted output.
        Long fileSize = RecordingAutoLogonUtil.getFileSizeInMB(sourceFile);
        String duration = "0:0";
        Long recordingIdLong = Long.parseLong(recordingId);

        // false selects the primary storage location; details for the secondary location are built
        // only in the backup branch.
        ConstructedWebSessionRecordingFileDetails fileDetailsPrimary = new ConstructedWebSessionRecordingFileDetails(recordingIdLong, false);
        long accountId = requestParams.optLong("accountId");
        Long resourceId = ResourceUtils.getResourceIdFromAccountId(accountId);
        PersistenceHandler.getResourceName(resourceId);
        // The completion audit uses the names from the recording's stored details. It is written
        // before the destination access check, so it is recorded even when the move is then
        // refused.
        PersistenceHandler.resourceAudit(fileDetailsPrimary.resourceName(), fileDetailsPrimary.accountName(), loggedInUserName, ipAddress, AMPAuditConstants.websiteRecordingCompleted,null, requestParams.optInt("clientType"), Long.valueOf(requestParams.optLong("loggedInSessionId")));

        File destinationFile = new File(fileDetailsPrimary.constructedFileName());
        // destinationHome is the prefix before separator+TYPE; for
        // /rec/WEBSITE_SESSION_RECORDING/7/123.mp4 it is /rec. The access check below confines the
        // file to that root.
        String destinationHome = fileDetailsPrimary.constructedFileName().substring(0, fileDetailsPrimary.constructedFileName().indexOf(File.separator.concat(TYPE)));
        // mkdirs returns false when the directory already exists, so isDirectory is tested as a
        // second chance.
        boolean isDestinationDirectoryAvailable = destinationFile.getParentFile().mkdirs() || destinationFile.getParentFile().isDirectory();
        if (!PMPCodeViolationCheck.isFileAccessAllowed(destinationHome, fileDetailsPrimary.constructedFileName(), false)) {
            PersistenceHandler.userAudit("System", loggedInUserName, ipAddress, AuditConstants.accessForbidden, "Tried to access unauthorized files while exporting recorded sessions to specified location.");
            return;
        }

        WebSessionDbUtils.updateTempDuration(fileDetailsPrimary.recordingId());
        // Conversion must finish before the temp file is deleted, because doConversion reads it
        // and falls back to copying it.
        doConversion(sourceFile.getPath(), destinationFile.getPath(), sourceFile, destinationFile);
        duration = getDuration(destinationFile.getPath());
        deleteFile(sourceFile.getPath(), loggedInUserName, ipAddress);
        fileMoveStatus = true;

        // With external storage configured, the upload runs on a new thread and this method does
        // not wait for it. isUploadedToExternalStorage is never set to true here, so the row
        // records only that external storage was configured.
        if (WebRecordingIntegrationUtils.isWebSessionStorageIntegrateConfigured()) {
            isExternalStorageConfigured = true;
            Thread thread = new Thread(new WebSessionUploadTask(fileDetailsPrimary.recordingId(), destinationFile));
            thread.start();
        } else {
            String backupLocation = PMPUtils.getBackupExternalRecSessionLocation();
            String backupFileName = null;
            // Both null and "NOTSET" mean no backup location. The backup path comes from the same
            // details class with the secondary flag set.
            if (backupLocation != null && !"NOTSET".equals(backupLocation)) {
                ConstructedWebSessionRecordingFileDetails fileDetailsSecondary = new ConstructedWebSessionRecordingFileDetails(recordingIdLong, true);
                backupFileName = fileDetailsSecondary.constructedFileName();
                File backupFile = new File(backupFileName);

                boolean isBackupDirectoryAvailable = backupFile.getParentFile().mkdirs() || backupFile.getParentFile().isDirectory();
                // A copy is made only when the backup directory exists and the converted file is
                // present. Both the source under the primary root and the target under the backup
                // root must pass the access checks.
                if (isBackupDirectoryAvailable && destinationFile.exists()) {
                    String backUpHome = backupFileName.substring(0, backupFileName.indexOf(File.separator.concat(TYPE)));
                    if (!PMPCodeViolationCheck.isFileAccessAllowed(destinationHome, fileDetailsPrimary.constructedFileName(), true, true) || !PMPCodeViolationCheck.isFileAccessAllowed(backUpHome, backupFileName, false)) {
                        String userName = "System";
                        String domain = "localhost";
                        if (AuthUtil.getUserCredential() != null) {
                            userName = AuthUtil.getUserCredential().getLoginName();
                            domain = ClientUtil.getRemoteHost(AuthUtil.getUserCredential().getHostName());
                        }
                        PersistenceHandler.userAudit("System", userName, domain, AuditConstants.accessForbidden, "Tried to access unauthorized files while exporting recorded sessions to specified backup location.");
                    } else {
                        Files.copy(destinationFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        isBackedup = true;
                    }
                } else if (!isBackupDirectoryAvailable) {
                    // Backup location unreachable now; queue a job to save to the secondary location later
                    synchronized (RecordingAutoLogonUtil.class) {
                        // The lock on RecordingAutoLogonUtil.class makes the check-and-create
                        // atomic across threads, so only one pending job exists. Later calls just
                        // add their org id to that job's orgIds list, skipping duplicates.
                        if (RecordingAutoLogonUtil.saveRecSessionSecondaryRunnable == null) {
                            PMPJSON jobDetails = new PMPJSON();
                            jobDetails.put("orgIds", Arrays.asList(new String[]{MSPUtil.getOrgIdFromThreadLocal()}));
                            RecordingAutoLogonUtil.saveRecSessionSecondaryRunnable = new SecondaryRecordedSessionSaveJob(jobDetails);
                            PasstrixAPIFactory.getThreadsApi().postNewJob(RecordingAutoLogonUtil.saveRecSessionSecondaryRunnable, 1L);
                        } else {
                            List<String> orgIdsList = RecordingAutoLogonUtil.saveRecSessionSecondaryRunnable.getProperties().getArrayList("orgIds", String.class);
                            if (!orgIdsList.contains(MSPUtil.getOrgIdFromThreadLocal())) {
                                RecordingAutoLogonUtil.saveRecSessionSecondaryRunnable.getProperties().getArrayList("orgIds", String.class).add(MSPUtil.getOrgIdFromThreadLocal());
                            }
                        }
                    }
                }
            }
        }
        // Every path that gets this far writes the row, including the external upload and the
        // failed backup. fileMoveStatus is always true here, because every earlier failure returns
        // before this point.
        WebSessionDbUtils.updateFileMoveStatus(destinationFile, fileDetailsPrimary.recordingId(), fileMoveStatus, isBackedup, fileSize, isExternalStorageConfigured, isUploadedToExternalStorage, duration,false);
    }

    /**
     * Asks ffprobe for the container duration, printed as a bare number on the first output line.
     * The ffprobe path comes from ffprobe.server.path, defaulting to "ffprobe" resolved on the
     * PATH. For example "125.7" becomes "02:05" through formatDuration. A non-zero exit, no
     * output, or any exception yields "N/A".
     */
    private static String getDuration(String filePath) {
        String[] command = {
                PasstrixliteUtil.getSystemProperty("ffprobe.server.path", "ffprobe"),
                "-v", "error",
                "-show_entries", "format=duration",
                "-of", "default=noprint_wrappers=1:nokey=1",
                filePath
        };

        Process process = null;
        try {
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            // Merging stderr into stdout means an error message can arrive as the first line.
            // Parsing it as a double then throws, and the catch returns "N/A".
            processBuilder.redirectErrorStream(true);
            process = processBuilder.start();

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String duration = reader.readLine();

            int exitCode = process.waitFor();
            if (exitCode == 0 && duration != null) {
                return formatDuration(Double.parseDouble(duration));
            } else {
                logger.log(Level.FINEST, "Error occurred while retrieving video duration.");
            }
        } catch (Exception exception) {
            logger.log(Level.FINEST, "Exception occurred in doConversion", exception);
        } finally {
            if (process != null) {
                process.destroy(); // closes the process's streams
            }
        }
        return "N/A";
    }

    /**
     * The cast binds before the division, so fractions are truncated: 125.7 s gives 125, which is
     * 2 minutes and 5 seconds, "02:05". Minutes are not wrapped into hours, so 3725 s gives
     * "62:05".
     */
    private static String formatDuration(double durationInSeconds) {
        int minutes = (int) durationInSeconds / 60;
        int seconds = (int) durationInSeconds % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Re-encodes the temp recording with ffmpeg to H.264 video at CRF 28 with the medium preset,
     * plus 128 kbit/s AAC audio. If ffmpeg exits non-zero or cannot run, the raw source is copied
     * to the destination instead, so a destination file normally exists either way. An IOException
     * from that fallback copy propagates to transferFile.
     */
    private static void doConversion(String inputFilename, String outputFilename, File sourceFile, File destinationFile) throws IOException {
        String[] command = {
                PasstrixliteUtil.getSystemProperty("ffmpeg.server.path", "ffmpeg"),
                "-i", inputFilename,
                "-vcodec", "libx264",
                "-crf", "28",
                "-preset", "medium",
                "-acodec", "aac",
                "-b:a", "128k",
                outputFilename
        };
        Process process = null;
        try {
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            processBuilder.redirectErrorStream(true);
            process = processBuilder.start();
            // Read the output from the command
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = null;
            // The output must be drained to end of stream; otherwise ffmpeg can block on a full
            // pipe and waitFor would never return.
            while ((line = reader.readLine()) != null) {
                logger.log(Level.FINEST, "Reading video");
            }
            // Wait for the command to complete
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                Files.copy(sourceFile.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            Files.copy(sourceFile.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            logger.log(Level.FINEST, "Exception occurred in doConversion", e);
        } finally {
            if (process != null) {
                process.destroy(); // closes the process's streams
            }
        }
    }

    /**
     * Deletes only files that pass the access check under the temp root. A refused path is
     * audited, and the resulting exception is logged rather than thrown. When deleteIfExists
     * reports false, meaning the file was absent, deleteOnExit is registered as a second attempt
     * at JVM shutdown.
     */
    public static void deleteFile(String fileName, String userName, String ipAddress){
        try {
            if (!PMPCodeViolationCheck.isFileAccessAllowed(FILE_LOCATION, fileName, false)) {
                PersistenceHandler.userAudit("System", userName, ipAddress, AuditConstants.accessForbidden, "Tried to access unauthorized files while deleting recorded session media".concat(fileName));
                throw new Exception("Tried to access unauthorized files while deleting recorded session media".concat(fileName));
            }
            File file = new File(fileName);
            Path path = Paths.get(fileName);
            boolean isDeleted = Files.deleteIfExists(path);
            if (!isDeleted) {
                file.deleteOnExit();
            }
        } catch (Exception e) {
            logger.log(Level.FINEST, "Exception occurred while deleting the source file {0} {1}", new Object[] { fileName, e });
        }
    }

    private static boolean isRecordingFileExists(String targetFilePath){
        File file = new File(targetFilePath);
        return file.exists();
    }



    /**
     * Creates the temp root and then the per-org folder, one level each with mkdir, and only when
     * the parent is writable. The mkdir results are ignored, so a folder that could not be created
     * shows up later, when the output stream is opened.
     */
    private static void createRecordingTempFolder() {
        File destDirTemp = new File(FILE_LOCATION);
        if(!destDirTemp.exists() && new File(PasstrixliteUtil.getSystemProperty("server.dir")).canWrite()) {
            destDirTemp.mkdir();
        }
        File destDir = new File(FILE_LOCATION.concat(File.separator).concat(MSPUtil.getOrgIdFromThreadLocal()));
        if(!destDir.exists() && destDirTemp.canWrite()){
            destDir.mkdir();
        }
    }


    /**
     * Records the requesting user through setApprovalStatus and audits the request; nothing is
     * deleted here. handleApproveRejectStatusOfDelete later acts on the request only for a
     * different user. Any exception is logged and gives false.
     */
    public static boolean raiseDeleteSessionPlayBackRequest(long recordingId, HttpServletRequest request) {
        try {
            ConstructedWebSessionRecordingFileDetails fileDetails = new ConstructedWebSessionRecordingFileDetails(recordingId, false);
            Long userId = PersistenceHandler.getUserId(request);
            String loginUserName = PasstrixliteUtil.getUserName(request);
            String ipAddress = ClientUtil.getRemoteHost(request);
            String rName = "N/A";
            if (!"N/A".equalsIgnoreCase(fileDetails.accountName())) {
                rName = ResourceUtils.getResourceNameByAccountId(fileDetails.accountId());
            }
            WebSessionDbUtils.setApprovalStatus(recordingId, userId);
            PersistenceHandler.resourceAudit(fileDetails.resourceName(), fileDetails.accountName(), loginUserName, ipAddress, AuditConstants.sessionPlayback, I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(), "java.Session_Playback.delete.Request", new String[]{loginUserName}));
            return true;
        } catch (Exception exception) {
            logger.log(Level.FINEST, exception.getMessage());
        }
        return false;
    }

    /**
     * Acts only when a delete request exists and the current user is not the one who raised it, so
     * a requester cannot approve their own request; otherwise it returns false with no changes.
     * Approval deletes the primary file and sets PLAYSTATUS to "Deleted" (with LENGTH "0") or to
     * "Not Deleted". Rejection clears PLAYSTATUS, and a recording with no constructed file name is
     * marked deleted outright. Only the Deleted outcomes return true.
     */
    public static boolean handleApproveRejectStatusOfDelete(long recordingId,boolean isApprove, HttpServletRequest request) {
        try{
            ConstructedWebSessionRecordingFileDetails fileDetails = new ConstructedWebSessionRecordingFileDetails(recordingId, false);
            if(fileDetails != null && fileDetails.deleteRequesterId() != null && !fileDetails.deleteRequesterId().equals(PersistenceHandler.getUserId(request))){
                boolean isDeleted = false;
                String recSessTableName = getWebsiteRecordedSessionTableName();
                Criteria criteria = new Criteria(new Column(recSessTableName, "RECORDING_ID"), recordingId, QueryConstants.EQUAL);
                DataObject dataObject = PersistenceHandler.getObjects(recSessTableName, criteria);
                if (dataObject.containsTable(recSessTableName)) {
                    Row dataObjectRow = dataObject.getFirstRow(recSessTableName);

                    if (fileDetails.constructedFileName() != null) {
                        if (isApprove) {
                            Path path = Paths.get(fileDetails.constructedFileName());
                            File externalFile = new File(fileDetails.constructedFileName()).getCanonicalFile();
                            // If the file is already gone, the row is saved unchanged and false is
                            // returned.
                            if (externalFile.exists()) {
                                // homeDir is the canonical path up to the character before TYPE,
                                // i.e. the root without its trailing separator. For
                                // /rec/WEBSITE_SESSION_RECORDING/7/1.mp4 it is /rec.
                                String homeDir = externalFile.getPath().substring(0, (externalFile.getPath().indexOf(TYPE) - 1));
                                if (!PMPCodeViolationCheck.isFileAccessAllowed(homeDir, fileDetails.constructedFileName(), false)) {
                                    String userName = "System";
                                    String ipAddress = "localhost";
                                    if (AuthUtil.getUserCredential() != null) {
                                        userName = AuthUtil.getUserCredential().getLoginName();
                                        ipAddress = ClientUtil.getRemoteHost(AuthUtil.getUserCredential().getHostName());
                                    }
                                    PersistenceHandler.userAudit("System", userName, ipAddress, AuditConstants.accessForbidden, "Tried to access unauthorized files while deleting recorded session media".concat(fileDetails.constructedFileName()));
                                    throw new Exception("Tried to access unauthorized files while deleting recorded session media".concat(fileDetails.constructedFileName()));
                                }

                                isDeleted = Files.deleteIfExists(path);
                                if (isDeleted) {
                                    String loginUserName = PasstrixliteUtil.getUserName(request);
                                    String ipAddress = ClientUtil.getRemoteHost(request);
                                    PersistenceHandler.resourceAudit(fileDetails.resourceName(), fileDetails.accountName(), loginUserName, ipAddress, AMPAuditConstants.websiteRecordingDeleted, null);
                                    dataObjectRow.set("PLAYSTATUS", "Deleted");
                                    dataObjectRow.set("LENGTH", "0");
                                } else {
                                    dataObjectRow.set("PLAYSTATUS", "Not Deleted");
                                }
                            }
                        } else {
                            dataObjectRow.set("PLAYSTATUS", "");
                        }
                    } else {
                        dataObjectRow.set("LENGTH", "0");
                        dataObjectRow.set("PLAYSTATUS", "Deleted");
                        isDeleted = true;
                    }
                    // The row is written back in every branch that reaches here, including the
                    // unchanged case where the file did not exist.
                    dataObject.updateRow(dataObjectRow);
                    PersistenceHandler.update(dataObject);
                }
                return isDeleted;
            }
        }catch (Exception exception){
            logger.log(Level.FINEST, exception.getMessage());
        }
        return false;
    }

    private static boolean isPathSecure(File file) throws IOException {
        String canonicalPath = file.getCanonicalPath();
        String intendedDir = new File(FILE_LOCATION).getCanonicalPath();
        return canonicalPath.startsWith(intendedDir);
    }

    /**
     * Non-MSP setups and org "1" use the shared table, and so does a null org id. Any other org
     * gets its own table; org "42", for example, uses AMP_OrgWebsiteRecordedSessionInfo_42. The
     * result therefore depends on the org returned for the calling thread.
     */
    public static String getWebsiteRecordedSessionTableName() {
        String tableName = "AMP_WebsiteRecordedSessionInfo";
        if(MSPUtil.isMSPEnabled) {
            String orgId = MSPUtil.getOrgIdFromThreadLocal();
            if ( orgId != null && !"1".equals(orgId)) {
                tableName = "AMP_OrgWebsiteRecordedSessionInfo_"+orgId;
            }
        }
        return tableName;
    }

    /**
     * Works only on the recorded-session table that getWebsiteRecordedSessionTableName picks for
     * the calling thread. Rows are kept: each selected row has LENGTH cleared and its primary file
     * removed. The task start and finish are both audited.
     */
    public static void purgeWebRecordedSessionAuditForAllOrgs() {
        logger.log(Level.FINEST, "Purge Website Recorded Sessions task Start");
        try {
            String noOfDays = AuditUtils.getAuditPurgeDateFormat("RecordedSessionsAudit", true);
            // A null, blank or "-1" retention skips the purge entirely, including the task audit.
            // A non-numeric value fails in parseInt and is only logged.
            if (noOfDays != null && !"".equals(noOfDays.trim()) && !"-1".equals(noOfDays)) {
                String auditPurgeKey = "Recorded_Sessions_Audit_Purge";
                int days = Integer.parseInt(noOfDays);
                // 86400000 is the number of milliseconds in a day, so 30 days puts the cutoff
                // 2,592,000,000 ms before now. Rows are then selected by comparing
                // LAST_MODIFIED_TIME with that timestamp.
                Long purgePeriod = System.currentTimeMillis() - (new Long("86400000") * days);

                String createdBy = AuditUtils.getAuditScheduleCreatedBy(auditPurgeKey);
                Long taskAuditId = AuditUtils.taskAudit_Start(auditPurgeKey, createdBy, AuditConstants.recordedSessionsAuditPurgeSchedule, I18NUserUtil.getMsg("java.AuditUtils.Recorded_Sessions_Audit_Purge_Schedule", new Object[0]));
                String recSessTableName = getWebsiteRecordedSessionTableName();
                SelectQuery queryImpl = new SelectQueryImpl(new Table(recSessTableName));
                queryImpl.addSelectColumn(new Column(recSessTableName, "*"));

                Criteria criteria = new Criteria(new Column(recSessTableName, "LAST_MODIFIED_TIME"), new Timestamp(purgePeriod), 7);

                queryImpl.setCriteria(criteria);
                DataObject dObj = PersistenceHandler.persistence.get(queryImpl);

                if (!dObj.isEmpty()) {
                    Iterator<?> dObjRows = dObj.getRows(recSessTableName);

                    while (dObjRows.hasNext()) {
                        Row row1 = (Row) dObjRows.next();
                        row1.set("LENGTH", null);
                        Long recordingId = row1.getLong("RECORDING_ID");
                        logger.log(Level.FINEST, "recordingId to be purged : {0}", recordingId);
                        String fileName = constructFileName(recordingId, false);
                        File checkFile = new File(fileName);
                        logger.log(Level.FINEST, "File to be purged : {0}", fileName);
                        Path path = Paths.get(fileName);

                        if (checkFile.exists()) {
                            // A file outside its storage root aborts the whole loop. No row is
                            // persisted and taskAudit_Finish is never called, because the
                            // exception jumps to the outer catch.
                            if (!PMPCodeViolationCheck.isFileAccessAllowed(fileName.substring(0, (fileName.indexOf(TYPE) - 1)), fileName, false)) {
                                String userName = "System";
                                String ipAddress = "localhost";
                                if (AuthUtil.getUserCredential() != null) {
                                    userName = AuthUtil.getUserCredential().getLoginName();
                                    ipAddress = ClientUtil.getRemoteHost(AuthUtil.getUserCredential().getHostName());
                                }
                                PersistenceHandler.userAudit("System", userName, ipAddress, AuditConstants.accessForbidden, "Tried to access unauthorized files while deleting recorded session media ".concat(fileName));
                                throw new Exception("Tried to access unauthorized files while deleting recorded session media ".concat(fileName));
                            }
                            File file = new File(fileName);
                            if (file.exists()) {
                                boolean isDeleted = Files.deleteIfExists(path);
                                if (!isDeleted) {
                                    logger.log(Level.FINEST, "File purge failed. Filename : {0}", fileName);
                                    file.deleteOnExit();
                                }
                            }
                        }

                        dObj.updateRow(row1);
                    }
                    // All row changes are saved in one update after the loop.
                    PersistenceHandler.update(dObj);

                }
                String noOfRows = I18NUtil.getMsg("java.LDAPUserSyncTask.Success");
                String msg = I18NUserUtil.getMsg("java.AuditUtils.Recorded_Sessions_Audit_Purge_Schedule", new Object[0]);
                String remarks = I18NUserUtil.getMsg("java.AuditUtils.Recorded_Sessions_Audit_Purge_Schedule", new Object[0]);
                AuditUtils.taskAudit_Finish(taskAuditId, noOfRows, msg, AuditConstants.recordedSessionsAuditPurgeSchedule, remarks);
                logger.log(Level.FINEST, "Purge Recorded Sessions task End");
            }

        } catch (Exception e) {
            logger.log(Level.FINEST, e.getMessage());
        }
    }

    /**
     * Shorthand for a recording's final file path; passing true for isSecondaryLocation gives the
     * path at the backup location instead.
     */
    public static String constructFileName(Long recordingIDtoRetrieve, boolean isSecondaryLocation) {
        return new ConstructedWebSessionRecordingFileDetails(recordingIDtoRetrieve, isSecondaryLocation).constructedFileName();
    }


    /**
     * Sweeps recordings that were never finalized: rows with ISMOVED false, whose
     * LAST_MODIFIED_TIME is compared against a time 120000 ms (two minutes) before now. Each one
     * goes through transferFile with empty parameters, so the audits show "SYSTEM" and accountId
     * defaults to 0. An exception from one recording stops the remaining ones.
     */
    public static void moveUnmovedFiles() {
        try {
            String websiteRecInfoTable = getWebsiteRecordedSessionTableName();

            Criteria crit = new Criteria(Column.getColumn(websiteRecInfoTable, "ISMOVED"), false, QueryConstants.EQUAL);
            long currentTimeMillis = System.currentTimeMillis();
            long pastTimeMillis = currentTimeMillis - 120000L;
            Date dateToCompare = new Date(pastTimeMillis);
            crit = crit.and((new Criteria(Column.getColumn(websiteRecInfoTable, "LAST_MODIFIED_TIME"), dateToCompare, 7)));


            DataObject dataObj = PersistenceHandler.getObjects(websiteRecInfoTable, crit);

            if (dataObj.containsTable(websiteRecInfoTable)) {
                Iterator<?> objRows = dataObj.getRows(websiteRecInfoTable);

                while (objRows.hasNext()) {
                    Row rowToUpload = (Row) objRows.next();
                    String recordingId = String.valueOf(rowToUpload.getLong("RECORDING_ID"));
                    String targetFilePath = constructTempFilePath(recordingId);
                    transferFile(new JSONObject(), recordingId, targetFilePath);
                }
            }
        } catch (Exception e) {
            logger.log(Level.FINEST, e.getMessage());
        }
    }

    /**
     * Origins 2 and 3 share one label, and 4 and 5 share another. 5 is the value
     * getResourceDetailsFromGateway stores, so uploads resolved through the gateway read as "HTTPS
     * Gateway Session". Any unlisted value, including 0 and 1, gives "Unknown".
     */
    public static String convertOrigin(int origin) {
        switch (origin) {
            case 2:
                return "Website Session";
            case 3:
                return "Website Session";
            case 4:
                return "HTTPS Gateway Session";
            case 5:
                return "HTTPS Gateway Session";
            case 6:
                return "PAM360 Remote Connect";
            default:
                return "Unknown";
        }
    }

    /**
     * Mutates and returns the same JSONObject. When the hostName, recordingUrl and JSESSIONIDSSO
     * values resolve to a gateway session, accountId comes from the session's ACCOUNTID, the
     * resource URL and name come from the resolved details, and origin is forced to 5. Otherwise
     * the parameters pass through untouched.
     */
    private static JSONObject getResourceDetailsFromGateway(JSONObject requestParams){
        String jsessionID_SSO = requestParams.optString("JSESSIONIDSSO");
        JSONObject connection = HttpsGatewayAPIUtils.getGatewaySessionDetails(requestParams.optString("hostName"), requestParams.optString("recordingUrl"), jsessionID_SSO);
        ResourceDetails resourceDetails = PMPAPIServerUtil.getResourceDetailsFromGatewaySession(connection);
        if(resourceDetails != null) {
            requestParams.put("accountId", connection.optLong("ACCOUNTID"));
            requestParams.put("resourceUrl",  resourceDetails.getResourceURL());
            requestParams.put("resourceName", resourceDetails.getResourceName());
            requestParams.put("origin", 5);
        }
        return requestParams;
    }

    /**
     * isGateway picks which setting is consulted. A null argument fails on unboxing; the exception
     * is caught and the method returns false.
     */
    public static Boolean isSessionRecordingEnableGlobally(Boolean isGateway) {
        try {
            return (!isGateway && PMPUtils.isSettingEnabled("WEB_SESSION_RECORDING")) || (isGateway && PMPUtils.isSettingEnabled("HTTPS_GATEWAY_RECORDING"));
        } catch (Exception exception) {
            logger.log(Level.FINEST, "Exception while check the session recording enable globally or not" + exception);
        }
        return false;
    }
    /**
     * Finalizes every unmoved recording for one session id through transferFile. Unlike
     * moveUnmovedFiles, it applies no age filter.
     */
    public static void moveAllUnclosedSessions(String sessionid){
        try {
            String websiteRecInfoTable = getWebsiteRecordedSessionTableName();

            Criteria crit = new Criteria(Column.getColumn(websiteRecInfoTable, "SESSIONID"), sessionid, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn(websiteRecInfoTable, "ISMOVED"), false, QueryConstants.EQUAL));

            DataObject dataObj = PersistenceHandler.getObjects(websiteRecInfoTable, crit);

            if (dataObj.containsTable(websiteRecInfoTable)) {
                Iterator<?> objRows = dataObj.getRows(websiteRecInfoTable);

                while (objRows.hasNext()) {
                    Row rowToUpload = (Row) objRows.next();
                    String recordingId = String.valueOf(rowToUpload.getLong("RECORDING_ID"));
                    String targetFilePath = constructTempFilePath(recordingId);
                    transferFile(new JSONObject(), recordingId, targetFilePath);
                }
            }
        } catch (Exception e) {
            logger.log(Level.FINEST, e.getMessage());
        }
    }

    /**
     * Copies finished recordings (IS_ALIVE false, also filtered on RESOURCE_URL) between storage
     * roots. The target is the constructed name for isSecondary, and the source is that path with
     * newLocation replaced by oldLocation. For example /bak/WEBSITE_SESSION_RECORDING/7/1.mp4,
     * with new /bak and old /data, becomes /data/WEBSITE_SESSION_RECORDING/7/1.mp4. When
     * isLocationChange is false, only rows not yet backed up are chosen, and each accepted row
     * gets BACKUP_STATUS true.
     */
    public static void copyWebSessionsFromPrimToSec(String newLocation, String oldLocation, boolean isSecondary, boolean isLocationChange){
        try {
            String websiteRecInfoTable = getWebsiteRecordedSessionTableName();

            Criteria crit = new Criteria(Column.getColumn(websiteRecInfoTable, "RESOURCE_URL"), null, 1);
            crit = crit.and(new Criteria(Column.getColumn(websiteRecInfoTable, "IS_ALIVE"), false, QueryConstants.EQUAL));
            if(!isLocationChange){
                crit = crit.and(new Criteria(Column.getColumn(websiteRecInfoTable, "BACKUP_STATUS"), false, QueryConstants.EQUAL));
            }

            File tempFile = null;
            File newTempFile =  null;
            DataObject dataObj = PersistenceHandler.getObjects(websiteRecInfoTable, crit);

            if (dataObj.containsTable(websiteRecInfoTable)) {
                Iterator<?> objRows = dataObj.getRows(websiteRecInfoTable);
                while (objRows.hasNext()) {
                    Row rowToUpload = (Row) objRows.next();
                    Long recordingId = rowToUpload.getLong("RECORDING_ID");

                    String newFileName = constructFileName(recordingId, isSecondary);
                    newTempFile = new File(newFileName);
                    // String.replace swaps every occurrence of newLocation in the path, not just
                    // the leading one.
                    String oldFileName =  newTempFile.getAbsolutePath().replace(newLocation, oldLocation);
                    tempFile = new File(oldFileName);

                    // Rows whose old file is absent are skipped without any flag change.
                    if(tempFile != null && tempFile.exists()) {

                        if(PMPCodeViolationCheck.isFileAccessAllowed(oldLocation, tempFile.getAbsolutePath(), true, true) && PMPCodeViolationCheck.isFileAccessAllowed(newLocation, newTempFile.getAbsolutePath(), false)){

                            boolean isDestDirExists = newTempFile.getParentFile().mkdirs() || newTempFile.getParentFile().isDirectory();
                            if(new File(oldFileName).exists() && isDestDirExists){
                                Files.copy(tempFile.toPath(),newTempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            }

                            if(!isLocationChange){
                                rowToUpload.set("BACKUP_STATUS", true);
                                dataObj.updateRow(rowToUpload);
                            }
                        } else {
                            String userName = "System";
                            String ipAddress = "localhost";
                            if (AuthUtil.getUserCredential() != null) {
                                userName = AuthUtil.getUserCredential().getLoginName();
                                ipAddress = ClientUtil.getRemoteHost(AuthUtil.getUserCredential().getHostName());
                            }
                            PersistenceHandler.userAudit("System", userName, ipAddress, AuditConstants.accessForbidden, "User do not have access to read ".concat(oldLocation)
                                    .concat(" to copy it to ").concat(newLocation));
                            // An access refusal stops the whole loop. When isLocationChange is
                            // false, rows already flagged before it are still saved below.
                            break;
                        }
                    }
                }
            }

            if(!isLocationChange){
                PersistenceHandler.persistence.update(dataObj);
            }
        } catch (Exception exception) {
            logger.log(Level.SEVERE, exception.getMessage(), exception);
        }
    }
}
