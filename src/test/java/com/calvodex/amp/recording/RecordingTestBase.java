/*
 * Builds recordings through the real HTTP endpoint. A 3-second webm is made once with ffmpeg and
 * cached, split into thirds and sent as chunks; a finishing chunk then makes the server convert
 * and move the recording. Further helpers find the recording file, read its database row, switch
 * external storage off and poll for asynchronous results. startRecording has to come first,
 * because only the first chunk's answer gives the recording id that every later chunk needs.
 */
package com.calvodex.amp.recording;

import com.calvodex.amp.AmpTestBase;
import com.calvodex.amp.websessionrecording.utils.WebSessionUtils;
import org.json.JSONObject;

import java.io.File;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Records through the program as the recording browser does: chunks to the /api dispatcher, a real webm made by ffmpeg. */
abstract class RecordingTestBase extends AmpTestBase {
	/**
	 * Cached for the whole JVM and guarded by the synchronized getter.
	 */
	private static byte[] webm;

	/** A 3-second webm from ffmpeg's test source. */
	static synchronized byte[] webm() throws Exception {
		if (webm == null) {
			Path file = Files.createTempFile("rec", ".webm");
			// ffmpeg's 64x48 test pattern at 10 fps for 3 seconds, encoded with libvpx; the file
			// stays small enough to send in a few requests.
			run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=64x48:rate=10", "-t", "3", "-c:v", "libvpx", file.toString());
			webm = Files.readAllBytes(file);
		}
		return webm;
	}

	static String run(String... command) throws Exception {
		// Error output is merged into stdout so failures show ffmpeg's messages. The output is
		// read in full before waitFor, so the process cannot block on a full pipe.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		// A nonzero exit code fails the test with the captured output as the message.
		assertEquals(0, process.waitFor(), out);
		return out;
	}

	/** One chunk to storeRecordedSession; the parameters go in the query string, the chunk in the body. */
	static JSONObject chunk(Map<String, ?> params, byte[] data) throws Exception {
		HttpResponse<String> response = CLIENT.send(request("admin", "/api/WebSessionUtils/storeRecordedSession?" + form(params))
				.header("Content-Type", "application/octet-stream").POST(HttpRequest.BodyPublishers.ofByteArray(data)).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode(), response.body());
		// Answers the operation object, which holds result.status and, on the first chunk,
		// details.recordingId.
		return new JSONObject(response.body()).getJSONObject("operation");
	}

	/** Starts a recording of url in session sessionId with the first third of the webm, then sends the rest; answers its id. */
	static long startRecording(String sessionId, String url) throws Exception {
		byte[] data = webm();
		// Integer division: a 3001-byte file gives third = 1000 and chunks of 1000, 1000 and 1001
		// bytes, so the last chunk takes the remainder.
		int third = data.length / 3;
		// Only the first chunk carries recordingUrl and origin; it creates the row and answers the
		// new id.
		JSONObject first = chunk(Map.of("sessionId", sessionId, "recordingUrl", url, "origin", 2, "clientType", 1), Arrays.copyOf(data, third));
		String id = first.getJSONObject("details").getString("recordingId");
		chunk(Map.of("sessionId", sessionId, "recordingId", id, "clientType", 1), Arrays.copyOfRange(data, third, 2 * third));
		chunk(Map.of("sessionId", sessionId, "recordingId", id, "clientType", 1), Arrays.copyOfRange(data, 2 * third, data.length));
		return Long.parseLong(id);
	}

	static long record(String sessionId, String url) throws Exception {
		long id = startRecording(sessionId, url);
		// An empty chunk with isRecordingFinished triggers conversion and the move; its status
		// must be Success.
		JSONObject done = chunk(Map.of("sessionId", sessionId, "recordingId", id, "isRecordingFinished", true, "clientType", 1), new byte[0]);
		assertEquals("Success", done.getJSONObject("result").getString("status"));
		return id;
	}

	static File recordingFile(long id) {
		return new File(WebSessionUtils.constructFileName(id, false));
	}

	static Map<String, Object> recordingRow(long id) throws Exception {
		// get(0) throws if no row exists for the id.
		return rows("SELECT * FROM AMP_WebsiteRecordedSessionInfo WHERE RECORDING_ID = ?", id).get(0);
	}

	static void storageOff() throws Exception {
		sql("UPDATE AMP_WebSessionStorageAppDetails SET STATUS = FALSE");
	}

	static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// Polls up to 100 times, 200 ms apart, for about 20 seconds, and stops early once the
		// condition holds.
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(200);
		}
		// Checks once more after the loop, so a timeout fails with the awaited description as its
		// message.
		assertTrue(condition.call(), what);
	}
}
