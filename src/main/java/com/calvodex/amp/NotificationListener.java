/*
 * Keeps one process-wide listener in a static field and, on a connection change, pushes a refresh
 * request naming the account and its tile.
 */
package com.calvodex.amp;

import com.calvodex.amp.utils.AMPNotificationUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Turns connection events into tile updates on the "ConnectionSocket" push endpoint. The module
 * start (AmpService) creates and initializes one listener; code that changes a connection's state
 * (access request, check-out, check-in, session) reaches it through getListener().
 */
public class NotificationListener {

	private static Logger logger = Logger.getLogger(NotificationListener.class.getName());

	/**
	 * The field is volatile so that the listener set at module start is visible to request threads
	 * that read it without locking.
	 */
	private static volatile NotificationListener listener;

	public NotificationListener() {
	}

	/**
	 * Registers this listener for connection events; a later initialize() replaces the earlier one.
	 */
	public void initialize() {
		// Only the reference is stored; callers of getListener must handle null until this runs.
		listener = this;
		logger.log(Level.INFO, "AMP notification listener registered");
	}

	/**
	 * The registered listener, or null before the module has started.
	 */
	public static NotificationListener getListener() {
		return listener;
	}

	/**
	 * The connection (account) changed: every client showing its tile is asked to fetch the
	 * current tile model, which it gets for its own user. A failed push is only logged.
	 */
	public void connectionChanged(Long accountId) {
		try {
			JSONObject tileModel = new JSONObject();
			tileModel.put("ACCOUNT_ID", accountId);
			// The element id matches the ELEMENT_ID of the SQL and VNC models, e.g. account 42
			// gives CONN_42.
			tileModel.put("ELEMENT_ID", "CONN_" + accountId);
			AMPNotificationUtils.requestForCurrentModel(tileModel);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while pushing the tile update of account " + accountId, e);
		}
	}
}
