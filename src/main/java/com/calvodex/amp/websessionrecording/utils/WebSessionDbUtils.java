/*
 * Persists the lifecycle of a website session recording. addRecordingAudit audits the start and
 * inserts the row; updateLastAccessedTime and updateTempDuration keep it current while chunks
 * arrive; updateFileMoveStatus and updateUploadStatus record how the file ended up. Every update
 * goes through getRecordingRow, which looks the row up by RECORDING_ID in the table
 * WebSessionUtils names, and through updateRow, which writes the changed row back in a fresh data
 * object. The two query builders feed the audit and delete-approval views, and the resource-config
 * reads answer per-resource switches, treating a missing config row as off.
 */
package com.calvodex.amp.websessionrecording.utils;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.client.util.RecordingAutoLogonUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.amp.AMPUtils;
import com.calvodex.amp.audit.AMPAuditConstants;
import com.calvodex.amp.websessionrecording.WebSessionRecordingConstants;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Reads and writes the recorded website sessions (AMP_WebsiteRecordedSessionInfo, or the
 * organisation's table named by WebSessionUtils.getWebsiteRecordedSessionTableName()) and the
 * per-resource recording settings (AMP_WebsiteRecordingResourceConfig).
 */
public class WebSessionDbUtils {
    private static Logger logger = Logger.getLogger(WebSessionDbUtils.class.getName());
    /**
     * Holds FILE_KEY and UPLOADED_TIME per RECORDING_ID for recordings sent to external storage;
     * getAuditViewQuery joins it in.
     */
    private static final String EXTERNAL_STORAGE_TABLE = "AMP_WebsiteRecordedSessionExternalStorageInfo";
    private static final String RESOURCE_CONFIG_TABLE = "AMP_WebsiteRecordingResourceConfig";
    private static final String FILE_SIZE = "FILE_SIZE";

    /**
     * Every recorded session, newest first, with its external-storage file key when it was uploaded.
     */
    public static SelectQuery getAuditViewQuery() {
        // The table name is looked up on every call rather than kept in a field, so each query
        // uses the name WebSessionUtils gives at call time.
        String recSessTableName = WebSessionUtils.getWebsiteRecordedSessionTableName();
        SelectQuery query = new SelectQueryImpl(new Table(recSessTableName));
        query.addSelectColumn(Column.getColumn(recSessTableName, "*"));
        query.addSelectColumn(Column.getColumn(EXTERNAL_STORAGE_TABLE, "FILE_KEY"));
        query.addSelectColumn(Column.getColumn(EXTERNAL_STORAGE_TABLE, "UPLOADED_TIME"));
        // Joined on RECORDING_ID, so the two external-storage columns come from the row of the
        // same recording.
        query.addJoin(new Join(recSessTableName, EXTERNAL_STORAGE_TABLE, new String[]{"RECORDING_ID"}, new String[]{"RECORDING_ID"}, 1));
        query.addSortColumn(new SortColumn(Column.getColumn(recSessTableName, "START_TIME"), false));
        return query;
    }

    /**
     * Sessions waiting for delete approval that another user asked to delete: the requester cannot
     * approve his own request.
     */
    public static SelectQuery getDeleteViewQuery(Long userId) {
        String recSessTableName = WebSessionUtils.getWebsiteRecordedSessionTableName();
        SelectQuery query = new SelectQueryImpl(new Table(recSessTableName));
        query.addSelectColumn(Column.getColumn(recSessTableName, "*"));
        Criteria criteria = new Criteria(Column.getColumn(recSessTableName, "PLAYSTATUS"), WebSessionRecordingConstants.PENDING, 0);
        // Both conditions must hold: PLAYSTATUS equal to PENDING, and DELETEPLAYREQUESTUSERID
        // compared with the viewing user's id, which is how the requester's own requests are kept
        // out.
        criteria = criteria.and(new Criteria(Column.getColumn(recSessTableName, "DELETEPLAYREQUESTUSERID"), userId, 1));
        query.setCriteria(criteria);
        query.addSortColumn(new SortColumn(Column.getColumn(recSessTableName, "START_TIME"), false));
        return query;
    }

    /**
     * Audits the start of a recording, adds its row (linked to that audit entry) and returns its
     * RECORDING_ID. The chunks go to targetLocation/<org id>/<RECORDING_ID>.mp4, so that folder must
     * exist first.
     */
    public static long addRecordingAudit(JSONObject requestParams, String targetLocation) throws Exception {
        // Checked before anything is audited or stored, so a missing folder leaves neither an
        // audit entry nor a row; the folder is the thread-local org id under targetLocation.
        File orgFolder = new File(targetLocation, MSPUtil.getOrgIdFromThreadLocal());
        if (!orgFolder.isDirectory()) {
            throw new IOException("Recording folder is not available: " + orgFolder.getPath());
        }
        Credential credential = AuthUtil.getUserCredential();
        // Values sent in the request win, and the logged-in credential only fills the gaps; with
        // no credential, a missing name or address stays null.
        String userName = requestParams.optString("loggedInUserName", null);
        if (userName == null && credential != null) {
            userName = credential.getLoginName();
        }
        String ipAddress = requestParams.optString("ipAddress", null);
        if (ipAddress == null && credential != null) {
            ipAddress = ClientUtil.getRemoteHost(credential.getHostName());
        }
        // optLong answers 0 when the key is absent, so 0 or a negative id means no account: the
        // names are then not looked up, and ACCOUNTID is stored as null.
        long accountId = requestParams.optLong(WebSessionRecordingConstants.ACCOUNT_ID);
        String accountName = requestParams.optString(WebSessionRecordingConstants.ACCOUNT_NAME, null);
        String resourceName = requestParams.optString("resourceName", null);
        if (accountId > 0) {
            if (accountName == null) {
                accountName = PMPUtils.getAccountName(accountId);
            }
            if (resourceName == null) {
                resourceName = AMPUtils.getResourceNameFromAccountId(accountId);
            }
        }
        // Three keys are tried in order: resourceUrl, then the RESOURCE_URL constant's key, then
        // recordingUrl. The first one present wins, and null remains when none is sent.
        String resourceUrl = requestParams.optString("resourceUrl", requestParams.optString(WebSessionRecordingConstants.RESOURCE_URL, requestParams.optString("recordingUrl", null)));
        // The session that records; later chunks must come from the same one.
        String sessionId = requestParams.optString("sessionId", requestParams.optString("JSESSIONIDSSO", null));
        Timestamp now = new Timestamp(System.currentTimeMillis());

        // Audited first so that the new row can carry the audit id; if the call returns nothing or
        // no audit table, AUDITID stays null and the row is still added.
        DataObject auditDO = PersistenceHandler.resourceAudit(resourceName, accountName, userName, ipAddress, AMPAuditConstants.websiteRecordingInitiated, null);
        Long auditId = (auditDO != null && auditDO.containsTable(MSPUtil.getAuditTableName())) ? (Long) auditDO.getFirstValue(MSPUtil.getAuditTableName(), "AUDITID") : null;

        String recSessTableName = WebSessionUtils.getWebsiteRecordedSessionTableName();
        DataObject dataObject = PersistenceHandler.getNewDO();
        Row row = new Row(recSessTableName);
        // START_TIME and LAST_MODIFIED_TIME share one timestamp, so updateTempDuration yields
        // 00:00 until a later write moves LAST_MODIFIED_TIME on.
        row.set("START_TIME", now);
        row.set("LAST_MODIFIED_TIME", now);
        row.set("RESOURCE_URL", resourceUrl);
        row.set("RESOURCE_NAME", resourceName);
        row.set("ACCOUNTNAME", accountName);
        row.set("ACCOUNTID", accountId > 0 ? Long.valueOf(accountId) : null);
        row.set("USERNAME", userName);
        row.set("IPADDRESS", ipAddress);
        row.set("ORIGIN", WebSessionUtils.convertOrigin(requestParams.optInt(WebSessionRecordingConstants.ORIGIN)));
        row.set("SESSIONID", sessionId);
        // A new recording is alive and not yet moved, backed up or uploaded; updateFileMoveStatus
        // overwrites these flags when the recording is finished.
        row.set("IS_ALIVE", true);
        row.set("ISMOVED", false);
        row.set("BACKUP_STATUS", false);
        row.set("EXTERNAL_STORAGE_STATUS", false);
        row.set("IS_UPLOADED_EXTERNAL_STORAGE", false);
        row.set("PLAYSTATUS", "");
        row.set("AUDITID", auditId);
        dataObject.addRow(row);
        // add returns the persisted data object, and the generated RECORDING_ID is read back from
        // it.
        dataObject = PersistenceHandler.persistence.add(dataObject);
        return (Long) dataObject.getFirstValue(recSessTableName, "RECORDING_ID");
    }

    /**
     * Marks the recording as written to now and returns the SESSIONID it was started from; null when
     * there is no such recording.
     */
    public static String updateLastAccessedTime(String recordingId) throws Exception {
        // Long.parseLong throws NumberFormatException for a non-numeric id, and that exception
        // reaches the caller.
        Row row = getRecordingRow(Long.parseLong(recordingId));
        if (row == null) {
            return null;
        }
        row.set("LAST_MODIFIED_TIME", new Timestamp(System.currentTimeMillis()));
        updateRow(row);
        // The caller gets the SESSIONID of the session that started the recording, to compare with
        // the session sending the chunk.
        return row.getString("SESSIONID");
    }

    /**
     * Until the converted file's real length is known, LENGTH shows the time between the first and
     * the last chunk ("mm:ss").
     */
    public static void updateTempDuration(Long recordingId) throws Exception {
        Row row = getRecordingRow(recordingId);
        if (row == null) {
            return;
        }
        Timestamp startTime = row.getTimestamp("START_TIME");
        Timestamp lastModifiedTime = row.getTimestamp("LAST_MODIFIED_TIME");
        // A row missing either timestamp keeps its LENGTH unchanged.
        if (startTime == null || lastModifiedTime == null) {
            return;
        }
        // Whole seconds between the start and the last write, never below 0. For example, a start
        // at 10:00:00 and a last write at 10:01:05 give 65 s, stored as "01:05". Minutes are not
        // folded into hours, so 6000 s gives "100:00".
        long seconds = Math.max(0L, (lastModifiedTime.getTime() - startTime.getTime()) / 1000L);
        row.set("LENGTH", String.format("%02d:%02d", seconds / 60, seconds % 60));
        updateRow(row);
    }

    /**
     * Stores the outcome of finishing a recording. The size is the converted file's when it exists,
     * else fileSize (the recorded file's). An upload reported by the upload task in the meantime is
     * not undone.
     */
    public static void updateFileMoveStatus(File destinationFile, Long recordingId, boolean fileMoveStatus, boolean isBackedup, Long fileSize,
            boolean isExternalStorageConfigured, boolean isUploadedToExternalStorage, String duration, boolean isAlive) throws Exception {
        Row row = getRecordingRow(recordingId);
        if (row == null) {
            logger.log(Level.FINEST, "No recording {0} to update", recordingId);
            return;
        }
        Long size = fileSize;
        // getFileSizeInMB is used only when the destination file exists; otherwise the caller's
        // fileSize is stored as given, null included.
        if (destinationFile != null && destinationFile.exists()) {
            size = RecordingAutoLogonUtil.getFileSizeInMB(destinationFile);
        }
        row.set("ISMOVED", fileMoveStatus);
        row.set("BACKUP_STATUS", isBackedup);
        row.set(FILE_SIZE, size);
        row.set("EXTERNAL_STORAGE_STATUS", isExternalStorageConfigured);
        // A false argument leaves the column untouched rather than writing false.
        if (isUploadedToExternalStorage) {
            row.set("IS_UPLOADED_EXTERNAL_STORAGE", true);
        }
        // LENGTH replaces the temporary mm:ss value that updateTempDuration wrote while chunks
        // arrived.
        row.set("LENGTH", duration);
        row.set("IS_ALIVE", isAlive);
        row.set("LAST_MODIFIED_TIME", new Timestamp(System.currentTimeMillis()));
        updateRow(row);
    }

    /**
     * Writes the flag as given, false included, unlike updateFileMoveStatus; an unknown id is
     * ignored without error.
     */
    public static void updateUploadStatus(Long recordingId, boolean isUploaded) throws Exception {
        Row row = getRecordingRow(recordingId);
        if (row == null) {
            return;
        }
        row.set("IS_UPLOADED_EXTERNAL_STORAGE", isUploaded);
        updateRow(row);
    }

    /**
     * True when recording is switched on for the resource's website sessions.
     */
    public static boolean webSessionRecordingResourceStatus(Long resourceId) throws Exception {
        Row row = getResourceConfigRow(resourceId);
        // A missing config row or a null RECORDING_ENABLED counts as off.
        return row != null && Boolean.TRUE.equals(row.getBoolean("RECORDING_ENABLED"));
    }

    /**
     * True when a recorded resource may not be opened in a second tab.
     */
    public static Boolean webSessionRecordingDuplicateURL(Long resourceId) throws Exception {
        Row row = getResourceConfigRow(resourceId);
        // Declared as Boolean but never null: when there is no config row the answer is false.
        return row != null && Boolean.TRUE.equals(row.getBoolean("DISABLE_DUPLICATE_TAB"));
    }

    /**
     * Records userId's request to delete the recording; it waits for another user's approval.
     */
    public static void setApprovalStatus(long recordingId, Long userId) throws Exception {
        Row row = getRecordingRow(recordingId);
        // Unlike the other updaters, this method treats a missing recording as an error, so the
        // caller learns that the request was not stored.
        if (row == null) {
            throw new Exception("No recorded session with id " + recordingId);
        }
        // Setting PENDING together with the requester's id is what puts the row into
        // getDeleteViewQuery's results for the other users.
        row.set("PLAYSTATUS", WebSessionRecordingConstants.PENDING);
        row.set("DELETEPLAYREQUESTUSERID", userId);
        updateRow(row);
    }

    /**
     * Answers the first matching row, or null when the lookup returns no data object or none of
     * that table; every update method relies on this null to skip unknown ids.
     */
    private static Row getRecordingRow(Long recordingId) throws Exception {
        String recSessTableName = WebSessionUtils.getWebsiteRecordedSessionTableName();
        Criteria criteria = new Criteria(Column.getColumn(recSessTableName, "RECORDING_ID"), recordingId, 0);
        DataObject dataObject = PersistenceHandler.getObjects(recSessTableName, criteria);
        if (dataObject == null || !dataObject.containsTable(recSessTableName)) {
            return null;
        }
        return dataObject.getFirstRow(recSessTableName);
    }

    /**
     * The row is placed as an update in a fresh data object, so only this row is written. Every
     * caller passes a row read by getRecordingRow, which carries the key that identifies it.
     */
    private static void updateRow(Row row) throws Exception {
        DataObject dataObject = PersistenceHandler.getNewDO();
        dataObject.updateRow(row);
        PersistenceHandler.persistence.update(dataObject);
    }

    /**
     * Looks up the settings by RESOURCE_ID and answers the first row, or null when there is none.
     */
    private static Row getResourceConfigRow(Long resourceId) throws Exception {
        DataObject dataObject = PersistenceHandler.getObjects(RESOURCE_CONFIG_TABLE,
                new Criteria(Column.getColumn(RESOURCE_CONFIG_TABLE, "RESOURCE_ID"), resourceId, 0));
        if (dataObject == null || !dataObject.containsTable(RESOURCE_CONFIG_TABLE)) {
            return null;
        }
        return dataObject.getFirstRow(RESOURCE_CONFIG_TABLE);
    }
}
