/*
 * Defines the module's audit operation names as public static final String constants, grouped by
 * feature with success and failure names side by side. AMPAuditOperationTypes registers every
 * public static String field it finds here by reflection, so adding a constant is enough to
 * register a new operation at the next fetch. A private or non-String field is skipped. Values,
 * not field names, are what get stored and registered.
 */
package com.calvodex.amp.audit;

import com.adventnet.passtrix.AuditConstants;

/**
 * Audit operation names of the module. Each value is the operation name stored with an audit row
 * and registered with the host's audit operation registry (AMPAuditOperationTypes); the keys of
 * utils/AmpPamSnmpTrapOID are these values, so every value must stay distinct.
 */
public class AMPAuditConstants {

    // REMOTEAPP
    public static final String REMOTEAPP_ADD = "RemoteApp Added";
    /**
     * Each action has its own success and failure value, so registration gives each outcome its
     * own operation id.
     */
    public static final String REMOTEAPP_DELETE = "RemoteApp Deleted";
    public static final String REMOTEAPP_EDIT = "RemoteApp Modified";
    public static final String REMOTEAPP_ASSOCIATE = "RemoteApp Associated";
    public static final String REMOTEAPP_DISASSOCIATE = "RemoteApp Dissociated";
    /**
     * Failure names close the RemoteApp group; dissociation has only a success name.
     */
    public static final String REMOTEAPP_ADD_FAIL = "RemoteApp Add Failed";
    public static final String REMOTEAPP_DELETE_FAIL = "RemoteApp Delete Failed";
    public static final String REMOTEAPP_EDIT_FAIL = "RemoteApp Modify Failed";
    public static final String REMOTEAPP_ASSOCIATE_FAIL = "RemoteApp Association Failed";
    // Also the message key of the delete-failure message and the reason of its audit entry.
    public static final String REMOTEAPP_DELETE_FAIL_CONFIGURED = "RemoteApp Delete Failed As It Is Associated With Connections";

    // GATEWAY
    public static final String GATEWAY_SETTINGS_UPDATE = "Gateway Settings Updated";
    /**
     * Gateway settings have a single update pair.
     */
    public static final String GATEWAY_SETTINGS_UPDATE_FAIL = "Gateway Settings Update Failed";

    // COMMANDS
    public static final String ADD_COMMAND = "Command Added";
    /**
     * Commands have explicit add and modify failures; delete, and the command group delete, have
     * only success names.
     */
    public static final String ADD_COMMAND_FAILED = "Command Add Failed";
    public static final String EDIT_COMMAND_SUCCESS = "Command Modified";
    public static final String EDIT_COMMAND_FAILED = "Command Modify Failed";
    public static final String DELETE_COMMAND = "Command Deleted";
    public static final String ADD_COMMANDS_GROUP = "Command Group Added";
    public static final String EDIT_COMMANDS_GROUP_SUCCESS = "Command Group Modified";
    public static final String EDIT_COMMANDS_GROUP_FAILED = "Command Group Modify Failed";
    public static final String DELETE_COMMANDS_GROUP = "Command Group Deleted";
    /**
     * Command control configure and revoke have success names only.
     */
    public static final String COMMAND_CONTROL_CONFIGURED = "Command Control Configured";
    public static final String COMMAND_CONTROL_REVOKED = "Command Control Revoked";
    public static final String BULK_COMMAND_OPERATION = "Bulk Command Operation";
    public static final String BULK_COMMANDS_GROUP_OPERATION = "Bulk Command Group Operation";
    public static final String BULK_COMMAND_CONTROL_CONFIGURATION = "Bulk Command Control Configuration";
    public static final String COMMAND_LIST_EXPORT = "Command List Exported";
    public static final String COMMAND_ASSOCIATED_TO_COMMAND_GROUP = "Command Added To Command Group";
    public static final String COMMAND_DISSOCIATED_FROM_COMMAND_GROUP = "Command Removed From Command Group";
    /**
     * Field names vary in case here and below; registration reads only the value, so renaming a
     * field changes nothing stored, while editing a value registers a new operation.
     */
    public static final String commandExecuted = "Command Executed";

    // CONNECTION GROUP
    public static final String CONNECTION_GROUP_CREATED = "Connection Group Created";
    /**
     * Create, modify, delete and move each pair with a failure name, as do adding and removing a
     * member.
     */
    public static final String CONNECTION_GROUP_DELETED = "Connection Group Deleted";
    public static final String CONNECTION_GROUP_EDITED = "Connection Group Modified";
    public static final String CONNECTION_GROUP_EDIT_FAILED = "Connection Group Modify Failed";
    public static final String CONNECTION_GROUP_CREATE_FAILED = "Connection Group Create Failed";
    public static final String CONNECTION_GROUP_DELETE_FAILED = "Connection Group Delete Failed";
    public static final String CONNECTION_ASSOCIATED_TO_GROUP = "Connection Added To Group";
    public static final String CONNECTION_DISSOCIATED_FROM_GROUP = "Connection Removed From Group";
    public static final String CONNECTION_ASSOCIATION_TO_GROUP_FAILED = "Connection Add To Group Failed";
    public static final String CONNECTION_DISSOCIATION_FROM_GROUP_FAILED = "Connection Remove From Group Failed";
    public static final String CONNECTION_GROUP_MOVED = "Connection Group Moved";
    public static final String CONNECTION_GROUP_MOVE_FAILED = "Connection Group Move Failed";
    public static final String BULK_CONNECTION_ASSOCIATE_TO_GROUP_TRIGGERED = "Bulk Connection Add To Group Triggered";
    public static final String BULK_CONNECTION_DISSOCIATE_FROM_GROUP_TRIGGERED = "Bulk Connection Remove From Group Triggered";

    // CONNECTIONS
    public static final String IMPORT_CONNECTION_FAILED = "Connection Import Failed";
    /**
     * Import has a failure name only, add and modify have success names only, and delete has both.
     */
    public static final String CONNECTION_TYPE_ASSOCIATED = "Connection Type Associated";
    public static final String CONNECTION_ADDED = "Connection Added";
    public static final String CONNECTION_DELETED = "Connection Deleted";
    public static final String CONNECTION_MODIFIED = "Connection Modified";
    public static final String CONNECTION_DELETE_FAILED = "Connection Delete Failed";
    public static final String CONNECTION_ADV_SETTING_MODIFIED = "Connection Advanced Settings Modified";
    public static final String CONNECTION_ADV_SETTING_FAILED = "Connection Advanced Settings Modify Failed";
    /**
     * Protocol-specific advanced-settings names exist for RDP, SSH and VNC beside the generic
     * pair.
     */
    public static final String RDP_CONNECTION_ADV_SETTING_MODIFIED = "RDP Connection Advanced Settings Modified";
    public static final String SSH_CONNECTION_ADV_SETTING_MODIFIED = "SSH Connection Advanced Settings Modified";
    public static final String VNC_CONNECTION_ADV_SETTING_MODIFIED = "VNC Connection Advanced Settings Modified";

    // SESSIONS
    public static final String SESSION_STARTED = "Session Started";
    /**
     * Each session action (start, join, collaborate) has an end name and a failure name.
     */
    public static final String SESSION_ENDED = "Session Ended";
    public static final String SESSION_FAILED = "Session Failed";
    // The host's own operation name, so both audit the same operation.
    public static final String SESSION_TERMINATED = AuditConstants.sessionTerminated;
    /**
     * Termination pairs the host's success name with this module's failure name; registering the
     * host's existing name again leaves it as it is.
     */
    public static final String SESSION_TERMINATE_FAILED = "Session Terminate Failed";
    public static final String SESSION_JOINED = "Session Joined";
    public static final String SESSION_JOIN_ENDED = "Session Join Ended";
    public static final String SESSION_JOIN_FAILED = "Session Join Failed";
    public static final String SESSION_COLLABORATED = "Session Collaborated";
    public static final String SESSION_COLLABORATE_ENDED = "Session Collaboration Ended";
    public static final String SESSION_COLLABORATE_FAILED = "Session Collaboration Failed";

    // HTTP(S) GATEWAY
    public static final String jumpServerUpdated = "Jump Server Updated";
    /**
     * The jump server group mixes update outcomes with running and stopped state names.
     */
    public static final String jumpServerUpdateFailed = "Jump Server Update Failed";
    public static final String jumpServerStopped = "Jump Server Stopped";
    public static final String jumpServerRunning = "Jump Server Running";
    public static final String jumpServerStartServerFailed = "Jump Server Start Failed";
    public static final String proxyConnectionAccessed = "Proxy Connection Accessed";
    /**
     * Target access has an allowed and a denied name, while proxy access has one name only.
     */
    public static final String TARGET_CONNECTION_ACCESSED = "Target Connection Accessed";
    public static final String TARGET_CONNECTION_ACCESS_DENIED = "Target Connection Access Denied";

    // WEBSITE SESSION RECORDING
    public static final String websiteRecordingInitiated = "Website Recording Initiated";
    /**
     * Recording names cover start, failure, completion and deletion.
     */
    public static final String websiteRecordingFailed = "Website Recording Failed";
    public static final String websiteRecordingCompleted = "Website Recording Completed";
    public static final String websiteRecordingDeleted = "Website Recording Deleted";
    /**
     * Storage app settings sit in the recording group but are a separate operation.
     */
    public static final String storageAppSettings = "Storage App Settings Modified";
}
