// Stand-in for the host's password helper: favourite (Ptrx_FavouritePasswords) and recent (Ptrx_RecentPasswords) passwords, display timers.
package com.adventnet.passtrix.utils;

import com.adventnet.passtrix.PMPUtils;

public class PasswordUtils {
	/** Marks the account's password a favourite of the user (no change when it already is). */
	public static void setFavouritePassword(Long accountId, Long userId) {
		QueryUtil.execute("MERGE INTO Ptrx_FavouritePasswords (ACCOUNTID, USERID) KEY (ACCOUNTID, USERID) VALUES (?, ?)", accountId, userId);
	}

	public static void removeFavouritePassword(Long accountId, Long userId) {
		QueryUtil.execute("DELETE FROM Ptrx_FavouritePasswords WHERE ACCOUNTID = ? AND USERID = ?", accountId, userId);
	}

	/** Records that the user just used the account's password. */
	public static void setRecentPassword(Long accountId, Long userId) {
		QueryUtil.execute("MERGE INTO Ptrx_RecentPasswords (USERID, ACCOUNTID, ACCESSEDTIME) KEY (USERID, ACCOUNTID) VALUES (?, ?, CURRENT_TIMESTAMP)", userId, accountId);
	}

	/** Seconds a retrieved password stays shown: setting PASSWORD_DISPLAY_TIME, default "30". */
	public static String getPasswordDisplayTime() {
		String value = PMPUtils.getConfiguration("PASSWORD_DISPLAY_TIME");
		return value == null || value.trim().isEmpty() ? "30" : value.trim();
	}

	/** Seconds before a copied password is cleared from the clipboard: setting PASSWORD_CLEAR_TIME, default "30". */
	public static String getPasswordClearTime() {
		String value = PMPUtils.getConfiguration("PASSWORD_CLEAR_TIME");
		return value == null || value.trim().isEmpty() ? "30" : value.trim();
	}
}
