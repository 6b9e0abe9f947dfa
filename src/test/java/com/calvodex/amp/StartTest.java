/*
 * Checks the state the program leaves after startup: the default password rule spans lengths 1 to
 * 50, the host's access object stays null, and the HTTPS gateway both reports and accepts
 * connections on the port taken from the https.gateway.port property. It also checks that the
 * gateway settings API answers admin with port 9293 and refuses an unknown user with 401.
 */
package com.calvodex.amp;

import com.adventnet.passtrix.discovery.AMPConnector;
import com.calvodex.amp.proxyServer.HttpJumpServerUtil;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.net.Socket;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class StartTest extends AmpTestBase {

	@Test
	void startCreatesDefaultRuleOpensGatewayAndServesApi() throws Exception {
		Map<String, Object> rule = rows("SELECT MINLENGTH, MAXLENGTH FROM Ptrx_PasswordRule").get(0);
		assertEquals(List.of(1, 50), List.of(((Number) rule.get("MINLENGTH")).intValue(), ((Number) rule.get("MAXLENGTH")).intValue()));
		// the licence refuses, so AmpService leaves the host's access object unset
		assertNull(AMPConnector.ampAccess);
		assertTrue(HttpJumpServerUtil.isJumpServerRunning(true));
		// A real TCP connect shows the port is listening, not merely recorded as running.
		try (Socket socket = new Socket("127.0.0.1", HttpJumpServerUtil.getJumpServerPort(true).intValue())) {
			assertTrue(socket.isConnected());
		}
		assertEquals(Integer.parseInt(System.getProperty("https.gateway.port")), HttpJumpServerUtil.getJumpServerPort(true));

		JSONObject settings = new JSONObject(api("admin", "/api/AMPUtils/getGatewaySettings", Map.of()));
		assertEquals("9293", settings.getJSONObject("data").getString("port"));
		assertEquals(401, post("nobody", "/api/AMPUtils/getGatewaySettings", Map.of()).statusCode());
	}
}
