// Stand-in for the host's audit helper: the operation registry (PTRX_AUDIT_OPERATION), login sessions, purge settings and task audits.
package com.adventnet.passtrix;

import java.sql.Timestamp;
import java.util.logging.Logger;

public class AuditUtils {
	private static final Logger LOGGER = Logger.getLogger(AuditUtils.class.getName());

	/** Makes an operation known to the registry (audited, no notification) unless it is already; returns its id. */
	public static Long registerOperation(String operationName) {
		Long id = getAuditOperationTypeId(operationName);
		if (id == null) {
			try {
				id = PMPUtils.insert("INSERT INTO PTRX_AUDIT_OPERATION (OPERATION_NAME) VALUES (?)", operationName);
			} catch (IllegalStateException e) {
				// registered meanwhile by another thread
				id = getAuditOperationTypeId(operationName);
				if (id == null) {
					throw e;
				}
			}
		}
		return id;
	}

	/** The registry id of an operation; null when it is not registered. */
	public static Long getAuditOperationTypeId(String operationName) {
		return PMPUtils.queryLong("SELECT OPERATION_ID FROM PTRX_AUDIT_OPERATION WHERE OPERATION_NAME = ?", operationName);
	}

	/** Whether the operation is audited (isNotify false) or notified by mail (isNotify true); false when unregistered. */
	public static boolean getAuditStatus(String operationName, String auditType, boolean isNotify) {
		return getFlag(operationName, isNotify ? "NOTIFY" : "OPERATION_STATUS");
	}

	/** Whether the operation is forwarded to the channel "SYSLOG" or "SNMPTRAP"; false when unregistered. */
	public static boolean getAuditStatus(String operationName, String auditType, String channel) {
		if (!"SYSLOG".equals(channel) && !"SNMPTRAP".equals(channel)) {
			throw new IllegalArgumentException("unknown audit channel " + channel);
		}
		return getFlag(operationName, channel);
	}

	private static boolean getFlag(String operationName, String column) {
		Object value = PMPUtils.queryValue("SELECT " + column + " FROM PTRX_AUDIT_OPERATION WHERE OPERATION_NAME = ?", operationName);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue() != 0;
		}
		return value != null && "true".equalsIgnoreCase(value.toString());
	}

	/** The global notification switch of an audit type ("true"/"false"), setting <auditType>_NOTIFY; null when unset. */
	public static String getAuditNotify(String auditType) {
		return PMPUtils.getConfiguration(auditType + "_NOTIFY");
	}

	/** The login session id (AaaAccHttpSession.SESSION_ID) of an SSO cookie value; null when there is none. */
	public static Long getSessionIdFromSSO(String ssoId) {
		if (ssoId == null) {
			return null;
		}
		return PMPUtils.queryLong("SELECT SESSION_ID FROM AaaAccHttpSession WHERE SSO_ID = ?", ssoId);
	}

	/**
	 * Days after which entries of an audit are purged (setting <auditType>_PURGE_DAYS); null when no
	 * purge is set. The flag (days asked for) does not change the answer here.
	 */
	public static String getAuditPurgeDateFormat(String auditType, boolean inDays) {
		return PMPUtils.getConfiguration(auditType + "_PURGE_DAYS");
	}

	/** Who set up a scheduled audit task (setting <scheduleKey>_CREATED_BY), "System" when unset. */
	public static String getAuditScheduleCreatedBy(String scheduleKey) {
		String createdBy = PMPUtils.getConfiguration(scheduleKey + "_CREATED_BY");
		return MSPUtil.isValid(createdBy) ? createdBy : "System";
	}

	/** True when setting GROUP_BASED_AUDIT is on and the user is a member of a user group. */
	public static boolean isGroupBasedAuditAvailable(long userId) {
		return PMPUtils.isSettingEnabled("GROUP_BASED_AUDIT") && !PMPUtils.getUserGroupId(userId).isEmpty();
	}

	/**
	 * Forgets the unique values remembered for a prepopulated-data file so a second load gets new ones.
	 * The stand-in's XML converter remembers none, so there is nothing to clear.
	 */
	public static void clearUVHValues(String dataFile) {
		LOGGER.fine("no unique values kept for " + dataFile);
	}

	/** Starts a task audit row (Ptrx_TaskAudit) and returns its id. */
	public static Long taskAudit_Start(String taskName, String createdBy, String operationName, String message) {
		return PMPUtils.insert("INSERT INTO Ptrx_TaskAudit (TASK_NAME, CREATED_BY, OPERATION_NAME, MESSAGE, STATUS, START_TIME) VALUES (?, ?, ?, ?, ?, ?)",
				taskName, createdBy, operationName, message, "Started", new Timestamp(System.currentTimeMillis()));
	}

	/** Closes a task audit row with its outcome. */
	public static void taskAudit_Finish(Long taskAuditId, String status, String message, String operationName, String remarks) {
		PMPUtils.execute("UPDATE Ptrx_TaskAudit SET STATUS = ?, MESSAGE = ?, OPERATION_NAME = ?, REMARKS = ?, END_TIME = ? WHERE TASK_AUDIT_ID = ?",
				status, message, operationName, remarks, new Timestamp(System.currentTimeMillis()), taskAuditId);
	}
}
