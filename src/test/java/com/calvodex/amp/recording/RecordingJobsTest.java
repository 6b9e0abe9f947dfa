/*
 * Exercises web-session recording end to end over HTTP and the database. Each test records a real
 * webm through the chunk endpoint, then checks the resulting row, the converted file, audits,
 * playback, list-view menus, delete approval, closing of open recordings, backup copy and purge,
 * and the recording policy calls. External storage is switched off before every test so no upload
 * changes the rows being checked. Tests that change settings or role grants undo them in finally
 * blocks, because every test in the run shares one database and server.
 */
package com.calvodex.amp.recording;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.calvodex.amp.websessionrecording.task.WebsiteSessionRecordingUploadTask;
import com.calvodex.passtrix.framework.factory.PasstrixAPIFactory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** W1–W6, W9, W10: recording, playback, list views and row actions, delete approval, finishing open recordings, backup, policy. */
class RecordingJobsTest extends RecordingTestBase {

	/**
	 * Runs before each test, so an external storage app left enabled elsewhere cannot upload
	 * recordings and alter the upload columns these tests read.
	 */
	@BeforeEach
	void noExternalStorage() throws Exception {
		storageOff();
	}

	@Test
	void w1RecordingInChunksIsConvertedAndFinished() throws Exception {
		// record sends three chunks and then a finishing call, so by the time it returns the
		// recording is converted and moved.
		long id = record("w1-session", "https://w1.example.test/login");
		Map<String, Object> row = recordingRow(id);
		assertEquals(true, row.get("ISMOVED"));
		assertEquals(false, row.get("IS_ALIVE"));
		// The 3-second webm made in RecordingTestBase.webm is why the length reads 00:03.
		assertEquals("00:03", row.get("LENGTH"));
		assertEquals("w1-session", row.get("SESSIONID"));
		assertEquals("admin", row.get("USERNAME"));
		assertEquals("Website Session", row.get("ORIGIN"));
		// ffprobe prints only each stream's codec name, so one video stream converted to H.264
		// prints exactly h264.
		assertEquals("h264", run("ffprobe", "-v", "error", "-show_entries", "stream=codec_name", "-of", "csv=p=0", recordingFile(id).getPath()));
		// The temporary mp4 under webSessionRecordingTemp/1 must be gone once the recording has
		// been moved.
		assertFalse(new File(System.getProperty("server.dir"), "webSessionRecordingTemp/1/" + id + ".mp4").exists());
		// The row's AUDITID must point at the initiation audit, which was written when the first
		// chunk created the recording.
		assertEquals(1, rows("SELECT AUDITID FROM Ptrx_UserAudit WHERE AUDITID = ? AND OPERATIONNAME = 'Website Recording Initiated'", row.get("AUDITID")).size());
		// Takes the last completion audit as the one this recording wrote; it must carry the
		// requesting user and the loopback address.
		List<Map<String, Object>> completed = audits("OP = 'Website Recording Completed'");
		assertEquals(List.of("admin", "127.0.0.1"), List.of(completed.get(completed.size() - 1).get("USERNAME"), completed.get(completed.size() - 1).get("IPADDRESS")));
	}

	@Test
	void chunksMustComeFromTheSessionThatStartedTheRecording() throws Exception {
		// startRecording sends chunks but never finishes, so the recording stays open and its
		// temporary file is still there.
		long id = startRecording("owner-session", "https://w1b.example.test/");
		File temp = new File(System.getProperty("server.dir"), "webSessionRecordingTemp/1/" + id + ".mp4");
		// The temp file's length before the foreign chunk; if it is unchanged afterwards, the
		// three bytes were not appended.
		long length = temp.length();
		JSONObject other = chunk(Map.of("sessionId", "other-session", "recordingId", id, "clientType", 1), new byte[] { 1, 2, 3 });
		assertEquals("Failed", other.getJSONObject("result").getString("status"));
		assertEquals(length, temp.length());
		// A finishing call from a session other than the owner must also fail, which leaves
		// ISMOVED false.
		JSONObject finishOther = chunk(Map.of("sessionId", "other-session", "recordingId", id, "isRecordingFinished", true, "clientType", 1), new byte[0]);
		assertEquals("Failed", finishOther.getJSONObject("result").getString("status"));
		assertEquals(false, recordingRow(id).get("ISMOVED"));
		// client type 19 is exempt from the session check
		assertEquals("Success", chunk(Map.of("sessionId", "agent", "recordingId", id, "clientType", 19), new byte[] { 1 }).getJSONObject("result").getString("status"));
		// A path-like recording id must fail even when it comes from the owning session.
		JSONObject badId = chunk(Map.of("sessionId", "owner-session", "recordingId", "../1", "clientType", 1), new byte[] { 1 });
		assertEquals("Failed", badId.getJSONObject("result").getString("status"));
	}

	@Test
	void w2PlaybackWholeByRangeAnd404OutsideTheRecordingFolder() throws Exception {
		long id = record("w2-session", "https://w2.example.test/");
		byte[] file = Files.readAllBytes(recordingFile(id).toPath());
		// The whole response body must equal the file on disk byte for byte.
		HttpResponse<byte[]> whole = CLIENT.send(request("admin", "/SessionRecordingServlet?RECORDING_ID=" + id).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, whole.statusCode());
		assertEquals("video/mp4", whole.headers().firstValue("Content-Type").orElse(""));
		assertArrayEquals(file, whole.body());
		// A Range of bytes=10-19 is inclusive, so ten bytes are expected: copyOfRange(file, 10,
		// 20) and a Content-Range of bytes 10-19/total.
		HttpResponse<byte[]> part = CLIENT.send(request("admin", "/SessionRecordingServlet?RECORDING_ID=" + id).header("Range", "bytes=10-19").GET().build(),
				HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(206, part.statusCode());
		assertEquals("bytes 10-19/" + file.length, part.headers().firstValue("Content-Range").orElse(""));
		assertArrayEquals(Arrays.copyOfRange(file, 10, 20), part.body());

		// the recording's file turned into a link to a file outside the recordings folder
		Path outside = Files.createTempFile("outside", ".mp4");
		// The file is deleted first because createSymbolicLink throws when the link path already
		// exists.
		Files.delete(recordingFile(id).toPath());
		Files.createSymbolicLink(recordingFile(id).toPath(), outside);
		// Counts the earlier Access Forbidden audits so the check below is relative: the link must
		// give 404 and add exactly one audit.
		long forbidden = audits("OP = ? AND REASON LIKE ?", "Access Forbidden", "%reading session recording%").size();
		assertEquals(404, CLIENT.send(request("admin", "/SessionRecordingServlet?RECORDING_ID=" + id).GET().build(), HttpResponse.BodyHandlers.discarding()).statusCode());
		assertEquals(forbidden + 1, audits("OP = ? AND REASON LIKE ?", "Access Forbidden", "%reading session recording%").size());
		// With no file at all, the servlet also answers 404.
		Files.delete(recordingFile(id).toPath());
		assertEquals(404, CLIENT.send(request("admin", "/SessionRecordingServlet?RECORDING_ID=" + id).GET().build(), HttpResponse.BodyHandlers.discarding()).statusCode());
	}

	@Test
	void w3w4ListViewAndRowActions() throws Exception {
		long id = record("w3-session", "https://w3.example.test/");
		// row picks the list-view row whose RECORDING_ID equals id; its menu holds one object per
		// action.
		JSONObject menu = row(view("admin", "ACWebsiteRecordedSession", Map.of()), "RECORDING_ID", id).getJSONObject("menu");
		assertEquals("javascript:playWebRecordedSession(" + id + ")", menu.getJSONObject("WebSessionPlayMenuItem").getString("onClickMethod"));
		// delete needs two holders of the delete role: admin alone is not enough
		JSONObject delete = menu.getJSONObject("WebSessionDeletePlayMenuItem");
		assertTrue(delete.getBoolean("isDisable"));
		assertTrue(delete.getString("onMouseOverMethod").contains("java.session.delete.required.admins"));
		// Grants the delete role to user2, so two accounts hold it, and the delete item must
		// become enabled.
		String grant = "INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT a.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount a JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID,"
				+ " AaaRole r WHERE l.NAME = 'user2' AND r.NAME = 'RemoteSessionRecording_Delete'";
		sql(grant);
		try {
			assertFalse(row(view("admin", "ACWebsiteRecordedSession", Map.of()), "RECORDING_ID", id).getJSONObject("menu").getJSONObject("WebSessionDeletePlayMenuItem").getBoolean("isDisable"));
		} finally {
			// Revokes the grant in finally, so later tests again see admin as the only holder of
			// the role.
			sql("DELETE FROM AaaAuthorizedRole WHERE ROLE_ID = (SELECT ROLE_ID FROM AaaRole WHERE NAME = 'RemoteSessionRecording_Delete')"
					+ " AND ACCOUNT_ID IN (SELECT a.ACCOUNT_ID FROM AaaAccount a JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID WHERE l.NAME = 'user2')");
		}
		// without its file the row shows "-" instead of the play action
		Files.delete(recordingFile(id).toPath());
		// The view is read again after the file is deleted, so the play item reflects the current
		// state.
		JSONObject play = row(view("admin", "ACWebsiteRecordedSession", Map.of()), "RECORDING_ID", id).getJSONObject("menu").getJSONObject("WebSessionPlayMenuItem");
		assertEquals("-", play.getString("value"));
		assertFalse(play.has("onClickMethod"));
	}

	@Test
	void w5DeleteRequestedByOneUserIsRejectedOrApprovedByAnother() throws Exception {
		// recordings kept under a linked folder whose real path differs in length
		Path real = Files.createTempDirectory("w5-real");
		// The link is named after the real folder plus a suffix, so the two paths differ in
		// length; resolveSibling puts it beside the real folder.
		Path link = Files.createSymbolicLink(real.resolveSibling(real.getFileName() + "-linked-recordings-folder"), real);
		// RECORDING_LOCATION points through the link, so recordings are written under
		// link/recordings.
		setting("RECORDING_LOCATION", link.resolve("recordings").toString());
		try {
			long id = record("w5-session", "https://w5.example.test/");
			assertTrue(recordingFile(id).exists());
			// user2 raises the request, and the endpoint answers the string true.
			assertEquals("true", api("user2", "/api/WebSessionUtils/raiseDeleteSessionPlayBackRequest", Map.of("recordingId", id)));
			assertEquals("Pending", recordingRow(id).get("PLAYSTATUS"));
			// The approval view hides the pending row from its requester and shows it to admin
			// with approve and reject actions.
			assertNull(row(view("user2", "WebsiteRecordedSessionDeleteApproval", Map.of()), "RECORDING_ID", id));
			JSONObject menu = row(view("admin", "WebsiteRecordedSessionDeleteApproval", Map.of()), "RECORDING_ID", id).getJSONObject("menu");
			assertEquals("javascript:deleteWebsiteRecordSession(" + id + ", true)", menu.getJSONObject("WebSessionPlayDeleteApproveMenuItem").getString("onClickMethod"));
			assertEquals("javascript:deleteWebsiteRecordSession(" + id + ", false)", menu.getJSONObject("WebSessionPlayDeleteRejectMenuItem").getString("onClickMethod"));

			// the requester cannot decide his own request
			assertEquals("false", api("user2", "/api/WebSessionUtils/handleApproveRejectStatusOfDelete", Map.of("recordingId", id, "isApprove", true)));
			assertEquals("Pending", recordingRow(id).get("PLAYSTATUS"));
			// a rejection answers false (nothing deleted) and clears the request
			assertEquals("false", api("admin", "/api/WebSessionUtils/handleApproveRejectStatusOfDelete", Map.of("recordingId", id, "isApprove", false)));
			// After a rejection, PLAYSTATUS is the empty string.
			assertEquals("", recordingRow(id).get("PLAYSTATUS"));
			assertTrue(recordingFile(id).exists());

			// A second request is raised so that approval can be tested from the Pending state.
			api("user2", "/api/WebSessionUtils/raiseDeleteSessionPlayBackRequest", Map.of("recordingId", id));
			assertEquals("true", api("admin", "/api/WebSessionUtils/handleApproveRejectStatusOfDelete", Map.of("recordingId", id, "isApprove", true)));
			assertEquals("Deleted", recordingRow(id).get("PLAYSTATUS"));
			// Approval keeps the row but sets PLAYSTATUS to Deleted and LENGTH to the string 0,
			// and removes the file.
			assertEquals("0", recordingRow(id).get("LENGTH"));
			assertFalse(recordingFile(id).exists());
			assertFalse(rows("SELECT AUDITID FROM Ptrx_UserAudit WHERE OPERATIONNAME = 'Website Recording Deleted' AND USERNAME = 'admin'").isEmpty());
		} finally {
			// Setting null restores the default recording location for the tests that follow.
			setting("RECORDING_LOCATION", null);
		}
	}

	@Test
	void w6OpenRecordingsAreFinishedOnLogoutAndByTheScheduledTask() throws Exception {
		long closedOnLogout = startRecording("w6-logout", "https://w6.example.test/");
		// moveAllUnclosedSessions, given the session id, closes that session's open recordings the
		// way logout does.
		api("admin", "/api/WebSessionUtils/moveAllUnclosedSessions", Map.of("sessionid", "w6-logout"));
		assertEquals(true, recordingRow(closedOnLogout).get("ISMOVED"));
		assertTrue(recordingFile(closedOnLogout).exists());

		long stale = startRecording("w6-stale", "https://w6.example.test/");
		long recent = startRecording("w6-recent", "https://w6.example.test/");
		// Sets LAST_MODIFIED_TIME 600,000 ms (ten minutes) back, which makes this recording stale;
		// recent keeps the current time and must stay open.
		sql("UPDATE AMP_WebsiteRecordedSessionInfo SET LAST_MODIFIED_TIME = ? WHERE RECORDING_ID = ?", new Timestamp(System.currentTimeMillis() - 600_000L), stale);
		WebsiteSessionRecordingUploadTask task = new WebsiteSessionRecordingUploadTask();
		assertFalse(task.executePMPTask(424242L)); // not a scheduled run: nothing happens
		assertEquals(false, recordingRow(stale).get("ISMOVED"));
		// A zero delay runs the task at once, and the one-hour period keeps it from repeating
		// during the test.
		Long schedule = PasstrixAPIFactory.getSchedulerAPI().schedule(task, 0, 1, TimeUnit.HOURS);
		try {
			// Polls for up to about 20 seconds, because the scheduled run happens on another
			// thread.
			waitFor("stale recording moved", () -> Boolean.TRUE.equals(recordingRow(stale).get("ISMOVED")));
		} finally {
			// Unschedules in finally so the task cannot run during later tests.
			PasstrixAPIFactory.getSchedulerAPI().unschedule(schedule);
		}
		assertTrue(recordingFile(stale).exists());
		assertEquals(false, recordingRow(recent).get("ISMOVED"));
	}

	@Test
	void w9BackupCopyAndPurge() throws Exception {
		Path backup = Files.createTempDirectory("w9-backup");
		// before is recorded while no backup location is set, so only the copy call further down
		// can back it up.
		long before = record("w9-session", "https://w9.example.test/");
		setting("BACKUP_REC_SESSION_LOCATION", backup.toString());
		try {
			// With a backup location set, finishing a recording copies it to the backup path
			// straight away.
			long backedUp = record("w9-session", "https://w9.example.test/");
			assertEquals(true, recordingRow(backedUp).get("BACKUP_STATUS"));
			// constructFileName(id, true) gives the backup path and constructFileName(id, false)
			// the primary one.
			assertTrue(new File(com.calvodex.amp.websessionrecording.utils.WebSessionUtils.constructFileName(backedUp, true)).exists());

			// a recording of no site is not copied
			long noSite = record("w9-session", "https://w9.example.test/");
			// Clears the site and the backup flag, and the file is rewritten at the primary path,
			// so the missing site is the only thing that can keep it out of the copy.
			sql("UPDATE AMP_WebsiteRecordedSessionInfo SET RESOURCE_URL = NULL, BACKUP_STATUS = FALSE WHERE RECORDING_ID = ?", noSite);
			Files.createDirectories(recordingFile(noSite).toPath().getParent());
			Files.write(recordingFile(noSite).toPath(), new byte[] { 1 });
			String primary = com.adventnet.passtrix.PMPUtils.getRecordingFolder(false);
			// Copies from the primary folder to the secondary one without a location change; this
			// must back up before and skip noSite.
			api("admin", "/api/WebSessionUtils/copyWebSessionsFromPrimToSec", Map.of("newLocation", com.adventnet.passtrix.PMPUtils.getRecordingFolder(true),
					"oldLocation", primary, "isSecondary", true, "isLocationChange", false));
			assertEquals(true, recordingRow(before).get("BACKUP_STATUS"));
			assertTrue(new File(com.calvodex.amp.websessionrecording.utils.WebSessionUtils.constructFileName(before, true)).exists());
			assertEquals(false, recordingRow(noSite).get("BACKUP_STATUS"));
			assertFalse(new File(com.calvodex.amp.websessionrecording.utils.WebSessionUtils.constructFileName(noSite, true)).exists());

			// a site's backup folder that leads outside the backup location gets no copy, but the recording is still moved
			Path outside = Files.createTempDirectory("w9-outside");
			// Links this site's backup folder to a directory outside the backup location before
			// its recording finishes.
			Files.createSymbolicLink(Files.createDirectories(backup.resolve("WEBSITE_SESSION_RECORDING")).resolve("w9-linked.example.test"), outside);
			long refused = record("w9-session", "https://w9-linked.example.test/");
			// The three values are compared as one list, so a failure shows all of them together.
			assertEquals(List.of(true, false, "00:03"), List.of(recordingRow(refused).get("ISMOVED"), recordingRow(refused).get("BACKUP_STATUS"), recordingRow(refused).get("LENGTH")));
			assertTrue(recordingFile(refused).exists());
		} finally {
			// Clears the backup location in finally, so the purge below and later tests run
			// without one.
			setting("BACKUP_REC_SESSION_LOCATION", null);
		}

		long old = record("w9-purge", "https://w9.example.test/");
		File oldFile = recordingFile(old);
		// 40 × 86,400,000 ms puts old forty days back, past the 30-day purge period set next;
		// young keeps the current time.
		sql("UPDATE AMP_WebsiteRecordedSessionInfo SET LAST_MODIFIED_TIME = ? WHERE RECORDING_ID = ?", new Timestamp(System.currentTimeMillis() - 40L * 86_400_000L), old);
		long young = record("w9-purge", "https://w9.example.test/");
		setting("RecordedSessionsAudit_PURGE_DAYS", "30");
		try {
			// The purge runs before finally clears the purge-days setting.
			api("admin", "/api/WebSessionUtils/purgeWebRecordedSessionAuditForAllOrgs", Map.of());
		} finally {
			setting("RecordedSessionsAudit_PURGE_DAYS", null);
		}
		assertFalse(oldFile.exists());
		// The purge deletes the file and nulls LENGTH but keeps the row.
		assertNull(recordingRow(old).get("LENGTH"));
		assertTrue(recordingFile(young).exists());
		assertEquals("00:03", recordingRow(young).get("LENGTH"));
	}

	@Test
	void w10PolicyChecks() throws Exception {
		// the configured sites: AmpTestBase sets extension.webSessionRecording.configuredUrls before the start
		assertEquals("true", api("admin", "/api/WebSessionUtils/isUrlConfigured", Map.of("urlToCheck", "https://intranet.example.test/home")));
		// A path under a configured site and a second configured host both answer true; an
		// unlisted host answers false.
		assertEquals("true", api("admin", "/api/WebSessionUtils/isUrlConfigured", Map.of("urlToCheck", "https://crm.apps.example.test/")));
		assertEquals("false", api("admin", "/api/WebSessionUtils/isUrlConfigured", Map.of("urlToCheck", "https://other.example.test/")));

		// Only element 0, the resource id, is used from the answer.
		long[] ids = resourceWithAccount("w10-site", "Linux", "10.0.0.10", "w10", 1L);
		// Enables recording and duplicate-tab blocking for this resource, so the global switch
		// alone decides the answers that follow.
		sql("INSERT INTO AMP_WebsiteRecordingResourceConfig (RESOURCE_ID, RECORDING_ENABLED, DISABLE_DUPLICATE_TAB) VALUES (?, TRUE, TRUE)", ids[0]);
		Map<String, ?> resource = Map.of("resourceId", ids[0]);
		// With the global switch off, all three calls answer false despite the resource's config
		// row.
		setting("WEB_SESSION_RECORDING", "false");
		assertEquals("false", api("admin", "/api/WebSessionUtils/isWebSessionRecordingEnabledForResource", resource));
		assertEquals("false", api("admin", "/api/WebSessionUtils/isDuplicateTabDisabled", resource));
		assertEquals("false", api("admin", "/api/WebSessionUtils/isSessionRecordingEnableGlobally", Map.of("isGateway", false)));
		setting("WEB_SESSION_RECORDING", "true");
		try {
			assertEquals("true", api("admin", "/api/WebSessionUtils/isWebSessionRecordingEnabledForResource", resource));
			assertEquals("true", api("admin", "/api/WebSessionUtils/isDuplicateTabDisabled", resource));
			assertEquals("true", api("admin", "/api/WebSessionUtils/isSessionRecordingEnableGlobally", Map.of("isGateway", false)));
			// Gateway requests answer false even when the switch is on.
			assertEquals("false", api("admin", "/api/WebSessionUtils/isSessionRecordingEnableGlobally", Map.of("isGateway", true)));
			sql("UPDATE AMP_WebsiteRecordingResourceConfig SET DISABLE_DUPLICATE_TAB = FALSE WHERE RESOURCE_ID = ?", ids[0]);
			assertEquals("false", api("admin", "/api/WebSessionUtils/isDuplicateTabDisabled", resource));
			// A resource id with no config row answers false.
			assertEquals("false", api("admin", "/api/WebSessionUtils/isWebSessionRecordingEnabledForResource", Map.of("resourceId", ids[0] + 999_999)));
		} finally {
			setting("WEB_SESSION_RECORDING", null);
		}

		// admin must hold every checked permission, and user2 must hold neither of the two checked
		// below.
		JSONObject admin = new JSONObject(api("admin", "/api/WebSessionUtils/getWebSessionRecordingViewPermissions", Map.of("userId", userId("admin"))));
		assertTrue(admin.getBoolean("configureRecordingGlobal") && admin.getBoolean("remoteSessionRecording") && admin.getBoolean("isAuditScopeAllowed"));
		JSONObject other = new JSONObject(api("admin", "/api/WebSessionUtils/getWebSessionRecordingViewPermissions", Map.of("userId", userId("user2"))));
		assertFalse(other.getBoolean("configureRecordingGlobal") || other.getBoolean("remoteSessionRecording"));
	}
}
