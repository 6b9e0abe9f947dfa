package com.calvodex.amp;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.passtrix.discovery.AMPConnector;
import com.adventnet.passtrix.edition.FeatureEditionMapper;
import com.calvodex.amp.proxyServer.HttpJumpServerUtil;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.net.Socket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class StartTest extends AmpTestBase {

	@Test
	void startCreatesDefaultRuleOpensGatewayAndServesApi() throws Exception {
		try (Connection conn = RelationalAPI.getInstance().getConnection();
				ResultSet rs = conn.createStatement().executeQuery("SELECT MINLENGTH, MAXLENGTH FROM Ptrx_PasswordRule")) {
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
			assertEquals(50, rs.getInt(2));
		}
		assertTrue(HttpJumpServerUtil.isJumpServerRunning(true));
		try (Socket socket = new Socket("127.0.0.1", HttpJumpServerUtil.getJumpServerPort(true).intValue())) {
			assertTrue(socket.isConnected());
		}
		assertEquals(Integer.parseInt(System.getProperty("https.gateway.port")), HttpJumpServerUtil.getJumpServerPort(true));

		JSONObject settings = new JSONObject(api("admin", "/api/AMPUtils/getGatewaySettings", Map.of()));
		assertEquals("9293", settings.getJSONObject("data").getString("port"));
		assertEquals(401, post("nobody", "/api/AMPUtils/getGatewaySettings", Map.of()).statusCode());
	}

	@Test
	void licensedBlockStaysRefused() {
		assertFalse(FeatureEditionMapper.isRAMLicensed());
		assertNull(AMPConnector.ampAccess);
	}
}
