// Stand-in for the host's access control (password check-out approval): per-resource access control and the users' requests, read from Ptrx_AccessControl and Ptrx_RequestRelease.
package com.adventnet.passtrix;

public class AccessControlUtils {

	/** The states of a user's request for a password (Ptrx_RequestRelease.STATUS); 0 when the user has none. */
	public enum AccessControlState {
		NOT_REQUESTED((byte) 0), PASSWORD_CAN_BE_USED((byte) 3);

		public final byte stateIndentificationNumber;

		AccessControlState(byte stateIndentificationNumber) {
			this.stateIndentificationNumber = stateIndentificationNumber;
		}
	}

	/** Whether access control is on for the resource. */
	public static boolean isAccessControlAllowed(Long resourceId) {
		return PMPUtils.queryLong("SELECT COUNT(*) FROM Ptrx_AccessControl WHERE RESOURCEID = ? AND STATUS = TRUE", resourceId) > 0;
	}

	/** The access control entry (its resource id) governing the account; null when its resource has none. */
	public static Long getAccessControlId(Long accountId) {
		return PMPUtils.queryLong("SELECT c.RESOURCEID FROM Ptrx_Account a JOIN Ptrx_AccessControl c ON c.RESOURCEID = a.RESOURCEID WHERE a.ACCOUNTID = ?", accountId);
	}

	/** A request is needed when the access control entry is on and the user does not own the resource. */
	public static boolean isRequestRequired(Long accessControlId, Long resourceId, Long userId) {
		if (accessControlId == null || !isAccessControlAllowed(accessControlId)) {
			return false;
		}
		Long ownerId = PMPUtils.queryLong("SELECT USERID FROM Ptrx_Owner WHERE RESOURCEID = ?", resourceId);
		return userId == null || !userId.equals(ownerId);
	}

	/** The state of the user's latest request for the password; NOT_REQUESTED (0) when there is none. */
	public static byte getRequestStatus(Long passwordId, Long userId) {
		Long status = PMPUtils.queryLong("SELECT STATUS FROM Ptrx_RequestRelease WHERE PASSWDID = ? AND USER_ID = ? ORDER BY REQUESTEDTIME DESC, REQUESTID DESC",
				passwordId, userId);
		return status == null ? AccessControlState.NOT_REQUESTED.stateIndentificationNumber : status.byteValue();
	}

	/**
	 * Requests waiting for the user's approval: on resources the user owns, or every waiting request for a holder of the
	 * AccessControl_Authorize feature role.
	 */
	public static int getAdminPasswordRequests(Long userId) {
		if (AMPPMPIntegUtil.isUserWithFeatureRole(userId, "AccessControl_Authorize")) {
			return PMPUtils.queryLong("SELECT COUNT(*) FROM Ptrx_RequestRelease WHERE STATUS = 1").intValue();
		}
		return PMPUtils.queryLong("SELECT COUNT(*) FROM Ptrx_RequestRelease q JOIN Ptrx_Account a ON a.PASSWDID = q.PASSWDID"
				+ " JOIN Ptrx_Owner o ON o.RESOURCEID = a.RESOURCEID WHERE q.STATUS = 1 AND o.USERID = ?", userId).intValue();
	}

	/** Requests to manage other organisations; with one organisation (MSP off) there are none to approve. */
	public static int getOrganizationRequestsForAdmin(Long userId) {
		return 0;
	}
}
