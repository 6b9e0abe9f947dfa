/*
 * Tests the external storage integration: enabling the app through the storage filter, the OAuth
 * round trip through the consent endpoint and the callback servlet, disabling, and then uploads of
 * finished recordings, their retry after a refused token, and autologon file uploads. integrate()
 * must run before any upload check, since it saves the client and stores the tokens. The browser
 * client keeps the session cookie that the callback sets, and the settings page reads it. Storage
 * is switched off after the class, so other recording tests run without uploads.
 */
package com.calvodex.amp.recording;

import com.adventnet.passtrix.ProxyServerUtil;
import com.adventnet.passtrix.ed.PMPAPI;
import com.calvodex.amp.websessionrecording.externalstorage.zmstorage.UploadUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import javax.net.ssl.HttpsURLConnection;
import java.io.File;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** W7 storage settings and OAuth, W8 upload to the external storage (the replacement server the program starts) and its retry. */
class StorageJobsTest extends RecordingTestBase {
	/** The admin's browser: keeps the session cookie between the OAuth callback and the settings page. */
	private final HttpClient browser = browser();

	@AfterAll
	static void storageOffAfter() throws Exception {
		storageOff();
	}

	/**
	 * Calls /StorageFilter as the given user and parses the JSON body.
	 */
	private static JSONObject storageFilter(String user, Map<String, ?> params) throws Exception {
		return new JSONObject(api(user, "/StorageFilter", params));
	}

	/**
	 * Uses the cookie-keeping browser client and joins status, Location header and body, so a
	 * caller can check a prefix such as "302 ".
	 */
	private String browse(String pathAndQuery) throws Exception {
		HttpResponse<String> response = browser.send(request("admin", pathAndQuery).GET().build(), HttpResponse.BodyHandlers.ofString());
		return response.statusCode() + " " + response.headers().firstValue("Location").orElse("") + " " + response.body();
	}

	/** Saves the client, follows the settings page's OAuth link to the storage's consent and back to the callback. */
	private void integrate() throws Exception {
		// Saves the client id and secret, the storage domain taken from the zmStorage.uploadDomain
		// property, and the local redirect URL.
		JSONObject saved = storageFilter("admin", Map.of("requestType", "enableWebSessionStorage", "StorageApp", "ZMStorage", "IsAuthTokenAlreadyPresent", "false",
				"AuthToken", "-", "clientID", "amp-recording-client", "clientSecret", "amp-recording-secret",
				"APPUrl", "https://" + System.getProperty("zmStorage.uploadDomain"), "RDurl", "http://127.0.0.1:" + httpPort));
		assertTrue(saved.getBoolean("success"));
		// The first storage app of the settings view carries the consent URL inside its
		// onClickMethod.
		JSONObject app = new JSONObject(api("admin", "/view/WebSessionRecording", Map.of())).getJSONArray("storageApps").getJSONObject(0);
		String onClick = app.getString("onClickMethod");
		// Cuts out the text between (' and ') of the click handler as the consent URL and opens it
		// over HTTPS.
		HttpsURLConnection consent = ProxyServerUtil.getHTTPSURLConnection(new URL(onClick.substring(onClick.indexOf("('") + 2, onClick.lastIndexOf("')"))));
		// Redirects are not followed, so the Location header of the 302 can be read.
		consent.setInstanceFollowRedirects(false);
		assertEquals(302, consent.getResponseCode());
		String callback = consent.getHeaderField("Location");
		assertTrue(callback.startsWith("http://127.0.0.1:" + httpPort + "/ZMStorageAuthServlet/"), callback);
		// Replays the callback path on the browser client so the tokens are saved in the admin's
		// session; the answer must be a redirect.
		assertTrue(browse(callback.substring(callback.indexOf("/ZMStorageAuthServlet"))).startsWith("302 "));
	}

	@Test
	void w7StorageSettingsOAuthEnableAndDisable() throws Exception {
		// Starts from a disabled app, whatever earlier tests left behind.
		storageOff();
		// user2 may not change storage settings and gets error code 401.
		JSONObject refused = storageFilter("user2", Map.of("requestType", "enableWebSessionStorage", "StorageApp", "ZMStorage"));
		assertEquals(401, refused.getInt("error_code"));
		// saving settings while no app is enabled disables nothing and audits no disabling
		long disabledAudits = audits("OP = ? AND REASON LIKE ?", "Storage App Settings Modified", "%Disabled%").size();
		assertTrue(storageFilter("admin", Map.of("requestType", "enableWebSessionStorage", "StorageApp", "ZMStorage", "IsAuthTokenAlreadyPresent", "true",
				"APPUrl", "https://" + System.getProperty("zmStorage.uploadDomain"), "RDurl", "http://127.0.0.1:" + httpPort)).getBoolean("success"));
		assertEquals(disabledAudits, audits("OP = ? AND REASON LIKE ?", "Storage App Settings Modified", "%Disabled%").size());

		integrate();
		Map<String, Object> row = rows("SELECT * FROM AMP_WebSessionStorageAppDetails WHERE APPNAME = 'ZMStorage'").get(0);
		assertEquals(true, row.get("STATUS"));
		// The stored access token validity must be 3600.
		assertEquals(3600L, ((Number) row.get("ACCESS_TOKEN_VALIDITY")).longValue());
		assertTrue(audits("OP = ? AND REASON LIKE ?", "Storage App Settings Modified", "%Integration_Configuration_Authorized%").size() > 0);
		String page = browse("/view/WebSessionRecording");
		assertTrue(page.contains("\"displayMsg\":\"Zm Storage is integrated to store the recorded sessions.\""), page);
		assertTrue(page.contains("\"isIntegrated\":true"));
		// The settings page is read a second time, and that read must carry no isOneTime flag at
		// all.
		assertFalse(browse("/view/WebSessionRecording").contains("isOneTime"));
		JSONObject dialog = new JSONObject(api("admin", "/view/WebSessionRecordingStorageDialog", Map.of("APPNAME", "ZMStorage")));
		assertEquals("true", dialog.getString("isEnabled"));
		assertEquals("http://127.0.0.1:" + httpPort, dialog.getString("redirectUrl"));
		assertEquals("Zm Storage", new JSONObject(api("admin", "/view/WebSessionRecordingStorageDisableDialog", Map.of("APPNAME", "ZMStorage"))).getString("APPFULLNAME"));

		// a refused consent comes back with an error: audited for the signed-in user and address
		long failed = rows("SELECT AUDITID FROM Ptrx_UserAudit WHERE REASON LIKE '%Integration_Failed%' AND NAME = 'admin' AND IPADDRESS = '127.0.0.1'").size();
		assertTrue(browse("/ZMStorageAuthServlet/saveZMStorageAndAccessTokens?error=access_denied").startsWith("302 "));
		assertEquals(failed + 1, rows("SELECT AUDITID FROM Ptrx_UserAudit WHERE REASON LIKE '%Integration_Failed%' AND NAME = 'admin' AND IPADDRESS = '127.0.0.1'").size());
		// After the refused consent, the next settings page reports isOneTimeSuccess as false.
		assertTrue(browse("/view/WebSessionRecording").contains("\"isOneTimeSuccess\":false"));
		// a grant the storage does not know gives no tokens
		assertFalse(storageFilter("admin", Map.of("requestType", "saveZMStorageRefreshAndAccessTokens", "grantToken", "made-up",
				"accountsDc", "https://" + System.getProperty("zmStorage.uploadDomain"))).getBoolean("success"));

		assertEquals(401, storageFilter("user2", Map.of("requestType", "disableWebSessionStorage", "APPNAME", "ZMStorage")).getInt("error_code"));
		JSONObject off = storageFilter("admin", Map.of("requestType", "disableWebSessionStorage", "APPNAME", "ZMStorage"));
		assertTrue(off.getBoolean("success"));
		// Disabling sets STATUS to false and keeps the app's row.
		assertEquals(false, rows("SELECT STATUS FROM AMP_WebSessionStorageAppDetails WHERE APPNAME = 'ZMStorage'").get(0).get("STATUS"));
	}

	/**
	 * Looks in the storage server's data folder under the file key; answers null unless exactly
	 * one file is there.
	 */
	private static File storedFile(String fileKey) {
		File[] files = new File(System.getProperty("amp.data.dir"), "external-storage/files/" + fileKey).listFiles();
		return files == null || files.length != 1 ? null : files[0];
	}

	@Test
	void w8UploadToExternalStorageAndRetryOfFailedUploads() throws Exception {
		integrate();
		// Integration has to be in place first, so this recording is uploaded as soon as it
		// finishes.
		long id = record("w8-session", "https://w8.example.test/");
		// the upload flag is set just before the file key row is added
		waitFor("uploaded", () -> Boolean.TRUE.equals(recordingRow(id).get("IS_UPLOADED_EXTERNAL_STORAGE"))
				&& !rows("SELECT FILE_KEY FROM AMP_WebsiteRecordedSessionExternalStorageInfo WHERE RECORDING_ID = ?", id).isEmpty());
		assertEquals(true, recordingRow(id).get("EXTERNAL_STORAGE_STATUS"));
		// FILE_KEY is stored encrypted; the decrypted key is the folder name in the storage
		// server's data folder.
		String fileKey = PMPAPI.getInstance().getPMPED().decryptPassword((String) rows(
				"SELECT FILE_KEY FROM AMP_WebsiteRecordedSessionExternalStorageInfo WHERE RECORDING_ID = ?", id).get(0).get("FILE_KEY"));
		// The uploaded bytes must equal the local recording.
		assertArrayEquals(Files.readAllBytes(recordingFile(id).toPath()), Files.readAllBytes(storedFile(fileKey).toPath()));
		// Once an upload exists, the play item shows the file key and copies it to the clipboard
		// instead of playing.
		JSONObject play = row(view("admin", "ACWebsiteRecordedSession", Map.of()), "RECORDING_ID", id).getJSONObject("menu").getJSONObject("WebSessionPlayMenuItem");
		assertEquals(fileKey, play.getString("value"));
		assertEquals("CopyUserToClipBoard('" + fileKey + "')", play.getString("onClickMethod"));

		// the storage refuses a token it never issued: the upload fails and waits for the retry
		sql("UPDATE AMP_WebSessionStorageAppDetails SET ACCESS_TOKEN = ? WHERE APPNAME = 'ZMStorage'", PMPAPI.getInstance().getPMPED().encryptPassword("revoked"));
		long failed = record("w8-session", "https://w8.example.test/");
		// Waits 1.5 s for the upload attempt, because a failure leaves no flag to poll for.
		Thread.sleep(1500);
		// The recording stays marked for external storage but is not uploaded.
		assertEquals(true, recordingRow(failed).get("EXTERNAL_STORAGE_STATUS"));
		assertEquals(false, recordingRow(failed).get("IS_UPLOADED_EXTERNAL_STORAGE"));
		// once the token has run out it is refreshed with the refresh token, and the retry uploads
		sql("UPDATE AMP_WebSessionStorageAppDetails SET ACCESS_TOKEN_CREATED_TIME = 0 WHERE APPNAME = 'ZMStorage'");
		// The retry call finishes before the flag is checked on the next line.
		api("admin", "/api/UploadUtils/uploadFailedUploadOrUnUploadedFiles", Map.of());
		assertEquals(true, recordingRow(failed).get("IS_UPLOADED_EXTERNAL_STORAGE"));
		// The access token stored after the retry must no longer be revoked.
		assertNotEquals("revoked", PMPAPI.getInstance().getPMPED().decryptPassword(
				(String) rows("SELECT ACCESS_TOKEN FROM AMP_WebSessionStorageAppDetails WHERE APPNAME = 'ZMStorage'").get(0).get("ACCESS_TOKEN")));

		// an autologon recording is found by its audit id and gets its file key too
		long auditId = 800_000_000L + id;
		long autologon = sql("INSERT INTO AMP_WebsiteRecordedSessionInfo (RESOURCE_URL, AUDITID) VALUES ('https://w8.example.test/', ?)", auditId);
		Path file = Files.createTempFile("autologon", ".mp4");
		Files.write(file, webm());
		// The upload finds the row through auditId and must answer true.
		assertTrue(UploadUtils.uploadAutoLogonFile(file.toFile(), auditId));
		assertEquals(true, recordingRow(autologon).get("ISBACKEDUP"));
		String autologonKey = PMPAPI.getInstance().getPMPED().decryptPassword((String) rows(
				"SELECT FILE_KEY FROM AMP_WebsiteRecordedSessionExternalStorageInfo WHERE RECORDING_ID = ?", autologon).get(0).get("FILE_KEY"));
		assertArrayEquals(webm(), Files.readAllBytes(storedFile(autologonKey).toPath()));
		// Switches storage off at the end, so recordings made in later tests are not uploaded.
		storageOff();
	}
}
