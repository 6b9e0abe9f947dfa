/*
 * Looks up one web session recording row by its ID, copies its columns into fields, and builds the
 * full path of the recording's mp4 file. That path comes from the folder list PMPUtils returns for
 * the recording type, the domain of the resource URL, the start time and the primary or secondary
 * location. All work happens in the constructor, so callers read the results right after
 * construction, through the accessor methods or, within the package, the fields directly. The file
 * name also carries the organisation ID taken from the current thread, so construction must run on
 * a thread where that is set.
 */
package com.calvodex.amp.websessionrecording;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.fw.string.StringUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.amp.websessionrecording.utils.WebSessionUtils;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConstructedWebSessionRecordingFileDetails {
    private static Logger logger = Logger.getLogger(ConstructedWebSessionRecordingFileDetails.class.getName());
    private static final String FILETYPE = "mp4";
    private static final String TYPE = "WEBSITE_SESSION_RECORDING";
    /**
     * Stays empty when the ID is negative or any step of the constructor throws, since the
     * assignment to it is the constructor's last step.
     */
    String constructedFileName = "";
    Long recordingId = 0L;
    String accountName = "";
    /**
     * These defaults hold when no row matches; resourceURL then stays N/A and is still passed to
     * the domain lookup.
     */
    String resourceURL = "N/A";
    String resourceName = "";
    String operatedBy = "";
    Timestamp sessionTime = null;
    String ipAddress = "";
    String origin = "";
    Long accountId = null;
    Long deleteRequesterId = null;

    public ConstructedWebSessionRecordingFileDetails(Long recordingIDtoRetrieve, boolean isSecondaryLocation) {
        Long time = 0L;
        try {
            // A negative ID skips all work and leaves every field at its default, while null is
            // let through and queried as is.
            if (recordingIDtoRetrieve == null || recordingIDtoRetrieve >= 0){
                String websiteRecordingTable = WebSessionUtils.getWebsiteRecordedSessionTableName();
                SelectQuery query = new SelectQueryImpl(new Table(websiteRecordingTable));
                query.addSelectColumn(Column.getColumn(websiteRecordingTable, "*"));
                Criteria criteria = new Criteria(Column.getColumn(websiteRecordingTable, "RECORDING_ID"), recordingIDtoRetrieve, QueryConstants.EQUAL);
                query.setCriteria(criteria);

                DataObject dataObject = PersistenceHandler.persistence.get(query);
                Row dataObjectRow = dataObject.getRow(websiteRecordingTable);
                if (dataObjectRow != null) {
                    // time stays 0 when no row is found, so the folder path and the HHmm part are
                    // then based on the epoch instant.
                    time = ((Timestamp) dataObjectRow.get("START_TIME")).getTime();
                    recordingId = dataObjectRow.getLong("RECORDING_ID");
                    resourceURL = dataObjectRow.getString("RESOURCE_URL");
                    // Account names that StringUtil.isValid rejects are stored as NOT_APPLICABLE
                    // instead.
                    accountName = StringUtil.isValid(dataObjectRow.getString("ACCOUNTNAME"))?(dataObjectRow.getString("ACCOUNTNAME")):WebSessionRecordingConstants.NOT_APPLICABLE;
                    resourceName = dataObjectRow.getString("RESOURCE_NAME");
                    operatedBy = dataObjectRow.getString("USERNAME");
                    sessionTime = dataObjectRow.getTimestamp("START_TIME");
                    ipAddress = dataObjectRow.getString("IPADDRESS");
                    origin = dataObjectRow.getString("ORIGIN");
                    accountId = dataObjectRow.getLong("ACCOUNTID");
                    deleteRequesterId = dataObjectRow.getLong("DELETEPLAYREQUESTUSERID");
                }

                String[] foldersInPath;

                foldersInPath = PMPUtils.getFoldersAsStringArray(TYPE, WebSessionUtils.getDomain(resourceURL), time, isSecondaryLocation);

                // HHmm formats in the JVM's default time zone, so a start at 14:30 local time
                // gives 1430.
                SimpleDateFormat dateFormat = new SimpleDateFormat("HHmm");
                String userSessionTime = dateFormat.format(time);

                StringBuilder constructedFolderPathBuilder = new StringBuilder();
                // Every folder, the last one included, is followed by a separator, so the file
                // name can be appended directly.
                for (String tempFolder : foldersInPath) {
                    constructedFolderPathBuilder.append(tempFolder).append(File.separator);
                }
                String constructedFolderPath = constructedFolderPathBuilder.toString();

                // For folders a and b, time 1430, recording 42 and organisation 7 with a slash
                // separator, this yields a/b/UT-1430_AID-42_OID_7.mp4.
                constructedFileName = constructedFolderPath.concat("UT-").concat(userSessionTime).concat("_AID-").concat(recordingId.toString())
                        .concat("_OID_").concat(MSPUtil.getOrgIdLongFromThreadLocal().toString()).concat(".").concat(FILETYPE.toLowerCase());
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in constructFileNameWithDetails : {0} ", e.getMessage());
        }
    }

    public String constructedFileName() {
        return constructedFileName;
    }

    public Long recordingId(){
        return recordingId;
    }
    public String accountName() {
        return accountName;
    }
    public String resourceURL() {
        return resourceURL;
    }

    public String resourceName() {
        return resourceName;
    }

    public String operatedBy() {
        return operatedBy;
    }

    public Timestamp sessionTime() {
        return sessionTime;
    }

    public String ipAddress() {
        return ipAddress;
    }

    public String origin(){
        return origin;
    }

    public Long accountId() {
        return accountId;
    }

    public Long deleteRequesterId() { return deleteRequesterId; }
}
