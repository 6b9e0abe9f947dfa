/*
 * Uploads a recorded session file to an external storage service in two HTTP steps and then
 * records the outcome in the database. getZMUploadURL first opens an upload session and returns
 * the upload URL, then uploadFileToZM PUTs the file there and returns a file key or the sentinel
 * "FAILURE". On success, uploadToZM marks the recording row as backed up or uploaded, depending on
 * whether it is an auto-logon recording, and updateUploadDetails inserts the encrypted file key.
 * uploadFailedUploadOrUnUploadedFiles retries pending recordings through StorageUtils, and the
 * shared spaceId property adds a namespace to both requests.
 */
package com.calvodex.amp.websessionrecording.externalstorage.zmstorage;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ProxyServerUtil;
import com.adventnet.passtrix.ed.PMPAPI;
import com.adventnet.passtrix.fw.string.StringUtil;
import com.adventnet.passtrix.security.PMPCodeViolationCheck;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.amp.websessionrecording.externalstorage.StorageUtils;
import com.calvodex.amp.websessionrecording.externalstorage.WebRecordingIntegrationUtils;
import com.calvodex.amp.websessionrecording.utils.WebSessionDbUtils;
import com.calvodex.amp.websessionrecording.utils.WebSessionUtils;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadUtils {

	/**
	 * The key and domain are read once, when the class loads, so changing these system properties
	 * later has no effect on the session URL until the class is loaded again.
	 */
	private static final String APPLICATION_KEY = StringUtil.isValid(PasstrixliteUtil.getSystemProperty("zmStorage.applicationKey")) ? PasstrixliteUtil.getSystemProperty("zmStorage.applicationKey") : "";
	private static final String UPLOAD_DOMAIN = StringUtil.isValid(PasstrixliteUtil.getSystemProperty("zmStorage.uploadDomain")) ? PasstrixliteUtil.getSystemProperty("zmStorage.uploadDomain") : "";
        
	private static final String INITIATE_UPLOAD_SESSION = "https://".concat(UPLOAD_DOMAIN).concat("/").concat(APPLICATION_KEY).concat("/files/uploadSession");
	
	private static Logger logger = Logger.getLogger(UploadUtils.class.getName());
	
       /**
        * Returns true only when both HTTP steps succeed and the database update that follows does
        * not throw. A null upload URL or a "FAILURE" key returns false, while database exceptions
        * propagate to the caller.
        */
       public static boolean uploadToZM(Long recordingId, File fileToUpload, boolean isAutoLogon) throws Exception {
		   
		   // getZMUploadURL returns null on any error, so the validity check below is what stops
		   // the upload step from running.
		   String uploadURL = getZMUploadURL(fileToUpload.getName(), fileToUpload.length());
		   
		   if(StringUtil.isValid(uploadURL)) {
			   String fileKey = uploadFileToZM(uploadURL, fileToUpload);
			   // "FAILURE" is the sentinel uploadFileToZM returns for a non-200 status or any
			   // exception, so any other value is treated as the file key.
			   if(!"FAILURE".equalsIgnoreCase(fileKey)) {
				   // For auto-logon, recordingId is matched against the AUDITID column of the
				   // recorded-session table. Otherwise it is matched against RECORDING_ID of the
				   // website recording table.
				   if(isAutoLogon) {
					   updateFileKeyForAutologon(fileKey,recordingId);
				   }
				   else {
					   updateRecordingAuditEndStatusAndUpdateFileKey(fileKey, recordingId); 
				   }
				   return true;
			   }
		   }
		   return false;
	}
	
	/**
     * Updates file key for autologon in the database.
     * @param fileKey  - file key obtained from ZM Storage.
     * @param recordingId - id of the recording.
     * @throws Exception - throws an exception if there is any database error.
     */
	private static void updateFileKeyForAutologon(String fileKey, Long recordingId) throws Exception
	{
                String recSessionTableName = MSPUtil.getRecordedSessionTableName();
		Criteria crit = new Criteria(Column.getColumn(recSessionTableName, "AUDITID"), recordingId, QueryConstants.EQUAL);
		DataObject dataObj = PersistenceHandler.getObjects(recSessionTableName, crit);
		// When no row matches the audit id, nothing is marked and no upload details are inserted.
		// The non-auto-logon path differs, because it always inserts the details.
		if (dataObj.containsTable(recSessionTableName)) {
			Row rowToEdit = dataObj.getRow(recSessionTableName, crit);
			rowToEdit.set("ISBACKEDUP", true);
			dataObj.updateRow(rowToEdit);
			PersistenceHandler.persistence.update(dataObj);
			// The details row is keyed by the recording id stored on the audit row, not by the
			// audit id passed in.
			updateUploadDetails(fileKey, rowToEdit.getLong("RECORDING_ID"));
		}
	}
     
     /**
     * For a given file, upload it to the ZM Storage.
     * @param uploadURL - URL to which the file is uploaded.
     * @param file - file to upload
     * @return file key obtained after successful upload.
     * @throws Exception 
     */
    private static String uploadFileToZM(String uploadURL, File file) throws Exception {
        try {
        	StringBuilder requestUrl = new StringBuilder();
        	long spaceId = Long.parseLong(PasstrixliteUtil.getSystemProperty("zmStorage.spaceId", "-1"));
        	requestUrl.append(uploadURL);
        	if(spaceId != -1) {
        		requestUrl.append("?namespaceId="+spaceId);
        	}
        	logger.log(Level.INFO, "requestURL {0}", requestUrl);
        	
        	OkHttpClient client = ProxyServerUtil.getOkHttpClient();
        	
        	// The file is sent as a single multipart form part named "attach" with the file's own
        	// name and a generic binary type.
        	RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
        			.addFormDataPart("attach",file.getName(),
        			RequestBody.create(MediaType.parse("application/octet-stream"), file))
        			.build();
        	
        	// A fresh access token is fetched for every upload and sent as the Authorization
        	// header of the PUT.
        	Request request = new Request.Builder().url(String.valueOf(requestUrl)).method("PUT", body).addHeader("Authorization", "Zoho-oauthtoken "+StorageUtils.getOAuthAccessToken("ZMStorage")).build();
        	
        	Response response = client.newCall(request).execute();
        	
        	ResponseBody responseBody = response.body();
        	String responseBodyString = responseBody.string();
        	// The body is parsed as a JSON array before the status is checked. A body that is not
        	// an array with at least one object throws, and the catch below turns that into
        	// "FAILURE".
        	JSONArray jsonArray = new JSONArray(responseBodyString);
        	JSONObject jsonObject = jsonArray.getJSONObject(0);
        	int code = response.code();
        	
        	logger.log(Level.SEVERE, "Error Code : {0}", code);
        	
        	String fileKey = jsonObject.optString("fileKey");
        	
            response.body().close();
            
            // Only an exact 200 counts as success, so other 2xx codes also yield "FAILURE" even
            // when a fileKey was parsed.
            if (code != 200) { 
                return "FAILURE"; 
            }
            
            return fileKey;
        }
        catch (Exception exception) {
        	logger.log(Level.INFO, "Exception in uploadFileToZM", exception);
            // Every failure, including network errors and token errors, collapses into the same
            // sentinel, so the caller cannot tell the causes apart.
            return "FAILURE";
        }
    }
    
    /**
     * Fetches the URL to which the recorded file has to be uploaded from ZM Storage.
     * @param fileName - name of the file to upload.
     * @param fileSize - size of the file to upload.
     * @return the URL in the form of string.
     * @throws IOException 
     */
    public static String getZMUploadURL(String fileName, Long fileSize) throws IOException {
        BufferedReader reader = null;
        try {
            StringBuilder requestUrl = new StringBuilder();
            // For example, fileName "a.mp4", size 1024 and the default -1 give
            // "...uploadSession?fileName=a.mp4&fileSize=1024". A spaceId of 7 appends
            // "&namespaceId=7".
            long spaceId = Long.parseLong(PasstrixliteUtil.getSystemProperty("zmStorage.spaceId", "-1"));
            requestUrl.append(INITIATE_UPLOAD_SESSION);
            requestUrl.append("?fileName=" + fileName);
			requestUrl.append("&fileSize=" + fileSize);
            if (spaceId != -1) {
                requestUrl.append("&namespaceId=" + spaceId);
            }
            URL connectionUrl = new URL(requestUrl.toString());
            HttpsURLConnection connection = ProxyServerUtil.getHTTPSURLConnection(connectionUrl);
            connection.setRequestMethod("POST");
			connection.setRequestProperty("Authorization","Zoho-oauthtoken "+StorageUtils.getOAuthAccessToken("ZMStorage"));
			connection.setRequestProperty("Accept", "application/v3+json");
			connection.setRequestProperty("Application", "application/json");
            // Status codes of 400 and above are read from the error stream, so an error body is
            // still read. It is then parsed below, and if it is not the expected array the call
            // returns null.
            if (connection.getResponseCode() >= 400) {
                reader = new BufferedReader(new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8));
            }
            else {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            }
            StringBuilder responseStr = new StringBuilder();
            String line;
            while((line = reader.readLine()) != null) {
                responseStr.append(line);
            }
            String jsonContent = responseStr.toString();
            JSONArray jsonArray = new JSONArray(jsonContent);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            // The upload URL is taken from the first object of the response array.
            return jsonObject.optString("uploadURL");
        }
        catch(Exception exception) {
        	logger.log(Level.SEVERE, "Exception while storing recorded session", exception);
            // Any failure returns null rather than throwing. The IOException in the signature can
            // only come from closing the reader in the finally block.
            return null;
        }
        finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

	/**
	 * Marks the website recording row as uploaded, if it exists, and then always inserts the
	 * upload details, even when no row matched recordingId.
	 */
	private static void updateRecordingAuditEndStatusAndUpdateFileKey(String fileKey,Long recordingId) throws Exception 
	{
		String websiteRecInfoTable = WebSessionUtils.getWebsiteRecordedSessionTableName();
		Criteria crit = new Criteria(Column.getColumn(websiteRecInfoTable, "RECORDING_ID"), recordingId, QueryConstants.EQUAL);
		DataObject dataObj = PersistenceHandler.getObjects(websiteRecInfoTable, crit);
		if (dataObj.containsTable(websiteRecInfoTable)) {
			Row rowToEdit = dataObj.getRow(websiteRecInfoTable, crit);
			rowToEdit.set("IS_UPLOADED_EXTERNAL_STORAGE", true);
			dataObj.updateRow(rowToEdit);
			PersistenceHandler.persistence.update(dataObj);
		}
		
		updateUploadDetails(fileKey, recordingId);
	}
	
	/**
	 * Inserts one new details row per call and never updates an existing one, so repeated uploads
	 * of the same recording add further rows. Only DataAccessException yields false, other
	 * exceptions propagate, and callers here ignore the result.
	 */
	private static boolean updateUploadDetails(String fileKey, Long recordingId) throws Exception {
		try {
            Long currentTime = System.currentTimeMillis();
            Timestamp timestamp = new Timestamp(currentTime);
            DataObject dataObj = PersistenceHandler.getNewDO();
            Row newRow = new Row("AMP_WebsiteRecordedSessionExternalStorageInfo");
            newRow.set("RECORDING_ID", recordingId);
            // The file key is stored encrypted, never in plain text.
            newRow.set("FILE_KEY", PMPAPI.getInstance().getPMPED().encryptPassword(fileKey));
            newRow.set("UPLOADED_TIME", timestamp);
            newRow.set("ORG_ID", MSPUtil.getMSPOrgId());
            dataObj.addRow(newRow);
            PersistenceHandler.persistence.update(dataObj);
        }
        catch(DataAccessException e) {
            logger.log(Level.SEVERE, "Exception in updateUploadDetails", e);
            return false;
        }
        return true;
	}
	
	
	/**
	 * Retries pending uploads for the website recording table. It does nothing unless ZMStorage is
	 * the enabled storage app.
	 */
	public static void uploadFailedUploadOrUnUploadedFiles() {
		try {
			String websiteRecInfoTable = WebSessionUtils.getWebsiteRecordedSessionTableName();
	        String enabledAppZMStorage = WebRecordingIntegrationUtils.getEnabledAppName();
	        
	        if(!"ZMStorage".equalsIgnoreCase(enabledAppZMStorage)) {
	        	return;
	        }
			// Selects rows that are not yet uploaded and that have both EXTERNAL_STORAGE_STATUS
			// and ISMOVED set to true.
			Criteria crit = new Criteria(Column.getColumn(websiteRecInfoTable, "IS_UPLOADED_EXTERNAL_STORAGE"), false, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn(websiteRecInfoTable, "EXTERNAL_STORAGE_STATUS"), true, QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn(websiteRecInfoTable, "ISMOVED"), true, QueryConstants.EQUAL));
			DataObject dataObj = PersistenceHandler.getObjects(websiteRecInfoTable, crit);
			if (dataObj.containsTable(websiteRecInfoTable)) {
				Iterator<Row> rowIterator = dataObj.getRows(websiteRecInfoTable);
				while(rowIterator.hasNext()) {
					Row rowToUpload = rowIterator.next();
					Long recordingId = rowToUpload.getLong("RECORDING_ID");
					// The local path is derived from the recording id rather than stored on the
					// row.
					String file = WebSessionUtils.constructFileName(recordingId, false);
					File destinationFile = new File(file);
					// A file is uploaded only if its path passes the access check against the
					// recording folder. Rows that fail the check are skipped silently and stay
					// pending for the next run.
					if(PMPCodeViolationCheck.isFileAccessAllowed(PMPUtils.getRecordingFolder(false), file, false)) {
						// Goes through StorageUtils with isAutoLogon false, so a successful upload
						// also updates the website recording row through
						// updateRecordingAuditEndStatusAndUpdateFileKey.
						boolean isFileUpload = StorageUtils.uploadToExternalStorage(recordingId, destinationFile, false);
						if(isFileUpload) {
							try {
								WebSessionDbUtils.updateUploadStatus(recordingId, true);
								// The local copy is deleted only when this property is exactly
								// "true" (case ignored) and only after the upload status has been
								// updated.
								if ("true".equalsIgnoreCase(PasstrixliteUtil.getSystemProperty("webSessionRecording.deleteOnUpload"))) {
									Path path = Paths.get(file);
									Files.deleteIfExists(path);
								}
							}
							catch (Exception exception) {
								// This inner catch covers only the status update and the delete
								// for one file, so the loop moves on to the next row.
								logger.log(Level.INFO, "Uploaded Failed", exception);
							}
						}
					}
				}
			}
		}
		catch (Exception exception) {
			// An exception outside the inner try, for example from the query or an upload call,
			// ends the loop and leaves any remaining rows for a later run.
			logger.log(Level.INFO, "Uploaded Failed", exception);
		}
    }

	/**
	 * Passes the audit id as the recording id with isAutoLogon set to true, which selects the
	 * AUDITID lookup path.
	 */
	public static boolean uploadAutoLogonFile(File file,long auditId) {
		return StorageUtils.uploadToExternalStorage(auditId, file, true);
	}
}
