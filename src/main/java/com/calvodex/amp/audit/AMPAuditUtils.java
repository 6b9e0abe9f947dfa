/*
 * Records operations on resources and accounts as audit rows, and sends each one on to
 * notification, syslog and SNMP-trap background jobs. Each connectionAudit overload only fills in
 * defaults and forwards, directly or through another overload, to the twelve-argument version,
 * which does all the work. The defaults are the placeholder reason "REASON_TBC", the current time,
 * the audit table from getAuditTableName(), web client type, and no shared user, request id or
 * session id. The full version reads thread-bound state (the SSO cookie held by PassTrixFilter and
 * the custom thread name in PMPThreadLocal), writes the row through PersistenceHandler, and posts
 * jobs through the threads API. The resourceAudit methods hand straight off to PersistenceHandler.
 */
package com.calvodex.amp.audit;

import com.adventnet.i18n.I18N;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.AuditUtils;
import com.adventnet.passtrix.EventLoggingUtils;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPReportUtils;
import com.adventnet.passtrix.PMPThreadLocal;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.PassTrixFilter;
import com.adventnet.passtrix.mobileapi.PMPAPIUtil;
import com.adventnet.passtrix.runnable.ResourceAuditNotify;
import com.adventnet.passtrix.runnable.SnmpTrapJob;
import com.adventnet.passtrix.runnable.SysLogMessageJob;
import com.adventnet.passtrix.runnable.UserAuditResourceIdUpdateJob;
import com.adventnet.passtrix.tasks.PasswordActionNotify;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.passtrix.framework.Threads.PMPJSON;
import com.calvodex.passtrix.framework.factory.PasstrixAPIFactory;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AMPAuditUtils {
    /**
     * The logger is named after PersistenceHandler, so this class's messages appear under that
     * logger's name and follow its level settings.
     */
    private static Logger log = Logger.getLogger(PersistenceHandler.class.getName());

    /**
     * Simplest form: the reason is the "REASON_TBC" placeholder, so the stored reason ends up null
     * and the notification shows "-".
     */
    public static DataObject connectionAudit(String resourceName, String accountName, String userName,
                                             String ipAddress, String operationType) throws Exception {
        String auditTableName = getAuditTableName();

        return connectionAudit(resourceName, accountName, userName, ipAddress, operationType, "REASON_TBC", null, null,
                               auditTableName, PMPAPIUtil.CLIENT_WEB, null);
    }

    public static DataObject connectionAudit(String resourceName, String accountName, String userName,
                                             String ipAddress, String operationType,
                                             String reason) throws Exception {
        String auditTableName = getAuditTableName();
        return connectionAudit(resourceName, accountName, userName, ipAddress, operationType, reason, null, null,
                               auditTableName, PMPAPIUtil.CLIENT_WEB, null);

    }

    /**
     * operatedTime is in epoch milliseconds and replaces the current time in the row and in every
     * job posted.
     */
    public static DataObject connectionAudit(String resourceName, String accountName, String userName,
                                             String ipAddress, String operationType, Long operatedTime,
                                             String reason) throws Exception {
        String auditTableName = getAuditTableName();
        return connectionAudit(resourceName, accountName, userName, ipAddress, operationType, reason, null, operatedTime,
                               auditTableName, PMPAPIUtil.CLIENT_WEB, null);

    }

    public static DataObject connectionAudit(String resourceName, String accountName, String userName,
                                             String ipAddress, String operationType, String reason,
                                             String sharedUser) throws Exception {
        String auditTableName = getAuditTableName();
        return connectionAudit(resourceName, accountName, userName, ipAddress, operationType, reason, sharedUser, null,
                               auditTableName, PMPAPIUtil.CLIENT_WEB, null);
    }

    /**
     * Only when clientType is at most 1 or at least 9 is the session id taken from the SSO cookie;
     * for example 9 qualifies but 5 leaves SESSION_ID null.
     */
    public static DataObject connectionAudit(String resourceName, String accountName, String userName,
                                             String ipAddress, String operationType, String reason,
                                             String sharedUser, Long operatedTime, int clientType) throws Exception {
        String auditTableName = getAuditTableName();
        return connectionAudit(resourceName, accountName, userName, ipAddress, operationType, reason, sharedUser,
                               operatedTime, auditTableName, clientType, null);
    }

    public static DataObject connectionAudit(String resourceName, String accountName, String userName,
                                             String ipAddress, String operationType, String reason, String sharedUser,
                                             String requestId) throws Exception {
        String auditTableName = getAuditTableName();
        return connectionAudit(resourceName, accountName, userName, ipAddress, operationType, reason, sharedUser, null,
                               auditTableName, PMPAPIUtil.CLIENT_WEB, requestId);

    }

    public static DataObject connectionAudit(String resourceName, String accountName, String userName,
                                             String ipAddress, String operationType, String reason, String sharedUser,
                                             Long operatedTime, int clientType,
                                             String requestId) throws Exception {
        String auditTableName = getAuditTableName();
        return connectionAudit(resourceName, accountName, userName, ipAddress, operationType, reason, sharedUser,
                               operatedTime, auditTableName, clientType, requestId);

    }

    /**
     * These two forms let the caller choose the audit table, for example getAuditTableName(true),
     * instead of the default non-home table.
     */
    public static DataObject connectionAudit(String resourceName, String accountName, String userName,
                                             String ipAddress, String operationType, String reason, String sharedUser,
                                             Long operatedTime, String auditTableName,
                                             int clientType) throws Exception {
        return connectionAudit(resourceName, accountName, userName, ipAddress, operationType, reason, sharedUser,
                               operatedTime, auditTableName, clientType, null);
    }

    public static DataObject connectionAudit(String resourceName, String accountName, String userName,
                                             String ipAddress, String operationType, String reason, String sharedUser,
                                             Long operatedTime, String auditTableName, int clientType,
                                             String requestId) throws Exception {
        return connectionAudit(resourceName, accountName, userName, ipAddress, operationType, reason, sharedUser,
                               operatedTime, auditTableName, clientType, requestId, null);
    }

    /**
     * Every other connectionAudit overload ends here. The audit row is added to the returned
     * DataObject only when auditing is enabled for the operation, so the result may be empty. Any
     * exception is logged as SEVERE and the DataObject built so far is returned, so callers never
     * see a failure from this method.
     */
    public static DataObject connectionAudit(String resourceName, String accountName, String userName,
                                             String ipAddress, String operationType, String reason, String sharedUser,
                                             Long operatedTime, String auditTableName, int clientType,
                                             String requestId, Long sessionId) throws Exception {
        // Created before the try so the catch path can still return it; it holds no row when
        // auditing is off for the operation or when a failure happens before the row is added.
        DataObject dobj = PersistenceHandler.getNewDO();
        try {
            String lUser;
            Long operationTypeId;
            boolean isAuditAllowed;
            boolean isNotifyAllowed;
            boolean isSyslogAllowed;
            boolean isSnmpTrapAllowed;
            String operatedBy;
            // The reason is kept in three forms: reason goes into the audit row, actionReason into
            // the password-action record and the notify job, and eventLogActionReason into the
            // syslog and SNMP jobs.
            String actionReason = reason;
            String eventLogActionReason = reason;
            // An explicit sessionId always wins, and the cookie lookup runs only for the client
            // types listed in the condition.
            if (sessionId == null && (clientType <= 1 || clientType >= 9)) {
                String sessionSSO = PassTrixFilter.sessionIDSSOFromCookie.get();
                sessionId = AuditUtils.getSessionIdFromSSO(sessionSSO);
            }
            // "REASON_TBC" means no reason was supplied by the caller
            if((reason != null) && (reason.equals("REASON_TBC"))){
                // The placeholder becomes null in the audit row, "-" for the notification and
                // password action, and the localized not-applicable text for the event logs.
                reason = null;
                actionReason = "-";
                eventLogActionReason = I18N.getMsg("java.AddAccountAction.NA");
            }
            
            // Turns a null request id into an empty string, so HELPDESKREQUESTID never receives
            // null; a blank id stays blank.
            if (requestId == null || requestId.equals("")) {
                requestId = "";
            }
         
            // The four status lookups below control, in order, the audit row, the notify job, the
            // syslog job and the SNMP-trap job.
            operationTypeId = AuditUtils.getAuditOperationTypeId(operationType);
            isAuditAllowed = AuditUtils.getAuditStatus(operationType, "ResourceAudit", false);
            isNotifyAllowed = AuditUtils.getAuditStatus(operationType, "ResourceAudit", true);
            isSyslogAllowed = AuditUtils.getAuditStatus(operationType, "ResourceAudit", "SYSLOG");
            isSnmpTrapAllowed = AuditUtils.getAuditStatus(operationType, "ResourceAudit", "SNMPTRAP");
            // The global switch is a string compared with "true"; null or any other value blocks
            // the notify job even when isNotifyAllowed is true.
            String isNotifyGloballyAllowed = AuditUtils.getAuditNotify("ResourceAudit");
            String osType = PersistenceHandler.getOSType(resourceName);

            Long loggedUserId = PersistenceHandler.getUserId(userName);
            // A user id of 0 means no match, so the raw userName is recorded; otherwise the user's
            // audit display name is used.
            operatedBy = loggedUserId != 0L ? PMPUtils.getUserAuditName(loggedUserId) : userName; // Get the logged in user name
            lUser = userName;

            Long ctime = System.currentTimeMillis();
            if (operatedTime != null) {
                ctime = operatedTime;
            }
          
            // Everything in this block runs only when auditing is enabled for this operation type.
            if (isAuditAllowed) {
                // operations performed by the client replication thread are audited as the system
                String threadName = PMPThreadLocal.getCustomString();
                // MSPUtil.isValid is checked first so that equals is never called on a missing
                // thread name.
                if (MSPUtil.isValid(threadName) && threadName.equals("CLIENT_REPLICATION_THREAD")) {
                    operatedBy = "System";
                    lUser = operatedBy;
                    ipAddress = "localhost";
                    // Adds the replication note to a real reason, so "Maintenance" becomes
                    // "Maintenance. " followed by the note; a null, empty, "null" or
                    // not-applicable reason is replaced by the note alone.
                    reason = isValid(reason) && !reason.equals(I18N.getMsg("java.AddAccountAction.NA")) ? reason + ". " + I18N.getMsg("java.admin.ClientReplication_Audit_Reason") : I18N.getMsg("java.admin.ClientReplication_Audit_Reason");
                }
                Row auditRow = new Row(auditTableName);
                auditRow.set("RESOURCENAME", resourceName);
                // This default also reaches the notify, syslog and SNMP jobs, but only when
                // auditing is enabled, because it is set inside this block.
                if (accountName == null) {
                    accountName = "N/A";
                }
                Long resourceId = 0L;
                Long accountId = 0L;
                // For a deleted resource both ids stay 0; the resource id is looked up once here
                // and handed to a background UserAuditResourceIdUpdateJob.
                if (!operationType.equals(AuditConstants.resourceDeleted)) {
                    if (resourceName != null && !resourceName.equals("N/A")) {
                        resourceId = PersistenceHandler.getResourceId(resourceName, null);
                    }
                    // An account id is looked up only when the resource resolved to a non-zero id
                    // and the operation is not an account deletion, so a deleted account's row
                    // keeps ACCOUNTID 0.
                    if (accountName != null && !accountName.equals("N/A") && resourceId != null
                            && resourceId != 0L && !operationType.equals(AuditConstants.accountDeleted)
                            && !operationType.equals("Account Deleted Locally")) {
                        accountId = PersistenceHandler.getAccountId(resourceId, accountName);
                    }
                } else if (operationType.equals(AuditConstants.resourceDeleted)) {
                    Long deletedResourceId = PersistenceHandler.getResourceId(resourceName, null);
                    PMPJSON jsonProperties = new PMPJSON();
                    jsonProperties.put("RESOURCE_ID", deletedResourceId);
                    log.log(Level.INFO, "Going to send mail alerts....");
                    UserAuditResourceIdUpdateJob userAuditResourceIdUpdateJob = new UserAuditResourceIdUpdateJob(jsonProperties);
                    PasstrixAPIFactory.getThreadsApi().postNewJob(userAuditResourceIdUpdateJob, 1L);
                }
                // A deleted account also drops its id from the account's earlier audit rows.
                if (operationType.equals(AuditConstants.accountDeleted) || operationType.equals("Account Deleted Locally")) {
                    PMPReportUtils.updateUserAuditAccountId(accountName, resourceName);
                }
                // The lookups can return null; these two checks store 0 instead, so both id
                // columns always hold a number.
                if (accountId == null) {
                    accountId = 0L;
                }
                if (resourceId == null) {
                    resourceId = 0L;
                }
                auditRow.set("LOGINNAME", accountName);
                // USERNAME is always "N/A"; the acting user is recorded in LUSER and OPERATEDBY.
                auditRow.set("USERNAME", "N/A");
                auditRow.set("LUSER", lUser);
                auditRow.set("OPERATEDBY", operatedBy);
                auditRow.set("LASTACCESSEDTIME", new Timestamp(ctime));
                auditRow.set("IPADDRESS", ipAddress);
                auditRow.set("OPERATIONTYPE", operationTypeId);
                auditRow.set("REASON", reason);
                auditRow.set("HELPDESKREQUESTID", requestId);
                // NAME holds the shared user, or "N/A" when there is none.
                if (sharedUser != null) {
                    auditRow.set("NAME", sharedUser);
                } else {
                    auditRow.set("NAME", "N/A");
                }
                auditRow.set("OSTYPE", osType);
                auditRow.set("RESOURCEID", resourceId);
                auditRow.set("ACCOUNTID", accountId);
                auditRow.set("CLIENTTYPE", clientType);
                auditRow.set("SESSION_ID", sessionId);
                dobj.addRow(auditRow);
                // Writes the row; the same DataObject, now holding it, is what the method returns.
                PersistenceHandler.update(dobj);
            }

            // A password retrieval is recorded as PASS_ACCESSED whether or not auditing is
            // enabled, but only when both ids resolve; the ids are looked up again because the
            // earlier ones exist only inside the audit block.
            if (operationType.equals(AuditConstants.passwordRetrieved)) {
                Long resourceId = PersistenceHandler.getResourceId(resourceName, null);
                Long accountId = PersistenceHandler.getAccountId(resourceId, accountName);
                if (accountId != null && resourceId != null) {
                    PasswordActionNotify.updatePasswordAction(accountId, "PASS_ACCESSED", null, lUser,
                                                              ipAddress, ctime, actionReason);
                }
            }

            // The notify job carries actionReason, so a missing reason shows as "-".
            if (isNotifyGloballyAllowed != null && isNotifyGloballyAllowed.equals("true") && isNotifyAllowed) {
                PMPJSON jobProperties = new PMPJSON();

                jobProperties.put("RESOURCE_NAME", resourceName);
                jobProperties.put("ACCOUNT_NAME", accountName);
                jobProperties.put("OPERATED_USER", operatedBy);
                jobProperties.put("OPERATION_TYPE", operationType);
                // OPERATED_TIME is the raw epoch milliseconds here and in the syslog job, for
                // example "0", while the SNMP job sends Timestamp.toString output in the JVM's
                // time zone.
                jobProperties.put("OPERATED_TIME", ctime.toString());
                jobProperties.put("IPADDRESS", ipAddress);
                jobProperties.put("REASON", actionReason);

                ResourceAuditNotify resourceAuditNotify = new ResourceAuditNotify(jobProperties);

                PasstrixAPIFactory.getThreadsApi().postNewJob(resourceAuditNotify, 1L);

            }

            // Runs only when syslog is configured and enabled for this operation; its user list
            // has one entry, the localized not-applicable text from I18NUserUtil.
            if (EventLoggingUtils.isSyslogConfigured() && isSyslogAllowed) {
                PMPJSON jobProps = new PMPJSON();
                jobProps.put("OPERATION_TYPE", operationType);
                jobProps.put("OPERATED_USER", operatedBy);
                jobProps.put("OPERATED_TIME", ctime.toString());
                jobProps.put("IPADDRESS", ipAddress);
                jobProps.put("RESOURCE_NAME", resourceName);
                jobProps.put("ACCOUNT_NAME", accountName);
                jobProps.put("REASON", eventLogActionReason);
                jobProps.putArrayList("AUDIT_USER_NAME_LIST",
                                      new ArrayList<>(Arrays.asList(new String[]{I18NUserUtil.getMsg("java.AddAccountAction.NA")})));
                jobProps.put("AUDIT_TYPE", "connectionAudit");
                SysLogMessageJob newSysLogJob = new SysLogMessageJob(jobProps);
                PasstrixAPIFactory.getThreadsApi().postNewJob(newSysLogJob, 1L);
            }

            // Like the syslog job, except the user list holds the literal "N/A" and the time is a
            // formatted timestamp.
            if (EventLoggingUtils.isSNMPTrapConfigured() && isSnmpTrapAllowed) {
                PMPJSON jsonProperties = new PMPJSON();
                jsonProperties.put("OPERATION_TYPE", operationType);
                jsonProperties.put("OPERATED_USER", operatedBy);
                jsonProperties.put("OPERATED_TIME", new Timestamp(ctime).toString());
                jsonProperties.put("IPADDRESS", ipAddress);
                jsonProperties.put("RESOURCE_NAME", resourceName);
                jsonProperties.put("ACCOUNT_NAME", accountName);
                jsonProperties.put("REASON", eventLogActionReason);
                jsonProperties.putArrayList("AUDIT_USER_NAME_LIST", new ArrayList<>(Arrays.asList(new String[]{"N/A"})));
                jsonProperties.put("AUDIT_TYPE", "connectionAudit");
                SnmpTrapJob snmpTrapJob = new SnmpTrapJob(jsonProperties);
              PasstrixAPIFactory.getThreadsApi().postNewJob(snmpTrapJob, 1L);
            }

        } catch (Exception ex) {
            // The steps run in a fixed order: audit row, password action, notify, syslog, SNMP. A
            // failure skips every later step, so a saved row can exist without its jobs having
            // been posted.
            log.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return dobj;

    }
    
    /**
     * Default table lookup, passing false for isHome.
     */
    public static String getAuditTableName(){
        return getAuditTableName(false);
    }
    
	public static String getAuditTableName(Boolean isHome) {
		
		return MSPUtil.getAuditTableName(isHome);
	}

	/**
	 * Returns false only for null, the literal string "null" and the empty string; whitespace-only
	 * strings and any non-string object count as valid.
	 */
	public static boolean isValid(Object object) {
		return object != null && !object.equals("null") && !object.equals("");

	}

	/**
	 * Passes straight to PersistenceHandler; none of the defaults or job posting of
	 * connectionAudit apply here.
	 */
	public static DataObject resourceAudit(String resourceName, String accountName, String userName, String ipAddress,
			String operationType) throws Exception {
		return PersistenceHandler.resourceAudit(resourceName, accountName, userName, ipAddress, operationType);

	}
	
	public static DataObject resourceAudit(String resourceName, String accountName, String userName, String ipAddress,
			String operationType,String reason) throws Exception {
		 return PersistenceHandler.resourceAudit(resourceName,accountName,userName,ipAddress,operationType,reason);

	}
}
