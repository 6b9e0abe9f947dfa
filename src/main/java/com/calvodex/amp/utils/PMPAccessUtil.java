/*
 * Holds one eagerly created instance, reachable only through getInstance because the constructor
 * is private.
 */
package com.calvodex.amp.utils;

/**
 * The module's access object that the host keeps in AMPConnector.ampAccess once the module is
 * licensed. One instance per server.
 */
public class PMPAccessUtil {

	private static final PMPAccessUtil INSTANCE = new PMPAccessUtil();

	private PMPAccessUtil() {
	}

	public static PMPAccessUtil getInstance() {
		return INSTANCE;
	}
}
