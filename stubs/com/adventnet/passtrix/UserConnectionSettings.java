// Stand-in for the host's per-user connection settings: the user's own RDP keyboard layout from the user options.
package com.adventnet.passtrix;

import org.json.JSONObject;

public class UserConnectionSettings {

	public static class UserConnectionDbUtil {
		/** {"status": true, "keyboard": layout} when the user saved a keyboard layout (user option RDP_KEYBOARD_LAYOUT); {"status": false} otherwise. */
		public static JSONObject getUserConnectionModel(Long userId) {
			JSONObject model = new JSONObject();
			String keyboard = PMPUtils.queryString("SELECT OPTION_VALUE FROM Ptrx_UserOptions WHERE USER_ID = ? AND OPTION_NAME = ?", userId, "RDP_KEYBOARD_LAYOUT");
			model.put("status", keyboard != null);
			if (keyboard != null) {
				model.put("keyboard", keyboard);
			}
			return model;
		}
	}
}
