// Stand-in for the host's agent password reset handler: counts of agent password operations from Ptrx_AgentOperation.
package com.adventnet.passtrix;

public class AgentPasswordResetHandler {

	/** Agent operations ("CHANGEPASSWORD", "VERIFYPASSWORD") in the given status ("NOT_STARTED", "SUCCESS" …) on resources the user owns. */
	public static int getNoOfAgentOperation(Long userId, String operation, String status) {
		return PMPUtils.queryLong("SELECT COUNT(*) FROM Ptrx_AgentOperation g JOIN Ptrx_Account a ON a.ACCOUNTID = g.ACCOUNTID"
				+ " JOIN Ptrx_Owner o ON o.RESOURCEID = a.RESOURCEID WHERE o.USERID = ? AND g.OPERATION = ? AND g.STATUS = ?", userId, operation, status).intValue();
	}
}
