/*
 * Decides whether a gateway request may go on. A null target id or an empty SSO value fails at
 * once; otherwise the target id must map to a resource id, and only then is the SSO user model
 * fetched and its isActive flag read.
 */
package com.calvodex.amp.proxyServer;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * A request through the HTTP gateway is valid when its target connection exists and the SSO login
 * session it carries is still active.
 */
public class TargetConnectionValidator {

	private static Logger logger = Logger.getLogger(TargetConnectionValidator.class.getName());

	/**
	 * False for a null id or SSO value, an unknown target, a session that is missing or no longer
	 * active, and on any error.
	 */
	public static boolean isValid(Long targetId, String ssoId) {
		if (targetId == null || ssoId == null || ssoId.isEmpty()) {
			return false;
		}
		try {
			// Checked before the user model, so an unknown target never triggers the session
			// lookup.
			if (HttpsTargetConnectionUtil.getResourceIdFromTargetId(targetId) == null) {
				logger.log(Level.FINE, "[TargetConnectionValidator]: no target connection - " + targetId);
				return false;
			}
			JSONObject userModel = HttpsTargetConnectionUtil.getUserModel(ssoId);
			// optBoolean answers false when isActive is absent or cannot be read as a boolean, so
			// a model without the flag counts as inactive.
			return userModel.optBoolean("isActive", false);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "[TargetConnectionValidator]: validation failed", e);
			return false;
		}
	}
}
