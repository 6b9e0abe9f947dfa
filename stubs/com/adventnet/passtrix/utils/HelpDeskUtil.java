// Stand-in for the host's help-desk integration: off unless setting HELPDESK_INTEGRATION is "true"; tickets checked in Ptrx_HelpDeskTicket.
package com.adventnet.passtrix.utils;

import com.adventnet.passtrix.PMPUtils;

import java.util.HashMap;

public class HelpDeskUtil {
	/** Setting HELPDESK_INTEGRATION. */
	public static boolean isHelpDeskIntegrateConfigured() {
		return PMPUtils.isSettingEnabled("HELPDESK_INTEGRATION");
	}

	/** Users are asked for a ticket when retrieving a password while the integration is on. */
	public static boolean isHelpDeskRetrieve(Long userId) {
		return isHelpDeskIntegrateConfigured();
	}

	/** A valid ticket is required for retrieval: integration on and the user's NORETRIEVALHELPDESK option (else the setting). */
	public static boolean isRetrievalHelpDeskEnabled(Long userId) {
		return isHelpDeskIntegrateConfigured() && PMPUtils.isUserOptionEnabled(userId, "NORETRIEVALHELPDESK");
	}

	/** As isRetrievalHelpDeskEnabled, or the account's resource requires help-desk approval (Ptrx_AccessControl.HELPDESK_APPROVAL). */
	public static boolean isRetrievalHelpDeskEnabledOnAccount(Long userId, Long accountId) {
		if (!isHelpDeskIntegrateConfigured()) {
			return false;
		}
		return isRetrievalHelpDeskEnabled(userId) || QueryUtil.queryValue("SELECT 1 FROM Ptrx_AccessControl c JOIN Ptrx_Account a ON a.RESOURCEID = c.RESOURCEID"
				+ " WHERE a.ACCOUNTID = ? AND c.HELPDESK_APPROVAL = TRUE", accountId) != null;
	}

	/**
	 * Checks a ticket for a password (account) retrieval. HDACCESS: the help desk could be asked (integration on).
	 * RESULT: the ticket exists, is OPEN, and is not tied to another requester or account. AUDITREASON: why, for the audit.
	 */
	public static HashMap checkViewHelpDesk(String ticketId, Long passwordId, Long userId, String reason) {
		HashMap<String, Object> result = new HashMap<>();
		boolean configured = isHelpDeskIntegrateConfigured();
		result.put("HDACCESS", configured);
		boolean valid = false;
		String auditReason;
		if (!configured) {
			auditReason = I18NUtil.getMsg("java.HelpDeskUtil.not_configured");
		} else if (ticketId == null || ticketId.trim().isEmpty()) {
			auditReason = I18NUtil.getMsg("java.HelpDeskUtil.ticket_not_entered");
		} else {
			String status = QueryUtil.queryString("SELECT STATUS FROM Ptrx_HelpDeskTicket WHERE TICKET_ID = ?"
					+ " AND (REQUESTER_ID IS NULL OR REQUESTER_ID = ?) AND (ACCOUNTID IS NULL OR ACCOUNTID IN (SELECT ACCOUNTID FROM Ptrx_Account WHERE PASSWDID = ?))",
					ticketId.trim(), userId, passwordId);
			if (status == null) {
				auditReason = I18NUtil.getMsg("java.HelpDeskUtil.ticket_invalid", ticketId.trim());
			} else if (!"OPEN".equalsIgnoreCase(status)) {
				auditReason = I18NUtil.getMsg("java.HelpDeskUtil.ticket_not_open", ticketId.trim(), status);
			} else {
				valid = true;
				auditReason = I18NUtil.getMsg("java.HelpDeskUtil.ticket_valid", ticketId.trim());
			}
		}
		result.put("RESULT", valid);
		result.put("AUDITREASON", auditReason);
		return result;
	}
}
