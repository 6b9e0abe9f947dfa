/*
 * Holds a static table from audit operation constants to numeric trap codes, filled once when the
 * class initializes. getOidForOperation reads the table, and AmpSnmpTrapOID appends the code to
 * its trap prefix. Codes run from 20001 to 20080 in insertion order, and 20018 is not assigned.
 * The map is public and mutable, so any entry put into it later is returned as well.
 */
package com.calvodex.amp.utils;

import com.calvodex.amp.audit.AMPAuditConstants;

import java.util.HashMap;

public class AmpPamSnmpTrapOID {

	/**
	 * Keyed by the string value of each constant. If two constants share a value, the later put
	 * overwrites the earlier code, so a new operation needs both a distinct constant value and a
	 * code not already in use.
	 */
	public static HashMap<String, Long> operationToOidMap = new HashMap<String, Long>();
	
	static {
		
		// REMOTEAPP
		operationToOidMap.put(AMPAuditConstants.REMOTEAPP_ADD, 20001L);
		// Remote app codes 20001 to 20008 pair each success with its failure four codes later, so
		// REMOTEAPP_ADD at 20001 matches REMOTEAPP_ADD_FAIL at 20005.
		operationToOidMap.put(AMPAuditConstants.REMOTEAPP_DELETE, 20002L);
		operationToOidMap.put(AMPAuditConstants.REMOTEAPP_EDIT, 20003L);
		operationToOidMap.put(AMPAuditConstants.REMOTEAPP_ASSOCIATE, 20004L);
		operationToOidMap.put(AMPAuditConstants.REMOTEAPP_ADD_FAIL, 20005L);
		operationToOidMap.put(AMPAuditConstants.REMOTEAPP_DELETE_FAIL, 20006L);
		operationToOidMap.put(AMPAuditConstants.REMOTEAPP_EDIT_FAIL, 20007L);
		operationToOidMap.put(AMPAuditConstants.REMOTEAPP_ASSOCIATE_FAIL, 20008L);
		// GATEWAY
		operationToOidMap.put(AMPAuditConstants.GATEWAY_SETTINGS_UPDATE, 20009L);
		operationToOidMap.put(AMPAuditConstants.GATEWAY_SETTINGS_UPDATE_FAIL, 20010L);
		// Remote app disassociation continues the numbering at 20011 instead of sitting with the
		// other remote app codes.
		operationToOidMap.put(AMPAuditConstants.REMOTEAPP_DISASSOCIATE, 20011L);
		
		// COMMANDS
		operationToOidMap.put(AMPAuditConstants.ADD_COMMAND, 20012L);
		// Command add, edit and delete outcomes use 20012 to 20016.
		operationToOidMap.put(AMPAuditConstants.ADD_COMMAND_FAILED, 20013L);
		operationToOidMap.put(AMPAuditConstants.EDIT_COMMAND_SUCCESS, 20014L);
		operationToOidMap.put(AMPAuditConstants.EDIT_COMMAND_FAILED, 20015L);
		operationToOidMap.put(AMPAuditConstants.DELETE_COMMAND, 20016L);
		
		operationToOidMap.put(AMPAuditConstants.ADD_COMMANDS_GROUP, 20017L);
		// Command group codes skip 20018, and the group edit success is 20068, further down.
		operationToOidMap.put(AMPAuditConstants.EDIT_COMMANDS_GROUP_FAILED, 20019L);
		operationToOidMap.put(AMPAuditConstants.DELETE_COMMANDS_GROUP, 20020L);
		
		// Command control configuration and revocation take 20021 and 20022.
		operationToOidMap.put(AMPAuditConstants.COMMAND_CONTROL_CONFIGURED, 20021L);
		operationToOidMap.put(AMPAuditConstants.COMMAND_CONTROL_REVOKED, 20022L);
		
		operationToOidMap.put(AMPAuditConstants.BULK_COMMAND_OPERATION, 20023L);
		operationToOidMap.put(AMPAuditConstants.BULK_COMMANDS_GROUP_OPERATION, 20024L);
		operationToOidMap.put(AMPAuditConstants.BULK_COMMAND_CONTROL_CONFIGURATION, 20025L);
		
		operationToOidMap.put(AMPAuditConstants.COMMAND_LIST_EXPORT, 20026L);
		operationToOidMap.put(AMPAuditConstants.COMMAND_ASSOCIATED_TO_COMMAND_GROUP, 20027L);
		operationToOidMap.put(AMPAuditConstants.COMMAND_DISSOCIATED_FROM_COMMAND_GROUP, 20028L);
		
		// CONNECTION GROUP 
		operationToOidMap.put(AMPAuditConstants.CONNECTION_GROUP_CREATED, 20029L);
		// Connection group operations use 20029 to 20038, with successes and failures interleaved
		// instead of paired by offset.
		operationToOidMap.put(AMPAuditConstants.CONNECTION_GROUP_DELETED, 20030L);
		operationToOidMap.put(AMPAuditConstants.CONNECTION_GROUP_EDITED, 20031L);
		operationToOidMap.put(AMPAuditConstants.CONNECTION_GROUP_EDIT_FAILED, 20032L);
		operationToOidMap.put(AMPAuditConstants.CONNECTION_GROUP_CREATE_FAILED, 20033L);
		operationToOidMap.put(AMPAuditConstants.CONNECTION_GROUP_DELETE_FAILED, 20034L);
		operationToOidMap.put(AMPAuditConstants.CONNECTION_ASSOCIATED_TO_GROUP, 20035L);
		operationToOidMap.put(AMPAuditConstants.CONNECTION_DISSOCIATED_FROM_GROUP, 20036L);
		operationToOidMap.put(AMPAuditConstants.CONNECTION_ASSOCIATION_TO_GROUP_FAILED, 20037L);
		operationToOidMap.put(AMPAuditConstants.CONNECTION_DISSOCIATION_FROM_GROUP_FAILED, 20038L);
		
		operationToOidMap.put(AMPAuditConstants.CONNECTION_GROUP_MOVED, 20039L);
		operationToOidMap.put(AMPAuditConstants.CONNECTION_GROUP_MOVE_FAILED, 20040L);
		operationToOidMap.put(AMPAuditConstants.BULK_CONNECTION_ASSOCIATE_TO_GROUP_TRIGGERED, 20041L);
		operationToOidMap.put(AMPAuditConstants.BULK_CONNECTION_DISSOCIATE_FROM_GROUP_TRIGGERED, 20042L);
		
		operationToOidMap.put(AMPAuditConstants.IMPORT_CONNECTION_FAILED, 20043L);
		
		// From here on, codes follow insertion order without grouping by subject, up to 20080.
		operationToOidMap.put(AMPAuditConstants.CONNECTION_TYPE_ASSOCIATED, 20044L);
		operationToOidMap.put(AMPAuditConstants.CONNECTION_ADDED, 20045L);
		operationToOidMap.put(AMPAuditConstants.CONNECTION_DELETED, 20046L);
		operationToOidMap.put(AMPAuditConstants.CONNECTION_MODIFIED, 20047L);
		operationToOidMap.put(AMPAuditConstants.CONNECTION_DELETE_FAILED, 20048L);
		operationToOidMap.put(AMPAuditConstants.CONNECTION_ADV_SETTING_MODIFIED, 20049L);
		operationToOidMap.put(AMPAuditConstants.CONNECTION_ADV_SETTING_FAILED, 20050L);
		operationToOidMap.put(AMPAuditConstants.SESSION_COLLABORATED, 20051L);
		operationToOidMap.put(AMPAuditConstants.jumpServerUpdated, 20052L);
		operationToOidMap.put(AMPAuditConstants.TARGET_CONNECTION_ACCESS_DENIED, 20053L);
		
		operationToOidMap.put(AMPAuditConstants.SESSION_ENDED, 20054L);
		operationToOidMap.put(AMPAuditConstants.SESSION_TERMINATED, 20055L);
		operationToOidMap.put(AMPAuditConstants.SESSION_FAILED, 20056L);
		operationToOidMap.put(AMPAuditConstants.REMOTEAPP_DELETE_FAIL_CONFIGURED, 20057L);
		operationToOidMap.put(AMPAuditConstants.SESSION_TERMINATE_FAILED, 20058L);
		operationToOidMap.put(AMPAuditConstants.proxyConnectionAccessed, 20059L);
		operationToOidMap.put(AMPAuditConstants.jumpServerStopped, 20060L);
		operationToOidMap.put(AMPAuditConstants.VNC_CONNECTION_ADV_SETTING_MODIFIED, 20061L);
		operationToOidMap.put(AMPAuditConstants.jumpServerStartServerFailed, 20062L);
		operationToOidMap.put(AMPAuditConstants.TARGET_CONNECTION_ACCESSED, 20063L);
		operationToOidMap.put(AMPAuditConstants.SESSION_COLLABORATE_FAILED, 20064L);
		operationToOidMap.put(AMPAuditConstants.SESSION_COLLABORATE_ENDED, 20065L);
		operationToOidMap.put(AMPAuditConstants.jumpServerUpdateFailed, 20066L);
		operationToOidMap.put(AMPAuditConstants.SESSION_JOIN_ENDED, 20067L);
		// The command group edit success sits here at 20068, apart from the other command group
		// codes.
		operationToOidMap.put(AMPAuditConstants.EDIT_COMMANDS_GROUP_SUCCESS, 20068L);
		operationToOidMap.put(AMPAuditConstants.SESSION_STARTED, 20069L);
		operationToOidMap.put(AMPAuditConstants.SESSION_JOINED, 20070L);
		operationToOidMap.put(AMPAuditConstants.jumpServerRunning, 20071L);
		operationToOidMap.put(AMPAuditConstants.RDP_CONNECTION_ADV_SETTING_MODIFIED, 20072L);
		operationToOidMap.put(AMPAuditConstants.SESSION_JOIN_FAILED, 20073L);
		operationToOidMap.put(AMPAuditConstants.SSH_CONNECTION_ADV_SETTING_MODIFIED, 20074L);
		operationToOidMap.put(AMPAuditConstants.websiteRecordingInitiated, 20075L);
		operationToOidMap.put(AMPAuditConstants.websiteRecordingFailed, 20076L);
		operationToOidMap.put(AMPAuditConstants.websiteRecordingCompleted, 20077L);
		operationToOidMap.put(AMPAuditConstants.websiteRecordingDeleted, 20078L);
		operationToOidMap.put(AMPAuditConstants.storageAppSettings, 20079L);
		operationToOidMap.put(AMPAuditConstants.commandExecuted, 20080L);
		
		
	}
	
	/**
	 * Returns the code for the operation string, or null when it has no entry, using string
	 * equality for the lookup.
	 */
	public static Long getOidForOperation(String operationType) {
		return operationToOidMap.get(operationType);
	}
}
