/*
 * Manages the truststore that the HTTPS gateway uses for target connections, and reads and writes
 * the PTRX_TARGET_CONNECTION_DETAILS rows that tie a resource to a target URL and certificate.
 * Truststore changes start in importCertificateIntoTrustStore. updateTrustStoreDetails compares
 * the request values with the secure PTRX_JUMP_SERVER_CONFIGURATION row, checks the file by
 * loading it as JKS, saves the path with an encrypted password and rebuilds the cached truststore;
 * only then is an uploaded certificate added. A TrustStoreUpdateDetails object carries status,
 * message, path, password and audit messages through that chain, and later steps run only while
 * its status stays true. The other static helpers map between target, resource and account ids,
 * split gateway URLs with the configured connection pattern, and collect session and
 * access-control facts for proxying and auditing.
 */
package com.calvodex.amp.proxyServer;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.passtrix.AccessControlUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.ed.PMPAPI;
import com.adventnet.passtrix.truststore.TrustStoreManager;
import com.adventnet.passtrix.truststore.entity.FeatureTrustStoreData;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.amp.pam.AMPPAMConnector;
import com.calvodex.amp.proxyServer.entity.TrustStoreUpdateDetails;
import com.predic8.membrane.core.exchange.Exchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class HttpsTargetConnectionUtil {
	
	private static Logger logger = Logger.getLogger(HttpsTargetConnectionUtil.class.getName());
	
	/**
	 * Updates the truststore settings first and imports the uploaded certificate only when a
	 * certificateName is given and that first step left the status true. A failed path or password
	 * check therefore returns its message without touching any file. Exceptions from the database
	 * update or from the keystore write reach the caller.
	 */
	public static TrustStoreUpdateDetails importCertificateIntoTrustStore(HttpServletRequest request) throws Exception {
		
		String trustStorePath = request.getParameter("trustStorePath");
		String trustStorePassword = request.getParameter("trustStorePassword");
		
		TrustStoreUpdateDetails resultDetails = updateTrustStoreDetails(trustStorePath, trustStorePassword);
		String certificateName = request.getParameter("certificateName");
		
		// The uploaded files are read from the MULTIPART_FORM_REQUEST request attribute, which is
		// expected to hold a list of UploadedFileItem.
		if (certificateName != null && !certificateName.isEmpty() && resultDetails.isStatus()) {
			@SuppressWarnings("unchecked")
			List<UploadedFileItem> fileList = (ArrayList<UploadedFileItem>) request.getAttribute("MULTIPART_FORM_REQUEST");
			updateCertificateInsideTrustStore(fileList, resultDetails, certificateName);
			return resultDetails;
		}
		
		return resultDetails;
	}

	/**
	 * Each uploaded file goes through the same steps: parse it as one X.509 certificate, load the
	 * JKS truststore at the resolved path, add the certificate as a trusted entry under
	 * certificateName, write the keystore back over the same file and rebuild the gateway cache.
	 * All files use the same alias, so with several files the last one stored is the entry that
	 * remains. The success message and audit message are set only after every file has been
	 * written.
	 */
	private static TrustStoreUpdateDetails updateCertificateInsideTrustStore(List<UploadedFileItem> fileList, TrustStoreUpdateDetails resultDetails, String certificateName) throws Exception {
		
		for (UploadedFileItem uploadedFile : fileList) {
			
			FileInputStream fileInputStream = null;
			FileInputStream keyStoreFileInputStream = null;
			FileOutputStream fileOutputStream = null;
			
			try {
				File file = uploadedFile.getUploadedFile();
				fileInputStream = new FileInputStream(file);
				CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
				// The certificate is parsed before the path and password are checked, so a file
				// that is not a valid certificate fails here with a CertificateException.
				Certificate certs = certificateFactory.generateCertificate(fileInputStream); 
				
				// The path and password may come from the request or, through
				// updateTrustStoreDetails, from the stored configuration. If neither source
				// supplies both, the import stops before the keystore file is opened.
				if (!resultDetails.hasTrustStorePath() || !resultDetails.hasTrustStorePassword()) {
					logger.log(Level.SEVERE, "trustStorePath / trustStorePassword cannot be empty");
					throw new Exception("trustStorePath / trustStorePassword cannot be empty");
				}
				
				File keystoreFile  = new File(resultDetails.getTrustStorePath());
				keyStoreFileInputStream = new FileInputStream(keystoreFile);
				KeyStore keystore = KeyStore.getInstance("JKS");
				keystore.load(keyStoreFileInputStream, resultDetails.getTrustStorePassword().toCharArray());
				// The input stream is closed before the output stream below opens the same file
				// for writing. Setting the field to null keeps the finally block from closing it a
				// second time.
				keyStoreFileInputStream.close();
				keyStoreFileInputStream = null;
				
				// setCertificateEntry replaces any entry that already uses this alias, so
				// importing again under an existing name overwrites that certificate.
				keystore.setCertificateEntry(certificateName, certs);
				
				fileOutputStream = new FileOutputStream(keystoreFile); 
				keystore.store(fileOutputStream, resultDetails.getTrustStorePassword().toCharArray());
				fileOutputStream.close();
				fileOutputStream = null;
				
				// The cache is rebuilt from disk after each store, so the gateway picks up the new
				// entry without a restart.
				reCacheTrustStore(resultDetails.getTrustStorePath(), resultDetails.getTrustStorePassword());
			} finally {
				if (fileInputStream != null) {
					fileInputStream.close();
				}
				if (keyStoreFileInputStream != null) {
					keyStoreFileInputStream.close();
				}
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
			}
		}
		resultDetails.setStatus(true);
		resultDetails.setMessage(I18N.getMsg("java.pam.https_proxy_server.certificate_imported_successfuly"));
		resultDetails.addAuditMessage(I18N.getMsg("java.https_gatewayserver.truststore_certificate_imported.audit"));
		
		return resultDetails;
	}

	/**
	 * The returned object always holds the path and password that later steps should use. If the
	 * request path is blank, nothing is validated or saved, and both values come from the
	 * database. If the path differs from the stored one, a password is required. If the path is
	 * the same, an empty password means nothing changes. Example: stored path /a/ts.jks with the
	 * same path in the request and an empty password gives status true with the stored password
	 * filled in.
	 */
	private static TrustStoreUpdateDetails updateTrustStoreDetails(String trustStorePath, String trustStorePassword) throws Exception {
		
		// When no secure jump server row exists this object is empty, so every optString here
		// falls back to "".
		JSONObject keyStoreDetails = getTruststoreDetails();
		TrustStoreUpdateDetails validationResult = new TrustStoreUpdateDetails();
		validationResult.setStatus(true);
		
		if (trustStorePath != null && !trustStorePath.trim().isEmpty()) {
			
			String existingTrustStorePath = keyStoreDetails.optString("trustStorePath", "");
			
			//If trustStorePath changed, then update both trustStorePath and trustStorePassword
			if (!trustStorePath.equals(existingTrustStorePath)) {
				if (trustStorePassword == null || trustStorePassword.isEmpty()) {
					logger.log(Level.SEVERE, "TrustStore Password must not be empty.");
					validationResult.setStatus(false);
					validationResult.setMessage(I18N.getMsg("java.pam.https_proxy_server.invalid_truststore_password"));
					return validationResult;
				}
				validationResult = validateAndUpdateTrustStore(validationResult, trustStorePath, trustStorePassword);
			}
			//If only trustStorePassword changed, then only update trustStorePassword
			else {
				if (trustStorePassword != null && !trustStorePassword.isEmpty()) {
					validationResult = validateAndUpdateTrustStore(validationResult, trustStorePath, trustStorePassword);
				}
			}
		}
		
		// Values are filled from the database whenever validation did not set both of them. This
		// also happens after a failed validation, so the result can carry the stored path next to
		// status false.
		if (!validationResult.hasTrustStorePath() || !validationResult.hasTrustStorePassword()) {
			validationResult.setTrustStorePath(keyStoreDetails.optString("trustStorePath", ""));
            validationResult.setTrustStorePassword(keyStoreDetails.optString("trustStorePassword", ""));
		}
		
		return validationResult;
	}

	/**
	 * The database row, the returned object and the truststore cache change only after the file
	 * has been shown to open with the given password. On failure, the message set by
	 * validateTrustStore is returned unchanged.
	 */
	private static TrustStoreUpdateDetails validateAndUpdateTrustStore(TrustStoreUpdateDetails trustStoreUpdateDetails, String trustStorePath, String trustStorePassword) throws Exception {
		
		TrustStoreUpdateDetails validationResult = validateTrustStore(trustStoreUpdateDetails, trustStorePath, trustStorePassword);
		if (validationResult.isStatus()) {
			updateTrustStoreInDB(trustStorePath, trustStorePassword);
			validationResult.setTrustStorePath(trustStorePath);
			validationResult.setTrustStorePassword(trustStorePassword);
			reCacheTrustStore(trustStorePath, trustStorePassword);
			// The message key used here is the same one used for a certificate import, even when
			// no certificate is imported.
			validationResult.setMessage(I18N.getMsg("java.pam.https_proxy_server.certificate_imported_successfuly"));
			validationResult.addAuditMessage(I18N.getMsg("java.https_gatewayserver.truststore_updated.audit"));
		}
		
		return validationResult;
	}

	/**
	 * Writes the path and password into the shared HTTPS_GATEWAY_FEATURE object before asking
	 * TrustStoreManager to rebuild it. Any other code that reads that object sees the new values
	 * from this point on.
	 */
	private static void reCacheTrustStore(String path, String password) throws Exception {
		FeatureTrustStoreData featureTrustStoreData = FeatureTrustStoreData.HTTPS_GATEWAY_FEATURE;
		featureTrustStoreData.setKeyStorePath(path);
		featureTrustStoreData.setKeyStorePassword(password);
		TrustStoreManager.getInstance().buildTrustStoreAndCache(featureTrustStoreData, true);
	}

	/**
	 * Status is reset to true at the start. It goes false with a path message when the file does
	 * not exist, and false with a password message when the file cannot be loaded as JKS with the
	 * given password. A wrong password, a corrupt file or a non-JKS file all report the password
	 * message.
	 */
	private static TrustStoreUpdateDetails validateTrustStore(TrustStoreUpdateDetails trustStoreUpdateDetails, String trustStorePath, String trustStorePassword) throws Exception {
		trustStoreUpdateDetails.setStatus(true);
        File trustStoreFile = new File(trustStorePath);
        
        if (!trustStoreFile.exists()) {
        	logger.log(Level.SEVERE, "Truststore file does not exist at the specified path: " + trustStorePath);
            trustStoreUpdateDetails.setMessage(I18N.getMsg("java.pam.https_proxy_server.invalid_truststore_path"));
            trustStoreUpdateDetails.setStatus(false);
			return trustStoreUpdateDetails;
        }
        
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(trustStoreFile);
            KeyStore keyStore = KeyStore.getInstance("JKS");
            
            // An empty password is passed as null. With a null password, KeyStore.load reads the
            // entries but skips the integrity check, so this case succeeds whenever the file is a
            // readable JKS.
            char[] password = (trustStorePassword == null || trustStorePassword.isEmpty())
                    ? null
                    : trustStorePassword.toCharArray();
            
            keyStore.load(fileInputStream, password);
        } catch (Exception e) {
        	logger.log(Level.SEVERE, "Failed to open truststore with the provided password", e);
            trustStoreUpdateDetails.setMessage(I18N.getMsg("java.pam.https_proxy_server.invalid_truststore_password"));
            trustStoreUpdateDetails.setStatus(false);
			return trustStoreUpdateDetails;
        } finally {
            if (fileInputStream != null) {
                fileInputStream.close();
            }
        }
        return trustStoreUpdateDetails;
    }

	/**
	 * Updates every PTRX_JUMP_SERVER_CONFIGURATION row whose IS_SECURE is true, storing the path
	 * and an encrypted form of the password. When no such row exists it throws instead of
	 * inserting a row, so an HTTPS gateway must be configured before a truststore can be set.
	 */
	public static void updateTrustStoreInDB(String trustStorePath, String trustStorePassword) throws Exception {
		
		logger.log(Level.FINE, "Updating truststore path and password in PTRX_JUMP_SERVER_CONFIGURATION");
		
		Criteria httpsCriteria = new Criteria(
				Column.getColumn("PTRX_JUMP_SERVER_CONFIGURATION", "IS_SECURE"), true, QueryConstants.EQUAL);
		
		DataObject jumpServerDO = PersistenceHandler.getObjects("PTRX_JUMP_SERVER_CONFIGURATION", httpsCriteria);
		
		if (jumpServerDO != null && jumpServerDO.containsTable("PTRX_JUMP_SERVER_CONFIGURATION")) {
            UpdateQuery update = new UpdateQueryImpl("PTRX_JUMP_SERVER_CONFIGURATION");
            update.setCriteria(httpsCriteria);
            update.setUpdateColumn("TRUSTSTORE_PATH", trustStorePath);
            update.setUpdateColumn("TRUSTSTORE_PASSWORD", PMPAPI.getInstance().getPMPED().encryptPassword(trustStorePassword));
            
            PersistenceHandler.persistence.update(update);
            logger.log(Level.FINE, "Truststore path and password updated successfully in DB");
        } else {
            logger.log(Level.SEVERE, "No HTTPS jump server configuration found in DB to update truststore");
            throw new Exception("No HTTPS jump server configuration found. Please configure the HTTPS proxy server first.");
        }
    }

	/**
	 * Inserts a row or updates an existing one, using RESOURCE_ID as the key. If a row for the
	 * resource already exists, the edit path runs and its result is returned. Otherwise a new row
	 * is inserted. An insert failure is logged and reported as isSuccess false, but a failing
	 * lookup throws to the caller.
	 */
	public static JSONObject addTargetConnectionDetails(String certificateName, String name, Long resourceId, String targetUrl) throws Exception {
		
		JSONObject result = new JSONObject();
		result.put("isSuccess", false);

		DataObject dobj = PersistenceHandler.getObjects("PTRX_TARGET_CONNECTION_DETAILS",
				new Criteria(Column.getColumn(
						"PTRX_TARGET_CONNECTION_DETAILS", "RESOURCE_ID"),
						resourceId, QueryConstants.EQUAL));
		
		if (dobj != null && dobj.containsTable("PTRX_TARGET_CONNECTION_DETAILS")) {
			return editTargetConnectionDetails(certificateName, name, resourceId, targetUrl);
		}
		else {
			try {
				DataObject targetConnectionDetails = PersistenceHandler.getNewDO();
				Row targetConnectionRow = new Row("PTRX_TARGET_CONNECTION_DETAILS");
				
				// The certificate name is stored in the CERTIFICATE_PATH column. TARGET_ID is not
				// set here.
				targetConnectionRow.set("CERTIFICATE_PATH", certificateName);
				targetConnectionRow.set("PROXY_DISPLAY_NAME", name);
				targetConnectionRow.set("RESOURCE_ID", resourceId);
				targetConnectionRow.set("TARGET_URL", targetUrl);
				
				targetConnectionDetails.addRow(targetConnectionRow);
				PersistenceHandler.update(targetConnectionDetails);
				result.put("isSuccess", true);
			}
			catch(Exception e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
		
		return result;
	}
	
	/**
	 * Updates every row whose RESOURCE_ID matches. A blank certificateName leaves the stored
	 * CERTIFICATE_PATH as it is, while the name and URL are always overwritten, even with null.
	 * RESOURCE_ID is set to its own value, so the key does not change. Exceptions are logged and
	 * reported only as isSuccess false.
	 */
	public static JSONObject editTargetConnectionDetails(String certificateName, String name, Long resourceId, String targetUrl) throws Exception {
		JSONObject result = new JSONObject();
		result.put("isSuccess", false);
		
		try {
			UpdateQuery update = new UpdateQueryImpl("PTRX_TARGET_CONNECTION_DETAILS");
			
			if (certificateName != null && !certificateName.trim().isEmpty()) {
				update.setUpdateColumn("CERTIFICATE_PATH", certificateName);
			}
			update.setUpdateColumn("PROXY_DISPLAY_NAME", name);
			update.setUpdateColumn("RESOURCE_ID", resourceId);
			update.setUpdateColumn("TARGET_URL", targetUrl);

			update.setCriteria(new Criteria(Column.getColumn("PTRX_TARGET_CONNECTION_DETAILS", "RESOURCE_ID"),
					resourceId, QueryConstants.EQUAL));
			PersistenceHandler.persistence.update(update);
			result.put("isSuccess", true);
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return result;
	}
	
	/**
	 * Returns the TRUSTSTORE_PATH and the decrypted TRUSTSTORE_PASSWORD from the first secure jump
	 * server row. If no secure row exists, it returns an empty JSONObject, and callers fall back
	 * to empty strings.
	 */
	private static JSONObject getTruststoreDetails() throws Exception {
		
		JSONObject keyStoreDetails = new JSONObject();
		
		DataObject jumpServerDO = PersistenceHandler.getObjects("PTRX_JUMP_SERVER_CONFIGURATION", new Criteria(
				Column.getColumn("PTRX_JUMP_SERVER_CONFIGURATION", "IS_SECURE"), true, QueryConstants.EQUAL));
		
		if (jumpServerDO != null && jumpServerDO.containsTable("PTRX_JUMP_SERVER_CONFIGURATION")) {
			logger.log(Level.FINE, "User defined keystore");
			
			keyStoreDetails.put("trustStorePath", 
					(String) jumpServerDO.getFirstValue("PTRX_JUMP_SERVER_CONFIGURATION", "TRUSTSTORE_PATH"));
			keyStoreDetails.put("trustStorePassword", 
					PMPAPI.getInstance().getPMPED().decryptPassword(
							(String)jumpServerDO.getFirstValue("PTRX_JUMP_SERVER_CONFIGURATION", "TRUSTSTORE_PASSWORD")));
		}
		
		return keyStoreDetails;
	}
	
	/**
	 * Returns an empty string, not null, when no row has this TARGET_ID. Callers must check for
	 * empty rather than null.
	 */
	public static String getTargetUrl(Long targetId) throws Exception {
		String targetUrl = "";
		DataObject targetDO = PersistenceHandler.getObjects("PTRX_TARGET_CONNECTION_DETAILS", 
				new Criteria(Column.getColumn("PTRX_TARGET_CONNECTION_DETAILS", "TARGET_ID"), targetId, QueryConstants.EQUAL));
		
		if (targetDO != null && targetDO.containsTable("PTRX_TARGET_CONNECTION_DETAILS")) {
			targetUrl = (String)targetDO.getFirstValue("PTRX_TARGET_CONNECTION_DETAILS", "TARGET_URL");
		}
		
		return targetUrl;
	}
	
	/**
	 * Splits a gateway connection URL with the configured pattern. Group 1 becomes
	 * targetResourceId, and group 2 becomes a path that always starts with a slash. Example: if
	 * group 2 is "app/home", onlyUriFromRequest is "/app/home"; if it is null or empty, the value
	 * is "/". The map is empty when no pattern is configured or the URL does not match, so callers
	 * should check for missing keys.
	 */
	public static HashMap<String, String> getContext(String connectionUrl) throws Exception{
		
		HashMap<String, String> params = new HashMap<String, String>();
		Pattern patternToMatch = AMPPAMConnector.ampPamAccess.getHttpsGatewayServerConnectionUrlPattern();
		if (patternToMatch == null) {
			return params;
		}
		Matcher matcher = patternToMatch.matcher(connectionUrl);
		
		if (matcher.find()) {
			String uriFromRequest = matcher.group(2);
			if(uriFromRequest != null && !uriFromRequest.isEmpty()) {
				if (!uriFromRequest.startsWith("/")) {
					uriFromRequest = "/" + uriFromRequest;
				}
			}
			else {
				uriFromRequest = "/";
			}
			params.put("targetResourceId", matcher.group(1));
			params.put("onlyUriFromRequest", uriFromRequest);
		}
		
		return params;
	}
	
	/**
	 * Looks up the HTTP session by SSO id and follows it through the session, account and login
	 * tables. The joins are all inner joins, so either all three tables appear in the result or
	 * none do. The result holds userId, and isActive is true only when the session STATUS is
	 * exactly ACTIVE. An unknown SSO id gives an empty object.
	 */
	public static JSONObject getUserModel(String ssoId) throws Exception {
		JSONObject userModel = new JSONObject();
		
		SelectQuery select = new SelectQueryImpl(Table.getTable("AaaAccHttpSession"));
		select.addSelectColumn(Column.getColumn("AaaAccSession", "*"));
		select.addSelectColumn(Column.getColumn("AaaAccount", "*"));
		select.addSelectColumn(Column.getColumn("AaaLogin", "*"));
		select.addJoin(new Join("AaaAccHttpSession", "AaaAccSession", new String[]{"SESSION_ID"}, new String[]{"SESSION_ID"}, Join.INNER_JOIN));
		select.addJoin(new Join("AaaAccSession", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
		select.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
		select.setCriteria(new Criteria(Column.getColumn("AaaAccHttpSession", "SSO_ID"), ssoId, QueryConstants.EQUAL));
		logger.log(Level.FINEST, "HttpsTargetConnectionUtil.getUserModel - Select query - " + RelationalAPI.getInstance().getSelectSQL(select));
		
		DataObject dobj = PersistenceHandler.persistence.get(select);
		if (dobj.containsTable("AaaLogin")) {
			Long userId = (Long) dobj.getFirstValue("AaaLogin", "USER_ID");
			userModel.put("userId", userId);
		}
		if (dobj.containsTable("AaaAccSession")) {
			String status = (String) dobj.getFirstValue("AaaAccSession", "STATUS");
			if ("ACTIVE".equals(status)) {
				userModel.put("isActive", true); 
			}
			else {
				userModel.put("isActive", false); 
			}
		}
		
		return userModel;
	}
	
	/**
	 * Returns null when no target row has this id.
	 */
	public static Long getResourceIdFromTargetId(Long targetId) throws Exception {
		Long resourceId = null;
		DataObject accountDO = PersistenceHandler.getObjects("PTRX_TARGET_CONNECTION_DETAILS",
				new Criteria(Column.getColumn("PTRX_TARGET_CONNECTION_DETAILS", "TARGET_ID"), targetId, QueryConstants.EQUAL));
		
		if(accountDO != null && accountDO.containsTable("PTRX_TARGET_CONNECTION_DETAILS")) {
			resourceId = (Long)accountDO.getFirstValue("PTRX_TARGET_CONNECTION_DETAILS", "RESOURCE_ID");
		}
		
		return resourceId;
	}
	
	/**
	 * Does the reverse lookup of getResourceIdFromTargetId. It returns the TARGET_ID of the first
	 * row for the resource, or null when there is none.
	 */
	public static Long getTargetIdFromResourceId(Long resourceId) throws Exception {
		Long targetId = null;
		DataObject accountDO = PersistenceHandler.getObjects("PTRX_TARGET_CONNECTION_DETAILS",
				new Criteria(Column.getColumn("PTRX_TARGET_CONNECTION_DETAILS", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));

		if(accountDO != null && accountDO.containsTable("PTRX_TARGET_CONNECTION_DETAILS")) {
			targetId = (Long)accountDO.getFirstValue("PTRX_TARGET_CONNECTION_DETAILS", "TARGET_ID");
		}
		
		return targetId;
	}
	
	/**
	 * Returns PASSWDID from the first Ptrx_Account row of the resource, or null when the resource
	 * has no accounts. Which row counts as first depends on the order the DataObject returns.
	 */
	public static Long getFirstAccountId(Long resourceId) throws Exception {
		Long passwordId = null;
		
		DataObject accountDO = PersistenceHandler.getObjects("Ptrx_Account",
                               new Criteria(Column.getColumn("Ptrx_Account", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
		
		if(accountDO != null && accountDO.containsTable("Ptrx_Account")) {
			passwordId = (Long)accountDO.getFirstValue("Ptrx_Account", "PASSWDID");
		}
		
		return passwordId;
	}

	/**
	 * Joins target details to Ptrx_Account on RESOURCE_ID = RESOURCEID, so one query gives the
	 * first account of the target's resource. The result is null both when the target id is
	 * unknown and when its resource has no account.
	 */
	public static Long getPasswordIdFromTargetId(Long targetId) throws Exception {
		Long passwordId = null;
		
		SelectQuery select = new SelectQueryImpl(Table.getTable("PTRX_TARGET_CONNECTION_DETAILS"));
        select.addSelectColumn(Column.getColumn("PTRX_TARGET_CONNECTION_DETAILS", "*"));
        select.addSelectColumn(Column.getColumn("Ptrx_Account", "*"));
        select.addJoin(new Join("PTRX_TARGET_CONNECTION_DETAILS", "Ptrx_Account",
               new String[]{"RESOURCE_ID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
        select.setCriteria(new Criteria(Column.getColumn("PTRX_TARGET_CONNECTION_DETAILS", "TARGET_ID"), 
		                                                                      targetId, QueryConstants.EQUAL));
        DataObject accountDO = PersistenceHandler.persistence.get(select);
		
        if(accountDO != null && accountDO.containsTable("Ptrx_Account")) {
			passwordId = (Long)accountDO.getFirstValue("Ptrx_Account", "PASSWDID");
		}
		
		return passwordId;
	}
	
	/**
	 * Returns an empty object when no row exists for the resource. Otherwise the jump server port
	 * is chosen by the row's IS_SECURE flag, and the resource id is returned again as
	 * gatewayConnectionId.
	 */
	public static JSONObject getTargetConnectionDetailsFromResourceId(Long resourceId) throws Exception {
		JSONObject connectionDetails = new JSONObject();
		DataObject targetDO = PersistenceHandler.getObjects("PTRX_TARGET_CONNECTION_DETAILS", 
				new Criteria(Column.getColumn("PTRX_TARGET_CONNECTION_DETAILS", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
		
		if (targetDO != null && targetDO.containsTable("PTRX_TARGET_CONNECTION_DETAILS")) {
			Row targetConnectionRow = targetDO.getFirstRow("PTRX_TARGET_CONNECTION_DETAILS");
			boolean isSecure = (Boolean)targetConnectionRow.get("IS_SECURE");
			connectionDetails.put("isSecure", isSecure);
			connectionDetails.put("certificatePath", targetConnectionRow.get("CERTIFICATE_PATH"));
			connectionDetails.put("name", targetConnectionRow.get("PROXY_DISPLAY_NAME"));
			connectionDetails.put("jumpServerPort", HttpJumpServerUtil.getJumpServerPort(isSecure));
			connectionDetails.put("gatewayConnectionId", resourceId);
		}
		return connectionDetails;
	}
	
	/**
	 * Returns only group 2 of the connection URL pattern, and it can be null or empty. When no
	 * pattern is configured or the input does not match, the input is returned unchanged.
	 * reconstructUri normalizes the result into a path.
	 */
	public static String getUri(String targetUri) {
		
		Pattern patternToMatch = AMPPAMConnector.ampPamAccess.getHttpsGatewayServerConnectionUrlPattern();
		if (patternToMatch == null) {
			return targetUri;
		}
		Matcher matcher = patternToMatch.matcher(targetUri);
		
		if (matcher.find()) {
			return matcher.group(2);
		}
		
		return targetUri;
	}
	
	/**
	 * Parses the query part after the first '?' into a map and drops any text after a second '?'.
	 * Each pair is split at its first '='. Example: "p?x=1&y&z=a=b" gives x=1, y="" and z="a=b".
	 * Values are not URL-decoded, and a repeated key keeps its last value. A null input, or one
	 * with no '?', gives an empty map.
	 */
	public static HashMap<String, String> getParams(String sourceURI) {
		
		HashMap<String, String> params = new HashMap<String, String>();
		try {
			if ( sourceURI != null ){
				
				String[] paramString = sourceURI.split("\\?");
				
				if ( paramString != null && paramString.length > 1 ){
					
					String[] paramList = paramString[1].split("&");
					
					if ( paramList != null && paramList.length > 0 ){
						for ( int i =0; i < paramList.length; i++ ){
							if ( paramList[i].contains("=") ){
								String[] eachParam = paramList[i].split("=", 2);
								if ( eachParam != null && eachParam.length > 1 ){
									params.put(eachParam[0], eachParam[1]);
								}
							}
							else{
								params.put(paramList[i], "");
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting param for uri - "  +sourceURI);
		}
		return params;
	}
	
	/**
	 * Always returns a path that starts with a slash. Example: group 2 "docs" becomes "/docs", a
	 * null or empty group becomes "/", and an input that does not match keeps its text with a
	 * slash added in front if needed.
	 */
	public static String reconstructUri(String targetUri) {
		String modifiedURI = getUri(targetUri);
		if (modifiedURI == null || modifiedURI.isEmpty()) { 
			modifiedURI = "/";
		}
		if(!modifiedURI.startsWith("/")) {
			modifiedURI = "/" + modifiedURI;
		}
		
		return modifiedURI;
	}
	
	/**
	 * Because getUserModel uses inner joins, a non-empty model always contains userId, so getLong
	 * cannot miss the key here. An unknown SSO id returns an empty object without reading the
	 * exchange.
	 */
	public static JSONObject getAuditDetails(Exchange exchange, String ssoId) throws Exception{
		JSONObject auditDetails = new JSONObject();
		
		JSONObject userModel = HttpsTargetConnectionUtil.getUserModel(ssoId);
		if (userModel.isEmpty()) {
			return auditDetails;
		}
		String userName = PersistenceHandler.getUserName(userModel.getLong("userId"));
		
		
		auditDetails.put("ipAddress", exchange.getRemoteAddrIp());
		auditDetails.put("userName", userName);
		
		return auditDetails;
	}
	
	public static String trimHttpConnectionUrl(String ipAddress) {
		
		if (ipAddress != null) {
			ipAddress = ipAddress.trim();
			
			if (ipAddress.startsWith("http://") || ipAddress.startsWith("https://")) {
				ipAddress = ipAddress.replace("http://", "");
				ipAddress = ipAddress.replace("https://", "");
			}
			
		}
		
		return ipAddress;
	}
	
	/**
	 * Finds the account's access control id, then asks whether this user needs an approved request
	 * for the resource. If no request is needed, access is granted. Otherwise, access is granted
	 * only when the stored request status equals the PASSWORD_CAN_BE_USED state, and any other
	 * status denies it.
	 */
	public static boolean isConnectionAccessible(Long passwordId, Long resourceId, Long userId) throws Exception {
		Long accountId = ResourceUtils.getAccountId(passwordId);
		Long accessControlId = AccessControlUtils.getAccessControlId(accountId);
		boolean isRequestRequired = AccessControlUtils.isRequestRequired(accessControlId, resourceId, userId);
		
		if(isRequestRequired) {
			byte requestStatus = AccessControlUtils.getRequestStatus(passwordId, userId);
			
			if(AccessControlUtils.AccessControlState.PASSWORD_CAN_BE_USED.stateIndentificationNumber == requestStatus) {
				return true;
			}
			else {
				return false;
			}
		}
		
		return true;
	}
}
