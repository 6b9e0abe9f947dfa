// Stand-in for the host's password action notice: logs the notice to the account's resource owner and hands the account to the module's notification listener.
package com.adventnet.passtrix.tasks;

import com.adventnet.passtrix.utils.QueryUtil;
import com.calvodex.amp.NotificationListener;

import java.sql.Timestamp;
import java.util.logging.Logger;

public class PasswordActionNotify {
	private static final Logger LOGGER = Logger.getLogger(PasswordActionNotify.class.getName());

	/** Logs that action (e.g. PASS_ACCESSED) happened on the account, for its resource owner. */
	public static void updatePasswordAction(Long accountId, String action, String newValue, String operatedBy, String ipAddress, long time, String reason) {
		String owner = QueryUtil.queryString("SELECT l.NAME FROM Ptrx_Account a JOIN Ptrx_Owner o ON o.RESOURCEID = a.RESOURCEID"
				+ " JOIN AaaLogin l ON l.USER_ID = o.USERID WHERE a.ACCOUNTID = ?", accountId);
		LOGGER.info("password action " + action + " on account " + accountId + " by " + operatedBy + " from " + ipAddress + " at "
				+ new Timestamp(time) + " reason=" + reason + " notify owner=" + owner);
		NotificationListener listener = NotificationListener.getListener();
		if (listener != null) {
			listener.connectionChanged(accountId);
		}
	}
}
