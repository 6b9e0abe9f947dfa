/*
 * Static helpers turn command-control requests into calls on CommandControlModelController and
 * shape the DataObject results into JSONObject replies, mostly carrying an isSuccess flag and, for
 * some, a localized errorMessage. They manage SSH commands, command groups, and the mapping of
 * groups to accounts, resources and resource groups, adding an audit entry for each change. The
 * CSV import runs in two calls: step 1 parses uploads into a session attribute, and a later call
 * creates commands and groups from it. At session time commands are resolved account level first,
 * then resource, then resource group. Placeholders are filled in, and a typed command is matched
 * against the stored list.
 */
package com.calvodex.amp.utils;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPNotificationUtils;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.passtrix.utils.UserSharingUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.amp.audit.AMPAuditConstants;
import com.calvodex.amp.model.CommandControlModelController;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;
import com.toremote.gateway.client.SessionInformation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommandControlUtils 
{
    private static Logger logger = Logger.getLogger(CommandControlUtils.class.getName());
    /**
     * Static final, so the localized suffix is resolved once when the class loads. It is appended
     * to a group name to form the audit resource name, for example "Admins" plus the suffix.
     */
    private static final String COMMANDS_GROUP_NAME_SUFFIX_FOR_AUDIT = " "+I18NUtil.getMsg("java.audit.command_control.commands_group_name");
	/**
	 * Localized "not applicable" text, passed as the account-name or reason argument of audit
	 * entries that have no account or reason.
	 */
	private static final String AUDIT_NA=I18NUtil.getMsg("java.AddAccountAction.NA");
	
	/**
	 * The Unicode byte order mark as a one-character Java string. removeUTF8BOM strips it from the
	 * start of CSV lines.
	 */
	private static final String UTF8_BOM = "\uFEFF"; 

    /**
     * Creates one command and replies with isSuccess plus either the new commandId or a localized
     * errorMessage. The CSV import calls this with isImportFromCSV true and reads commandId from
     * the reply to attach the command to a group.
     */
    public static JSONObject addSSHCommand(String commandName, String command, String commandDescription, boolean isImportFromCSV)
    {
        JSONObject addSSHCommandResponse = new JSONObject();
        String errorMessage = null;
        try
        {
            // The failure message is looked up before the work starts, so any exception below
            // returns it. If this lookup itself throws, errorMessage stays null.
            errorMessage = I18NUserUtil.getMsg("java.command_control.add_command_failed", new Object[0]);
            DataObject sshCommandDO = CommandControlModelController.addSSHCommand(commandName, command, commandDescription,isImportFromCSV);
            // A null result, or one without the command table, counts as a failed insert. The
            // empty exception only routes control to the catch block.
            if(sshCommandDO == null || !sshCommandDO.containsTable("AMP_SSH_COMMANDS"))
            {
                throw new Exception();
            }
            // The generated id is read from the first command row of the returned DataObject.
            Long commandId= (Long)sshCommandDO.getFirstValue("AMP_SSH_COMMANDS","COMMAND_ID");
            addSSHCommandResponse.put("isSuccess", true);
            addSSHCommandResponse.put("commandId", commandId);
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
            addSSHCommandResponse.put("isSuccess", false);
            addSSHCommandResponse.put("errorMessage", errorMessage);
        }

        return addSSHCommandResponse;

    }

    /**
     * Validates the id, then has the model controller update the name, command text and
     * description. Any exception, including a rejected id, yields isSuccess false with the
     * localized edit-failed message.
     */
    public static JSONObject editSSHCommand(Long commandId, String commandName, String command, String commandDescription)
    {
        JSONObject editSSHCommandResponse = new JSONObject();
        String errorMessage= null;
        try
        {
            errorMessage = I18NUserUtil.getMsg("java.command_control.edit_command_failed", new Object[0]);
            // An id of 0 is rejected like null; the model controller is not called for it.
            if(commandId == null || commandId.equals(0l))
            {
                logger.log(Level.SEVERE, "Invalid command Id");
                throw new Exception("Invalid command Id");
            }
            CommandControlModelController.editSSHCommand(commandId, commandName, command, commandDescription);
            editSSHCommandResponse.put("isSuccess", true);
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
            editSSHCommandResponse.put("isSuccess", false);
            editSSHCommandResponse.put("errorMessage",errorMessage );
        }
        return editSSHCommandResponse;
    }

     /**
      * Single delete; replies only with isSuccess and no error text. A null or 0 id is refused
      * before any model call.
      */
     public static JSONObject deleteCommand(Long commandId){
        JSONObject deleteCommandResponse = new JSONObject();
        try
        {
            if(commandId == null || commandId.equals(0l))
            {
                throw new Exception("Invalid command Id");
            }
            CommandControlModelController.deleteCommand(commandId);
            deleteCommandResponse.put("isSuccess", true);
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
            deleteCommandResponse.put("isSuccess", false);
        }
        return deleteCommandResponse;
    }
	
	/**
	 * Bulk delete of command ids given as strings. One bulk-operation audit entry is written
	 * before any row is removed.
	 */
	public static JSONObject deleteCommand(String commandIds[]){
        JSONObject deleteCommandResponse = new JSONObject();
        try
        {
            if(commandIds == null || commandIds.length==0)
            {
                throw new Exception("Invalid command Id");
            }
			// The bulk audit is written even if a later id fails to parse or delete.
			CommandControlModelController.addAudit(I18NUtil.getMsg("java.operation.bulk_operation"), I18NUtil.getMsg("java.AddAccountAction.NA"), AMPAuditConstants.BULK_COMMAND_OPERATION, I18NUtil.getMsg("amp.audit.reason.bulk_command_delete_performed"));
			// Ids are parsed one at a time. A non-numeric entry such as "12a" throws
			// NumberFormatException and ends the loop. Commands deleted before it stay deleted,
			// and the reply is isSuccess false.
			for(String commandId:commandIds){
				CommandControlModelController.deleteCommand(Long.parseLong(commandId));
			}
            deleteCommandResponse.put("isSuccess", true);
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
            deleteCommandResponse.put("isSuccess", false);
        }
        return deleteCommandResponse;
    }

    /**
     * Returns the raw DataObject for one command. A null or 0 id throws, and the single-command
     * callers in this class turn that into an isSuccess false reply.
     */
    public static DataObject getCommandDetails(Long commandId) throws Exception
    {
        if(commandId!=null && !commandId.equals(0l))
        {
           return CommandControlModelController.getCommandDetails(commandId);
        }
        else
        {
            throw new Exception("Invalid commandId");
        }

    }

    /**
     * Returns one JSON object per command found, with command_id, command_name and command. Null
     * or empty input, no rows, or any exception yields an empty array, never null.
     */
    public static JSONObject[] getCommandDetails(String[] commandIds)
    {
        JSONObject[] commandsDetails = new JSONObject[0];
        if(commandIds == null || commandIds.length == 0)
        {
            return commandsDetails;
        }

        try
        {
            DataObject commandDetailsDO = CommandControlModelController.getCommandDetails(commandIds);
            if(commandDetailsDO != null && commandDetailsDO.containsTable("AMP_SSH_COMMANDS"))
            {
                Iterator<Row> commandDetailsItr = commandDetailsDO.getRows("AMP_SSH_COMMANDS");
                // The array is sized from the row count, and index fills it in row order. For
                // example, ids {"3","9"} with both found give a two-element array; an id with no
                // row simply contributes nothing.
                commandsDetails  = new JSONObject[commandDetailsDO.size("AMP_SSH_COMMANDS")];
                int index = 0;
                while(commandDetailsItr.hasNext())
                {
                    JSONObject commandDetail = new JSONObject();
                    Row commandRow = commandDetailsItr.next();
                    commandDetail.put("command_id", commandRow.getLong("COMMAND_ID"));
                    commandDetail.put("command_name", commandRow.getString("COMMAND_NAME"));
                    commandDetail.put("command", commandRow.getString("COMMAND"));
                    commandsDetails[index]=commandDetail;
                    index++;
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }

        return commandsDetails;
    }

    /**
     * Fills id, name, description and the audit flag from the group row. isSuccess is true even
     * when no row comes back, so a missing group gives a reply holding only that flag.
     */
    public static JSONObject getCommandsGroupDetails(Long commandsGroupId)
    {
        JSONObject commandGroupDetails = new JSONObject();
        try
        {
            DataObject commandsGroupDO = CommandControlModelController.getCommandsGroupDetails(commandsGroupId);
            if(commandsGroupDO != null && commandsGroupDO.containsTable("AMP_COMMANDS_GROUP"))
            {
                Row commandsGroupRow = commandsGroupDO.getRow("AMP_COMMANDS_GROUP");
                commandGroupDetails.put("commandsGroupId", commandsGroupRow.getLong("COMMAND_GROUP_ID"));
                commandGroupDetails.put("commandsGroupName", commandsGroupRow.getString("COMMAND_GROUP_NAME"));
                commandGroupDetails.put("description", commandsGroupRow.getString("DESCRIPTION"));
                commandGroupDetails.put("auditCommandExecution", commandsGroupRow.getBoolean("AUDIT_COMMAND_EXECUTION"));
            }
            commandGroupDetails.put("isSuccess", true);
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
            commandGroupDetails.put("isSuccess", false);
        }
        return commandGroupDetails;
    }

    /**
     * Like the command lookup above, but only with commands_group_id and commands_group_name.
     * associateCommandToMultipleGroups and dissociateCommandFromMultipleGroups read the name from
     * this to label their audit entries.
     */
    public static JSONObject[] getCommandsGroupDetails(String[] commandsGroupIds)
    {
        JSONObject[] commandsGroupDetails = new JSONObject[0];
        if(commandsGroupIds == null || commandsGroupIds.length == 0)
        {
            return commandsGroupDetails;
        }

        try
        {

            DataObject commandsGroupDO = CommandControlModelController.getCommandsGroupDetails(commandsGroupIds);
            if(commandsGroupDO != null && commandsGroupDO.containsTable("AMP_COMMANDS_GROUP"))
            {
                Iterator<Row> commandsGroupItr = commandsGroupDO.getRows("AMP_COMMANDS_GROUP");
                commandsGroupDetails = new JSONObject[commandsGroupDO.size("AMP_COMMANDS_GROUP")];
                int index = 0;
                while(commandsGroupItr.hasNext())
                {
                    JSONObject commandGroupDetail = new JSONObject();
                    Row commandsGroupRow = commandsGroupItr.next();
                    commandGroupDetail.put("commands_group_id", commandsGroupRow.getLong("COMMAND_GROUP_ID"));
                    commandGroupDetail.put("commands_group_name", commandsGroupRow.getString("COMMAND_GROUP_NAME"));
                    commandsGroupDetails[index]=commandGroupDetail;
                    index++;
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }

        return commandsGroupDetails;
    }

    /**
     * Builds the edit view of one command: its fields plus every group, each flagged with whether
     * this command belongs to it. Success is shown by the data itself; only failure adds isSuccess
     * false.
     */
    public static JSONObject getCommandsDetailsObject(Long commandId)
    {
        JSONObject commandDetails = new JSONObject();
        try
        {
            // Goes through the id-checking wrapper, so a null or 0 id throws here and the reply
            // becomes isSuccess false.
            DataObject commandsDO = CommandControlUtils.getCommandDetails(commandId);
            if(commandsDO != null && commandsDO.containsTable("AMP_SSH_COMMANDS"))
            {
                Row commandsRow = commandsDO.getRow("AMP_SSH_COMMANDS");
                commandDetails.put("commandId", commandId);
                commandDetails.put("commandName", commandsRow.getString("COMMAND_NAME"));
                commandDetails.put("command",commandsRow.getString("COMMAND"));
                commandDetails.put("commandDescription",commandsRow.getString("DESCRIPTION"));
            }

            // This lookup returns all groups with member rows joined for this command. A group row
            // without a joined member row is one the command is not in.
            DataObject commandGroupsDO = CommandControlModelController.getAllCommandGroupForCommandId(commandId);
            if(commandGroupsDO != null && commandGroupsDO.containsTable("AMP_COMMANDS_GROUP"))
            {
                List<JSONObject> commandsGroupList = new ArrayList<>();
                Iterator<Row> commandGroupRows =  commandGroupsDO.getRows("AMP_COMMANDS_GROUP");
                while(commandGroupRows.hasNext())
                {
                    Row cmdGrpRow = commandGroupRows.next();
                    // Null when this command is not a member of the group, which sets isAssociated
                    // false.
                    Row memberRow = commandGroupsDO.getRow("AMP_COMMANDS_GROUP_MEMBERS", cmdGrpRow);
                    String commandGroupName = (String)cmdGrpRow.get("COMMAND_GROUP_NAME");
                    Long commandGroupId = (Long)cmdGrpRow.get("COMMAND_GROUP_ID");
                    JSONObject cmdGrpObj = new JSONObject();
                    cmdGrpObj.put("command_group_id",commandGroupId);
                    cmdGrpObj.put("command_group_name",commandGroupName);
                    cmdGrpObj.put("isAssociated", memberRow != null);
                    commandsGroupList.add(cmdGrpObj);
                }
                commandDetails.put("commandsGroup", commandsGroupList);
            }
            // If neither lookup returned data, the object is still empty. That case is made a
            // failure so the caller gets isSuccess false instead of an empty object.
            if(commandDetails.isEmpty())
            {
                throw new Exception("Model Controller returned empty data object");
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
            commandDetails.put("isSuccess", false);
        }

        return commandDetails;
    }

    /**
     * Prepares the delete confirmation. hasGroup and the list of group names show which groups the
     * command would be removed from.
     */
    public static JSONObject getCommandDetailsForDelete(Long commandId)
    {
        JSONObject commandDetails = new JSONObject();
        try
        {
            DataObject commandsDO = CommandControlUtils.getCommandDetails(commandId);
            if(commandsDO != null && commandsDO.containsTable("AMP_SSH_COMMANDS"))
            {
                Row commandsRow = commandsDO.getRow("AMP_SSH_COMMANDS");
                commandDetails.put("commandId", commandId);
                commandDetails.put("commandName", commandsRow.getString("COMMAND_NAME"));
                commandDetails.put("command",commandsRow.getString("COMMAND"));
                commandDetails.put("commandDescription",commandsRow.getString("DESCRIPTION"));
            }

            // Unlike the edit view, this lookup yields only the groups the command belongs to, so
            // every row here counts as a membership.
            DataObject commandGroupsDO = CommandControlModelController.getCommandsGroupForCommandId(commandId);
            if(commandGroupsDO != null && commandGroupsDO.containsTable("AMP_COMMANDS_GROUP"))
            {
                commandDetails.put("hasGroup", true);
                List<String> commandsGroup = new ArrayList<>();
                Iterator<Row> commandGroupRows =  commandGroupsDO.getRows("AMP_COMMANDS_GROUP");
                while(commandGroupRows.hasNext())
                {
                    Row cmdGrpRow = commandGroupRows.next();
                    String commandGroupName = (String)cmdGrpRow.get("COMMAND_GROUP_NAME");
                    commandsGroup.add(commandGroupName);
                }
                commandDetails.put("commandsGroup", commandsGroup);
            }
            else
            {
                commandDetails.put("hasGroup", false);
            }
            commandDetails.put("isSuccess", true);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
            commandDetails.put("isSuccess", false);
        }

        return commandDetails;
    }

    /**
     * Checks a new command name. isAllowed is preset to false and turned true only when the name
     * is non-blank and no stored command already has it.
     */
    public static JSONObject isValidCommandName(String commandName)
    {
        JSONObject commandNameValidateObject = new JSONObject();
        commandNameValidateObject.put("isAllowed", false);
        String errorMessage = null;
        try
        {
            // The duplicate-name message is the default. It is swapped only for a blank name, so
            // each throw below merely picks which message goes back.
            errorMessage = I18NUserUtil.getMsg("java.command_control.command_name_already_exist", new String[]{commandName});
            // trim() makes whitespace-only names such as "   " count as empty.
            if(commandName == null || commandName.trim().isEmpty())
            {
                errorMessage = I18NUserUtil.getMsg("java.command_control.command_name_empty", new Object[0]);
                throw new Exception();
            }
            DataObject sshCommandDO = CommandControlModelController.getCommandWithName(commandName);
            if(sshCommandDO != null && sshCommandDO.containsTable("AMP_SSH_COMMANDS"))
            {
                throw new Exception();
            }
            commandNameValidateObject.put("isAllowed", true);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
            commandNameValidateObject.put("errorMessage", errorMessage);
        }

        return commandNameValidateObject;
        
    }

    /**
     * Edit-time name check: a name is allowed if no command has it, or the command that has it is
     * the one being edited.
     */
    public static JSONObject isValidCommandNameForEdit(Long commandId, String commandName)
    {
        JSONObject commandNameValidateObject = new JSONObject();
        commandNameValidateObject.put("isAllowed", false);
        String errorMessage = null;
        try 
        {
            errorMessage = I18NUserUtil.getMsg("java.command_control.command_name_invalid", new Object[0]);
            if(commandId == null || commandId.equals(0l))
            {
                throw new Exception("Invalid command Id");
            }
            if(commandName == null || commandName.trim().isEmpty())
            {
                throw new Exception();
            }
            DataObject sshCommandDO = CommandControlModelController.getCommandWithName(commandName);
            if(sshCommandDO != null && sshCommandDO.containsTable("AMP_SSH_COMMANDS"))
            {
                // Example: editing command 5 as "backup". If the command found under that name has
                // id 5, the name is unchanged and allowed. If it has id 8, the name is taken and
                // rejected.
                if(!commandId.equals((Long)sshCommandDO.getFirstValue("AMP_SSH_COMMANDS", "COMMAND_ID")))
                {
                    errorMessage = I18NUserUtil.getMsg("java.command_control.command_with_name_exist",new String[]{commandName});
                    throw new Exception();
                }
                commandNameValidateObject.put("isAllowed", true);
            }
            else
            {
                commandNameValidateObject.put("isAllowed", true);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
            commandNameValidateObject.put("errorMessage", errorMessage);
        }
        return commandNameValidateObject;
    }

    /**
     * Lists every command with its fields. index is a 0-based position in row order, not an id.
     * With no commands the reply holds only isSuccess true.
     */
    public static JSONObject getAllCommands()
    {
        JSONObject commands = new JSONObject();
        try
        {
            DataObject commandsDO = CommandControlModelController.getAllCommands();
            if(commandsDO != null && commandsDO.containsTable("AMP_SSH_COMMANDS"))
            {
                List<JSONObject> commandsList = new ArrayList<>();
                Iterator<Row> commandsIterator = commandsDO.getRows("AMP_SSH_COMMANDS");
                int index = 0;
                while(commandsIterator.hasNext())
                {
                    Row cmdRow = commandsIterator.next();
                    JSONObject commandDetails = new JSONObject();
                    commandDetails.put("commandId", cmdRow.getLong("COMMAND_ID"));
                    commandDetails.put("commandName", cmdRow.getString("COMMAND_NAME"));
                    commandDetails.put("command", cmdRow.getString("COMMAND"));
                    commandDetails.put("description", cmdRow.getString("DESCRIPTION"));
                    commandDetails.put("index", index++);
                    commandsList.add(commandDetails);
                }
                commands.put("commands", commandsList);
            }
            commands.put("isSuccess", true);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
            commands.put("isSuccess", false);
        }
        return commands;
    }

    /**
     * Same pattern as isValidCommandName, checked against group names: isAllowed is false unless
     * the name is non-blank and unused.
     */
    public static JSONObject isValidCommandGroupName(String commandGroupName)
    {
        JSONObject groupNameObject = new JSONObject();
        groupNameObject.put("isAllowed", false);
        String errorMessage = null;
        try
        {
            errorMessage = I18NUserUtil.getMsg("java.command_control.command_group_name_exist", new String[]{commandGroupName});
            if(commandGroupName == null || commandGroupName.trim().isEmpty())
            {
                errorMessage = I18NUserUtil.getMsg("java.command_control.command_group_name_empty", new Object[0]);
                throw new Exception();
            }
            DataObject commandsGroupDO = CommandControlModelController.getCommandsGroupWithName(commandGroupName);
            if(commandsGroupDO != null && commandsGroupDO.containsTable("AMP_COMMANDS_GROUP"))
            {
                throw new Exception();
            }
            groupNameObject.put("isAllowed", true);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
            groupNameObject.put("errorMessage", errorMessage);
        }
        return groupNameObject;
    }

    /**
     * Lists all commands for the group editor, marking which ones are already in the given group.
     * isSuccess stays false when the result has no command table.
     */
    public static JSONObject getAllCommandsForGroup(Long commandsGroupId)
    {
        JSONObject allCommands = new JSONObject();
        allCommands.put("isSuccess", false);
        try
        {
            DataObject allCommandsWithGroupDetailsDO = CommandControlModelController.getAllCommandsForGroup(commandsGroupId);
            if(allCommandsWithGroupDetailsDO != null && allCommandsWithGroupDetailsDO.containsTable("AMP_SSH_COMMANDS"))
            {
               Iterator<Row> commandsIterator = allCommandsWithGroupDetailsDO.getRows("AMP_SSH_COMMANDS");
               List<JSONObject> commandsObject = new ArrayList<>();
               List<Long> associatedCommands = new ArrayList<>();
               int index = 0;
               while(commandsIterator.hasNext())
               {
                   Row commandsRow = commandsIterator.next();
                   // The member row joined to this command, if any. Its presence marks the command
                   // as a member of the group.
                   Row groupMembersRow = allCommandsWithGroupDetailsDO.getRow("AMP_COMMANDS_GROUP_MEMBERS", commandsRow);
                   JSONObject commandDetails = new JSONObject();
                   commandDetails.put("commandId", commandsRow.getLong("COMMAND_ID"));
                   commandDetails.put("commandName",commandsRow.getString("COMMAND_NAME"));
                   commandDetails.put("command",commandsRow.getString("COMMAND"));
                   commandDetails.put("description",commandsRow.getString("DESCRIPTION"));
                   commandDetails.put("index", index++);
                   if(groupMembersRow != null)
                   {
                       // isAssociated is the string "checked" or "", not a boolean. The member ids
                       // are also collected in associatedCommands.
                       commandDetails.put("isAssociated", "checked");
                       associatedCommands.add(commandsRow.getLong("COMMAND_ID"));
                   }
                   else
                   {
                       commandDetails.put("isAssociated", "");
                   }
                   commandsObject.add(commandDetails);
               }
               // associatedCommands holds the ids of member commands, in the same order as the
               // commands list.
               allCommands.put("associatedCommands",associatedCommands);
               allCommands.put("commands", commandsObject);
               allCommands.put("isSuccess", true);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
            allCommands.put("isSuccess", false);
        }
        return allCommands;
    }

    /**
     * Creates a group and, when ids are given, adds those commands to it with one audit entry
     * listing their names. The reply carries commandGroupId once the group row exists, even if a
     * later step fails.
     */
    public static JSONObject addCommandGroup(String commandGroupName, String description, String  commandIds[], boolean isImportFromCSV, boolean auditCommandExecution)
    {
        JSONObject responseObject = new JSONObject();
        String errorMessage = null;
        try
        {
            errorMessage = I18NUserUtil.getMsg("amp.command_group.add_group_failed", new Object[0]);
            DataObject commandsGroupDO = CommandControlModelController.addCommandsGroup(commandGroupName, description,isImportFromCSV,auditCommandExecution);
            if(commandsGroupDO!=null && commandsGroupDO.containsTable("AMP_COMMANDS_GROUP"))
            {
                Long commandsGroupId = (Long)commandsGroupDO.getFirstValue("AMP_COMMANDS_GROUP", "COMMAND_GROUP_ID");
                responseObject.put("commandGroupId",commandsGroupId);
                if(commandIds != null && commandIds.length > 0)
                {
                    // Commands are only added when this lookup returns at least one command row.
                    // Ids that all match no command leave the new group empty but still give
                    // isSuccess true.
                    DataObject commandsDO = CommandControlModelController.getCommandDetails(commandIds);
                    if(commandsDO != null && commandsDO.containsTable("AMP_SSH_COMMANDS"))
                    {
                        CommandControlModelController.associateCommandsToGroup(commandsGroupId, commandIds);
						String commandNamesForAudit = CommandControlUtils.getCommandNamesForAudit(commandIds);
						CommandControlModelController.addAudit(commandGroupName+CommandControlUtils.COMMANDS_GROUP_NAME_SUFFIX_FOR_AUDIT, I18NUtil.getMsg("java.AddAccountAction.NA"), AMPAuditConstants.COMMAND_ASSOCIATED_TO_COMMAND_GROUP, I18NUtil.getMsg("amp.audit.reason.command_control.command_added_to_group", new String[]{commandNamesForAudit}));
                    }
                }
                responseObject.put("isSuccess", true);
            }
            else
            {
                // A missing group row is turned into the localized add-group-failed message.
                throw new Exception("Failed to add commands group");
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
            responseObject.put("isSuccess", false);
            responseObject.put("errorMessage", errorMessage);
        }
        return responseObject;
    }

    /**
     * Updates the group's fields, then removes and adds members, writing one audit entry per list.
     * Removals run before additions.
     */
    public static JSONObject editCommandsGroup(Long commandsGroupId, String commandsGroupName, String description, String[] addCommandIds, String[] removeCommandIds, boolean auditCommandExecution)
    {
        JSONObject editCommandResponse = new JSONObject();
        try
        {
            CommandControlModelController.editCommandsGroup(commandsGroupId,commandsGroupName,description,auditCommandExecution);
            ArrayList<String> combinedCommandIds = new ArrayList<>();
            if(addCommandIds != null)
            {
                List<String> addCommandAsList = Arrays.asList(addCommandIds);
                combinedCommandIds.addAll(addCommandAsList);
            }
            if(removeCommandIds != null)
            {
                List<String> commandIdsAsArrayList = Arrays.asList(removeCommandIds);
                combinedCommandIds.addAll(commandIdsAsArrayList);
            }

            String commandNameForAudit = "";
            // Each non-null list gets its own audit entry. The entry is labelled with the new
            // group name passed in, not the stored one.
            if(removeCommandIds!=null){
                CommandControlModelController.dissociateCommandsFromGroup(commandsGroupId, removeCommandIds);
				commandNameForAudit = CommandControlUtils.getCommandNamesForAudit(removeCommandIds);
				CommandControlModelController.addAudit(commandsGroupName+CommandControlUtils.COMMANDS_GROUP_NAME_SUFFIX_FOR_AUDIT, AUDIT_NA, AMPAuditConstants.COMMAND_DISSOCIATED_FROM_COMMAND_GROUP, I18NUtil.getMsg("amp.audit.reason.command_control.command_removed_from_group", new String[]{commandNameForAudit}));
            }
            if(addCommandIds != null )
            {
                CommandControlModelController.associateCommandsToGroup(commandsGroupId, addCommandIds);
				commandNameForAudit = CommandControlUtils.getCommandNamesForAudit(addCommandIds);
				CommandControlModelController.addAudit(commandsGroupName+CommandControlUtils.COMMANDS_GROUP_NAME_SUFFIX_FOR_AUDIT, AUDIT_NA, AMPAuditConstants.COMMAND_ASSOCIATED_TO_COMMAND_GROUP, I18NUtil.getMsg("amp.audit.reason.command_control.command_added_to_group",new String[]{commandNameForAudit}));
            }
            editCommandResponse.put("isSuccess", true);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
            editCommandResponse.put("isSuccess", false);
        }
        return editCommandResponse;
    }

    /**
     * Edit-time group-name check: allowed when no group has the name, or only the group being
     * edited has it. A taken name gives isAllowed false with a localized message.
     */
    public static JSONObject isCommandsGroupNameValidForEdit(Long commandsGroupId, String commandsGroupName)
    {
        JSONObject validateCommandsGroupObject = new JSONObject();
        String errorMessage = null;
        try 
        {
            DataObject commandGroupDO = CommandControlModelController.getCommandsGroupWithName(commandsGroupName);
            if(commandGroupDO!=null && commandGroupDO.containsTable("AMP_COMMANDS_GROUP"))
            {
                // Example: renaming group 4 to "Ops". If the group found under "Ops" has id 4, the
                // name is allowed. If it has id 6, the name is taken and rejected.
                if(!commandsGroupId.equals((Long)commandGroupDO.getFirstValue("AMP_COMMANDS_GROUP", "COMMAND_GROUP_ID")))
                {
                    errorMessage = I18NUserUtil.getMsg("java.command_control.commands_group_with_name_exist",new Object[]{commandsGroupName});
                    throw new Exception("Command group name already exist");
                }
            }
            validateCommandsGroupObject.put("isAllowed", true);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
            validateCommandsGroupObject.put("isAllowed", false);
            validateCommandsGroupObject.put("errorMessage", errorMessage);
        }
        return validateCommandsGroupObject;
    }

    /**
     * Single group delete with no id check here. Any model exception becomes isSuccess false.
     */
    public static JSONObject deleteCommandsGroup(Long commandsGroupId)
    {
        JSONObject deleteGroupResponse = new JSONObject();
        try
        {
            CommandControlModelController.deleteCommandsGroup(commandsGroupId);
            deleteGroupResponse.put("isSuccess", true);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
            deleteGroupResponse.put("isSuccess", false);

        }
        return deleteGroupResponse;
    }
	
	/**
	 * Bulk group delete. It mirrors the bulk command delete: one bulk audit entry first, then each
	 * id parsed and deleted in order, stopping at the first failure.
	 */
	public static JSONObject deleteCommandsGroup(String commandsGroupIds[])
    {
        
		 JSONObject deleteCommandResponse = new JSONObject();
        try
        {
           
			if(commandsGroupIds == null || commandsGroupIds.length==0)
            {
                throw new Exception("Invalid commands group Id");
            }
			CommandControlModelController.addAudit(I18NUtil.getMsg("java.operation.bulk_operation"), AUDIT_NA, AMPAuditConstants.BULK_COMMANDS_GROUP_OPERATION, I18NUtil.getMsg("amp.audit.reason.bulk_commands_group_delete_performed"));
			for(String commandsGroupId:commandsGroupIds){
				CommandControlModelController.deleteCommandsGroup(Long.parseLong(commandsGroupId));
			}
            deleteCommandResponse.put("isSuccess", true);
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
            deleteCommandResponse.put("isSuccess", false);
        }
        return deleteCommandResponse;
    }

    /**
     * Two-phase CSV import, selected by step. Step 1 reads every upload, plain or from a zip
     * entry, into numbered rows in the session and returns the first row. Any other step reads
     * those rows back and, using column indexes from params, validates each row, creates the
     * command and attaches it to a named group. That group is created if it does not exist. Step 1
     * must run first in the same session.
     */
    public static JSONObject importCommandsFromCSV(HttpServletRequest request , List<UploadedFileItem> fileList, boolean isPasswordProtectedZip, String zipPassword, String fileName, int step, JSONObject params)
    {
        JSONObject csvCommandsObject = new JSONObject();
        BufferedReader bufferReader = null;
        ZipFile zipFile = null;
        try
        {
            // Step 1 only parses and stores; nothing is written to the database in this branch.
            if(1 == step)
            {
                File file = null;
                // Maps a row number to the trimmed, unquoted cells of one non-blank line. Step 2
                // reads it back under the csvImportFileData session key.
                HashMap<Integer,ArrayList> csvRows = new HashMap<>();
                // The first non-blank line of all uploads, returned so the caller can pick a
                // column index for each field.
                ArrayList<String> firstRow = new ArrayList<>();
                // Row numbers run on across files, so each file's rows keep their own keys.
                int rowCount=0;
                for(UploadedFileItem uploadedFile: fileList)
                {
                    try{
                    // the previous file's reader and archive are done with
                    if(bufferReader != null)
                    {
                        bufferReader.close();
                        bufferReader = null;
                    }
                    if(zipFile != null)
                    {
                        zipFile.close();
                        zipFile = null;
                    }
                    file = uploadedFile.getUploadedFile();
                    // For zips, one entry is read per uploaded archive: the entry named by
                    // fileName, or the first header when no name is given.
                    if(isPasswordProtectedZip)
                    {
                        zipFile = new ZipFile(file.getAbsolutePath());
                        // The password is only applied when the archive reports encryption, so an
                        // unencrypted zip is read even if zipPassword is null.
                        if (zipFile.isEncrypted()) 
                        {
                            zipFile.setPassword(zipPassword.toCharArray());
                        }
                        FileHeader fileHeader = null;
                        if(fileName != null && !fileName.isEmpty())
                        {
                            fileHeader = zipFile.getFileHeader(fileName);
                        }
                        else
                        {
                            List fileHeaderList = zipFile.getFileHeaders();
                            if(fileHeaderList.size()>0)
                            {
                                fileHeader = (FileHeader) fileHeaderList.get(0);
                            }
                        }
                        if(fileHeader != null)
                        {
                            InputStream fileContents = zipFile.getInputStream(fileHeader);
                            // Entries and plain files are both decoded as UTF-8.
                            bufferReader = new BufferedReader(new InputStreamReader(fileContents,"UTF-8"));
                        }
                        else
                        {
                            logger.log(Level.INFO, "No file exists in the zip");
                            csvCommandsObject.put("isSuccess", false);
                        }
                    }
                    else
                    {
                        bufferReader = new BufferedReader(new InputStreamReader(new FileInputStream(file),"UTF-8"));
                    }
                    }catch(Exception e){
                        // A file whose stream cannot be opened is logged. bufferReader stays null,
                        // and the next line moves on to the following upload.
                        logger.log(Level.INFO, "Exception occurred while getting file stream! File name: "+file.getName());
                    }
                    if(bufferReader == null) continue;
                    // isFileEmpty reads the uploaded file on disk. For zips, that is the archive
                    // itself, not the chosen entry.
                    if(!isFileEmpty(file))
                    {
                        int totalColumns = 0; 
                        String entry = "";
                        while ((entry = bufferReader.readLine()) != null) 
                        {
                            // The byte order mark is stripped from every line before the blank
                            // check. A line holding only the mark therefore counts as blank.
                            entry = removeUTF8BOM(entry);
                            // Blank lines are skipped and do not use up a row number, so the
                            // csvRows keys run from 0 without gaps across all files.
                            if(entry.length()>0)
                            {
                                if(rowCount==0){
                                    totalColumns = entry.split(",").length;
                                }
                                // A plain split on commas, so a comma inside quotes still splits.
                                // For example, "backup", tar -czf a.tgz /data ,"Archive" becomes
                                // [backup, tar -czf a.tgz /data, Archive] after stripAddEntries.
                                String[] columns = entry.split(",");
                                ArrayList<String> currentRow=CommandControlUtils.stripAddEntries(columns);
                                // Only the very first row across all files becomes firstRow; later
                                // files do not replace it.
                                if(rowCount==0){
                                    firstRow=currentRow;
                                }
                                csvRows.put(rowCount,currentRow);
                                rowCount++;
                            }
                        }
                    }
                    else
                    {
                        // an empty file ends the reading of uploaded files
                        break;
                    }
                }

                // Stores the parsed rows in the session; the later step reads them back from
                // there.
                PasstrixliteUtil.setSessionCollectionTypeAttribute(request, "csvImportFileData", csvRows);
                csvCommandsObject.put("firstRow",firstRow);
                csvCommandsObject.put("isSuccess",true);
            }
            else
            {
                // The order matters: code below uses fields[0] for name, fields[1] for command,
                // fields[2] for description and fields[3] for group.
                final String fields[] = {"commandName","command","description","associateToGroup"};
                HashMap<Integer, ArrayList<String>> csvData = (HashMap) PasstrixliteUtil.getSessionCollectionTypeAttribute(request, "csvImportFileData");
                // Missing or empty session data means step 1 did not run or found no rows, so the
                // import fails without touching any row.
                if (csvData == null || csvData.size() < 1) 
                {
                    csvCommandsObject.put("isSuccess", false);
                    return csvCommandsObject;
                }
                if(!isMandatoryFieldsMapped(params,fields))
                {
                    csvCommandsObject.put("isSuccess", false);
                    return csvCommandsObject;
                }

                boolean isPartial = false;
                // params.getString throws when a key is absent, so all four field keys must be
                // present. Description and group may hold empty strings, but a missing key fails
                // the whole import.
                Map<String,String> csvMap = new HashMap();
                for(int i=0;i<fields.length;i++)
                {
                    csvMap.put(fields[i], params.getString(fields[i]));
                }
                int successCount =0;
                // Walks keys 0 to size minus one, matching the gap-free numbering step 1 produces.
                for(int index = 0; index < csvData.size(); index++)
                {
                    try
                    {
                        ArrayList<String> currRow= csvData.get(index);
                        // Rows with fewer than two cells are skipped silently. They neither count
                        // as a success nor make the result partial.
                        if(currRow!=null && currRow.size() >= 2)
                        {
							 // The mapped value is a column index in text. For example,
							 // commandName "0" and command "1" take the first two cells of each
							 // row.
							 String commandName = MSPUtil.isValid(csvMap.get(fields[0]))?currRow.get(Integer.parseInt(csvMap.get(fields[0]))):null;
                            String command = MSPUtil.isValid(csvMap.get(fields[1]))?currRow.get(Integer.parseInt(csvMap.get(fields[1]))):null;
							String description="";
							// An empty description mapping leaves description as "". A mapped
							// index beyond the row's length, such as index 2 on a two-cell row,
							// also leaves "".
							boolean isDescriptionEmpty=csvMap.get(fields[2]).isEmpty();
							if(!isDescriptionEmpty){
								if(currRow.size() > Integer.parseInt(csvMap.get(fields[2]))){
									description=isDescriptionEmpty?null:currRow.get(Integer.parseInt(csvMap.get(fields[2])));
									description=(description!=null && !description.trim().isEmpty())?description:"";
								}
							}
							
							// A name that already exists, or is blank or null, is refused. That
							// row is then audited as a failed add and marks the import partial.
							JSONObject commandNameValidatingObj = CommandControlUtils.isValidCommandName(commandName);
							if(commandNameValidatingObj.getBoolean("isAllowed") && command!=null && !command.isEmpty()){
								String groupName="";
								// The group cell is read only when the group mapping is non-empty
								// and the row is long enough; otherwise groupName stays "".
								if(!csvMap.get(fields[3]).isEmpty()){
									if(currRow.size() > Integer.parseInt(csvMap.get(fields[3]))){
										groupName = MSPUtil.isValid(csvMap.get(fields[3]))?currRow.get(Integer.parseInt(csvMap.get(fields[3]))):"";
									}
								}
								
								// Name, non-empty description and non-empty group are each passed
								// through isHarmfulContent. A hit skips the row with an audit that
								// records its 1-based row number, for example index 0 audited as
								// row 1.
								if(isHarmfulContent(commandName) || (!description.isEmpty() && isHarmfulContent(description)) || (!groupName.isEmpty() && isHarmfulContent(groupName))){
									CommandControlModelController.addAudit(commandName+I18NUtil.getMsg("java.audit.command_control.command_name"), I18NUtil.getMsg("java.AddAccountAction.NA"), AMPAuditConstants.ADD_COMMAND_FAILED, I18NUtil.getMsg("amp.command_control.audit_reason.import_command_failed.harmful_content_detected",new String[]{String.valueOf(index+1)}));
									isPartial=true;
								}
								else{
									// The command is created first; group handling only follows a
									// successful add.
									JSONObject addCommandResponse  = CommandControlUtils.addSSHCommand(commandName, command, description, true);
									if(groupName!=null && !groupName.trim().isEmpty() && addCommandResponse.getBoolean("isSuccess")){
										Long commandId = addCommandResponse.getLong("commandId");
										// An existing group with that name gets the new command
										// plus an audit entry. An unknown name goes through
										// addCommandGroup, which creates the group and adds the
										// command in one call.
										DataObject commandGroupDO = CommandControlModelController.getCommandsGroupDetailsFromGroupName(groupName);
										if(commandGroupDO!=null && commandGroupDO.containsTable("AMP_COMMANDS_GROUP")){
											Long commandGroupId = (Long)commandGroupDO.getFirstValue("AMP_COMMANDS_GROUP", "COMMAND_GROUP_ID");
											CommandControlModelController.associateCommandsToGroup(commandGroupId,new String[]{String.valueOf(commandId)});
											String commandNamesForAudit = CommandControlUtils.getCommandNamesForAudit(new String[]{String.valueOf(commandId)});
											CommandControlModelController.addAudit(groupName+CommandControlUtils.COMMANDS_GROUP_NAME_SUFFIX_FOR_AUDIT, I18NUtil.getMsg("java.AddAccountAction.NA"), AMPAuditConstants.COMMAND_ASSOCIATED_TO_COMMAND_GROUP, I18NUtil.getMsg("amp.audit.reason.command_control.command_added_to_group", new String[]{commandNamesForAudit}));
										}
										else{
											// Groups created during import get an empty
											// description and the execution-audit flag off.
											CommandControlUtils.addCommandGroup(groupName, "", new String[]{String.valueOf(commandId)},true, false );
										}
									}
									// A failed add marks the import partial. successCount only
									// counts commands that were added, whether or not group
									// handling worked.
									if(!addCommandResponse.getBoolean("isSuccess")){
										isPartial=true;
										CommandControlModelController.addAudit(commandName+I18NUtil.getMsg("java.audit.command_control.command_name"), I18NUtil.getMsg("java.AddAccountAction.NA"), AMPAuditConstants.ADD_COMMAND_FAILED, I18NUtil.getMsg("java.AddAccountAction.NA"));
									}
									else{
										successCount++;
									}
								}
							}
							else{
								isPartial=true;
								CommandControlModelController.addAudit(commandName+I18NUtil.getMsg("java.audit.command_control.command_name"), I18NUtil.getMsg("java.AddAccountAction.NA"), AMPAuditConstants.ADD_COMMAND_FAILED, I18NUtil.getMsg("java.amp.command_control.add_command_failed.command_name_exist",new String[]{commandName}));
							}
                        }
                    }
                    catch(Exception e)
                    {
                        logger.log(Level.SEVERE, e.getMessage(), e);
                    }
                }
                csvCommandsObject.put("successCount",successCount);
                // isSuccess false here means at least one row was refused or failed, while
                // successCount still reports how many were added.
                if(isPartial){
                    csvCommandsObject.put("isSuccess", false);
                }
                else{
                    csvCommandsObject.put("isSuccess", true);
                }
            }
            // The last reader and zip file are also closed in finally.
            if (bufferReader != null) {
                bufferReader.close();
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
            csvCommandsObject.put("isSuccess", false);
        }
        finally
		{
			try
			{
				if(bufferReader!=null)
				{
					bufferReader.close();
				}
				if(zipFile!=null)
				{
					zipFile.close();
				}
			}
			catch(Exception e)
			{
				 logger.log(Level.FINE, e.getMessage(), e);
			}
		}
        return csvCommandsObject;

    }

	/**
	 * Only name and command must be mapped. Each must be present in params and pass
	 * MSPUtil.isValid, while description and group mappings are optional here.
	 */
	private static Boolean isMandatoryFieldsMapped(JSONObject params, String[] fields)
	{
		String commandName = params.has(fields[0])?params.getString(fields[0]):null;
		String command= params.has(fields[1])?params.getString(fields[1]):null;
		if(MSPUtil.isValid(commandName) && MSPUtil.isValid(command))
		{
			return true;
		}
		return false;
	}


	/**
	 * Returns true for null or empty content, and otherwise when either ClientUtil whitelist or
	 * blacklist check returns true. The import skips any row for which this is true.
	 */
	private static Boolean isHarmfulContent(String content)
	{
		if(content==null || content.isEmpty())
		{
			return true;
		}
		boolean xssWhiteListError = ClientUtil.isWhiteListed(content);
		boolean xssBlackListError = ClientUtil.isBlackListed(content);
		return xssWhiteListError || xssBlackListError;
	}
	    
    /**
     * Trims each cell and removes one pair of surrounding double quotes. The cleaned values are
     * also written back into the given array, and an empty array yields an empty list.
     */
    private static ArrayList<String> stripAddEntries(String[] columns)
    {
        ArrayList<String> list = new ArrayList();
        if (columns.length > 0) 
        {
            for (int index = 0; index < columns.length; index++) 
            {
                columns[index] = CommandControlUtils.removeDoubleQuotes(columns[index].trim());
                list.add(columns[index]);
            }
        }
        return list;
    }

    /**
     * Strips quotes only when the value both starts and ends with one and has at least two
     * characters. For example, "\"ls\"" becomes "ls", "\"\"" becomes "", and a lone quote is kept.
     */
    private static String removeDoubleQuotes(String column)
    {
        if (column != null && column.startsWith("\"") && column.endsWith("\"") && column.length() > 1) 
        {
            return column.substring(1, column.length() - 1);
        }
        return column;
    }

    /**
     * A file is empty unless some line has at least one character, and reading stops at the first
     * such line. It decodes with the platform default charset. An exception while reading also
     * leaves the result true.
     */
    private static Boolean isFileEmpty(File file)throws IOException
    {
        Boolean status=true;
        int length;
        BufferedReader bufferReader = null;
        try 
        {
            String line="";
            bufferReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            while((line =bufferReader.readLine())!=null)
            {
                length = line.length();
                if(length > 0)
                {
                    status=false;
                    break;
                }
            }
        } 
        catch(Exception e) 
        {
            logger.log(Level.SEVERE,e.getMessage(),e);
        } 
        finally 
        {
            if (bufferReader != null) 
            {
                bufferReader.close();
            }
        }
        return status;
    }
    
    /**
     * Removes only a single leading mark. Lines without it are returned unchanged.
     */
    private static String removeUTF8BOM(String entries){
		if (entries.startsWith(UTF8_BOM))
		{
			entries = entries.substring(1);
		}
		return entries;
	}	
    
    /**
     * True when the model controller returns at least one group row. Any exception is reported as
     * false.
     */
    public static boolean doesCommandsGroupExist()
    {
        try
        {
            DataObject commandGroupDO = CommandControlModelController.getAllCommandsGroup();
            if(commandGroupDO == null || !commandGroupDO.containsTable("AMP_COMMANDS_GROUP"))
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
            return false;
        }

    }

    /**
     * Splits all groups into those mapped to the account and those not. When no group exists at
     * all, the reply has neither list nor an isSuccess key.
     */
    public static JSONObject getCommandGroupsForAccount(Long accountId)
    {
        JSONObject commandGroupsObject = new JSONObject();
        try
        {
            if(accountId==null)
            {
                throw new Exception("invalid account id");
            }

            DataObject commandGroupDO = CommandControlModelController.getCommandGroupsForAccount(accountId);
            if(commandGroupDO != null && commandGroupDO.containsTable("AMP_COMMANDS_GROUP"))
            {
                ArrayList<JSONObject> associatedCommandGroups = new ArrayList<>();
                ArrayList<JSONObject> notAssociatedCommandGroups = new ArrayList<>();
                Iterator<Row> commandGroupItr = commandGroupDO.getRows("AMP_COMMANDS_GROUP");
                while(commandGroupItr.hasNext())
                {
                    Row commandsGroupRow = commandGroupItr.next();
                    Long commandGroupId = commandsGroupRow.getLong("COMMAND_GROUP_ID");
                    String commandGroupName = commandsGroupRow.getString("COMMAND_GROUP_NAME");
                    JSONObject commandGroupDetailsObj = new JSONObject();
                    commandGroupDetailsObj.put("commandGroupId", commandGroupId);
                    commandGroupDetailsObj.put("commandGroupName", commandGroupName);
                    // The mapping row joined to this group decides which list it goes into; null
                    // means the group is not mapped to this account.
                    Row accountMappingRow = commandGroupDO.getRow("AMP_ACCOUNT_COMMAND_GROUP_MAPPING", commandsGroupRow);
                    if(accountMappingRow != null)
                    {
                        associatedCommandGroups.add(commandGroupDetailsObj);
                    }
                    else
                    {
                        notAssociatedCommandGroups.add(commandGroupDetailsObj);
                    }
                }
                commandGroupsObject.put("associatedCommandsGroup", associatedCommandGroups);
                commandGroupsObject.put("nonAssociatedCommandsGroup", notAssociatedCommandGroups);
                commandGroupsObject.put("isSuccess", true);
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
            commandGroupsObject.put("isSuccess", false);
        }

        return commandGroupsObject;
    }

    /**
     * Same split as for accounts, decided by the resource mapping rows.
     */
    public static JSONObject getCommandGroupsForResource(Long resourceId)
    {
        JSONObject commandGroupsObject = new JSONObject();
        try
        {
            if(resourceId==null)
            {
                throw new Exception("invalid resource id");
            }

            DataObject commandGroupDO = CommandControlModelController.getCommandGroupsForResource(resourceId);
            if(commandGroupDO != null && commandGroupDO.containsTable("AMP_COMMANDS_GROUP"))
            {
                ArrayList<JSONObject> associatedCommandGroups = new ArrayList<>();
                ArrayList<JSONObject> notAssociatedCommandGroups = new ArrayList<>();
                Iterator<Row> commandGroupItr = commandGroupDO.getRows("AMP_COMMANDS_GROUP");
                while(commandGroupItr.hasNext())
                {
                    Row commandsGroupRow = commandGroupItr.next();
                    Long commandGroupId = commandsGroupRow.getLong("COMMAND_GROUP_ID");
                    String commandGroupName = commandsGroupRow.getString("COMMAND_GROUP_NAME");
                    JSONObject commandGroupDetailsObj = new JSONObject();
                    commandGroupDetailsObj.put("commandGroupId", commandGroupId);
                    commandGroupDetailsObj.put("commandGroupName", commandGroupName);
                    Row resourceMappingRow = commandGroupDO.getRow("AMP_RESOURCE_COMMAND_GROUP_MAPPING", commandsGroupRow);
                    if(resourceMappingRow != null)
                    {
                        associatedCommandGroups.add(commandGroupDetailsObj);
                    }
                    else
                    {
                        notAssociatedCommandGroups.add(commandGroupDetailsObj);
                    }
                }
                commandGroupsObject.put("associatedCommandsGroup", associatedCommandGroups);
                commandGroupsObject.put("nonAssociatedCommandsGroup", notAssociatedCommandGroups);
                commandGroupsObject.put("isSuccess", true);
            }

        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
            commandGroupsObject.put("isSuccess", false);
        }

        return commandGroupsObject;
    }

    /**
     * Same split as for accounts, decided by the resource-group mapping rows. A null id throws and
     * gives isSuccess false.
     */
    public static JSONObject getCommandGroupsForResourceGroup(Long resGroupId)
    {
        JSONObject commandGroupsObject = new JSONObject();
        try
        {
            if(resGroupId==null)
            {
                throw new Exception("invalid account id");
            }

            DataObject commandGroupDO = CommandControlModelController.getCommandGroupsForResourceGroup(resGroupId);
            if(commandGroupDO != null && commandGroupDO.containsTable("AMP_COMMANDS_GROUP"))
            {
                ArrayList<JSONObject> associatedCommandGroups = new ArrayList<>();
                ArrayList<JSONObject> notAssociatedCommandGroups = new ArrayList<>();
                Iterator<Row> commandGroupItr = commandGroupDO.getRows("AMP_COMMANDS_GROUP");
                while(commandGroupItr.hasNext())
                {
                    Row commandsGroupRow = commandGroupItr.next();
                    Long commandGroupId = commandsGroupRow.getLong("COMMAND_GROUP_ID");
                    String commandGroupName = commandsGroupRow.getString("COMMAND_GROUP_NAME");
                    JSONObject commandGroupDetailsObj = new JSONObject();
                    commandGroupDetailsObj.put("commandGroupId", commandGroupId);
                    commandGroupDetailsObj.put("commandGroupName", commandGroupName);
                    Row resourceGroupMappingRow = commandGroupDO.getRow("AMP_RES_GROUP_COMMAND_GROUP_MAPPING", commandsGroupRow);
                    if(resourceGroupMappingRow != null)
                    {
                        associatedCommandGroups.add(commandGroupDetailsObj);
                    }
                    else
                    {
                        notAssociatedCommandGroups.add(commandGroupDetailsObj);
                    }
                }
                commandGroupsObject.put("associatedCommandsGroup", associatedCommandGroups);
                commandGroupsObject.put("nonAssociatedCommandsGroup", notAssociatedCommandGroups);
                commandGroupsObject.put("isSuccess", true);
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
            commandGroupsObject.put("isSuccess", false);
        }
        return commandGroupsObject;
    }

    /**
     * Replaces the account's group set rather than adding to it: all current mappings are removed,
     * then the given ids are mapped. One audit entry records the resource, account and group
     * names.
     */
    public static JSONObject associateCommandsGroupToAccount(Long accountId, String[] commandGroupIds)
    {
        JSONObject associateResponse = new JSONObject();
        try
        {
            // Removal runs before association, so an id that was already mapped ends up mapped
            // once.
            CommandControlModelController.dissociateAllCommandsGroupFromAccount(accountId);
            CommandControlModelController.associateCommandsGroupToAccount(accountId,commandGroupIds);
            String commandsGroupNames = getCommaSeparatedCommandsGroupName(commandGroupIds);
            // The audit is filed under the account's resource name, found through the account id.
            String resourceName = PersistenceHandler.getResourceName(ResourceUtils.getResourceIdFromAccountId(accountId));
            String accountName = PMPUtils.getAccountName(accountId);
            String reason =  I18NUtil.getMsg("java.audit.command_control.reason.command_control_configured_for_account",new String[]{commandsGroupNames});
            CommandControlModelController.addAudit(resourceName,accountName,AMPAuditConstants.COMMAND_CONTROL_CONFIGURED,reason);
            associateResponse.put("isSuccess", true);
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
            associateResponse.put("isSuccess", false);
        }
        return associateResponse;
    }

    /**
     * Same replace-then-audit sequence as for accounts, with the audit filed under the resource
     * name only.
     */
    public static JSONObject associateCommandsGroupToResource(Long resourceId, String[] commandGroupIds)
    {
        JSONObject associateResponse = new JSONObject();
        try
        {
            CommandControlModelController.dissociateAllCommandsGroupFromResource(resourceId);
            CommandControlModelController.associateCommandsGroupToResource(resourceId,commandGroupIds);
            String commandsGroupNames = getCommaSeparatedCommandsGroupName(commandGroupIds);
            String resourceName = PersistenceHandler.getResourceName(resourceId);
            String reason =  I18NUtil.getMsg("java.audit.command_control.reason.command_control_configured_for_resource",new String[]{commandsGroupNames});
            CommandControlModelController.addAudit(resourceName,I18NUtil.getMsg("java.AddAccountAction.NA"),AMPAuditConstants.COMMAND_CONTROL_CONFIGURED,reason);
            associateResponse.put("isSuccess", true);
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
            associateResponse.put("isSuccess", false);
        }
        return associateResponse;
    }

    /**
     * Same replace-then-audit sequence, applied only to groups that are not criteria groups.
     */
    public static JSONObject associateCommandsGroupToResourceGroup(Long resourceGroupId, String[] commandGroupIds)
    {
        JSONObject associateResponse = new JSONObject();
        try
        {
            // A criteria group is left unchanged, and the reply then has no isSuccess key.
            if(!PersistenceHandler.isCriteriaGroup(resourceGroupId))
            {
                CommandControlModelController.dissociateAllCommandsGroupFromResourceGroup(resourceGroupId);
                CommandControlModelController.associateCommandsGroupToResourceGroup(resourceGroupId,commandGroupIds);
                String commandsGroupNames = getCommaSeparatedCommandsGroupName(commandGroupIds);
                String reason =  I18NUtil.getMsg("java.audit.command_control.reason.command_control_configured_for_resourceGroup",new String[]{commandsGroupNames});
                String resourceGroupName = UserSharingUtil.getResourceGroupName(resourceGroupId);
                CommandControlModelController.addAudit(resourceGroupName+I18NUtil.getMsg("java.AddGroupByCriteria._Group_Name"), I18NUtil.getMsg("java.AddAccountAction.NA"), AMPAuditConstants.COMMAND_CONTROL_CONFIGURED, reason);
                associateResponse.put("isSuccess", true);
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
            associateResponse.put("isSuccess", false);
        }
        return associateResponse;
    }

    /**
     * Removes every group mapping from one entity and audits the revocation. entityType is 1 for
     * account, 2 for resource and 3 for resource group, which differs from the 0 to 2 codes of the
     * bulk methods.
     */
    public static JSONObject dissociateCommandsGroup(Long entityId, int entityType)
    {
        JSONObject responseObject = new JSONObject();
        try
        {
            if(entityId==null)
            {
                throw new Exception("invalid entity id");
            }
            // Any other type throws, so the caller gets isSuccess false and nothing is removed.
            switch (entityType)
            {
                case 1:
                    CommandControlModelController.dissociateAllCommandsGroupFromAccount(entityId);
                    String resourceName = PersistenceHandler.getResourceName(ResourceUtils.getResourceIdFromAccountId(entityId));
                    String accountName = PMPUtils.getAccountName(entityId);
                    CommandControlModelController.addAudit(resourceName,accountName, AMPAuditConstants.COMMAND_CONTROL_REVOKED,I18NUtil.getMsg("java.AddAccountAction.NA"));
                    break;
                case 2:
                    CommandControlModelController.dissociateAllCommandsGroupFromResource(entityId);
                    resourceName = PersistenceHandler.getResourceName(entityId);
                    CommandControlModelController.addAudit(resourceName,I18NUtil.getMsg("java.AddAccountAction.NA"), AMPAuditConstants.COMMAND_CONTROL_REVOKED,I18NUtil.getMsg("java.AddAccountAction.NA"));
                    break;
                case 3:
                    CommandControlModelController.dissociateAllCommandsGroupFromResourceGroup(entityId);
                    String resourceGroupName = UserSharingUtil.getResourceGroupName(entityId);
                    CommandControlModelController.addAudit(resourceGroupName+I18NUtil.getMsg("java.AddGroupByCriteria._Group_Name"), I18NUtil.getMsg("java.AddAccountAction.NA"), AMPAuditConstants.COMMAND_CONTROL_REVOKED,I18NUtil.getMsg("java.AddAccountAction.NA"));
                    break;
                default:
                    throw new Exception("Invalid entity id");
            }
            responseObject.put("isSuccess", true);
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
            responseObject.put("isSuccess", false);
        }
        return responseObject;
    }

    /**
     * Lists every group's id and name. With no groups the reply holds only isSuccess true.
     */
    public static JSONObject getAllCommandsGroup()
    {
        JSONObject commandsGroupObj = new JSONObject();
        try
        {
            DataObject commandsGroupDO = CommandControlModelController.getAllCommandsGroup();
            if(commandsGroupDO!=null && commandsGroupDO.containsTable("AMP_COMMANDS_GROUP"))
            {
                Iterator<Row> rowItr = commandsGroupDO.getRows("AMP_COMMANDS_GROUP");
                ArrayList<JSONObject> commandsGroupDetailsList = new ArrayList<>();
                while(rowItr.hasNext())
                {
                    Row currRow = rowItr.next();
                    JSONObject commandsGroupDetails = new JSONObject();
                    commandsGroupDetails.put("commandGroupId", currRow.getLong("COMMAND_GROUP_ID"));
                    commandsGroupDetails.put("commandGroupName", currRow.getString("COMMAND_GROUP_NAME"));
                    commandsGroupDetailsList.add(commandsGroupDetails);
                }
                commandsGroupObj.put("commandsGroup", commandsGroupDetailsList);
            }
            commandsGroupObj.put("isSuccess", true);
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
            commandsGroupObj.put("isSuccess", false);
        }
        return commandsGroupObj;
    }

    /**
     * Applies the same group set to many entities. type is 0 for accounts, 1 for resources and 2
     * for resource groups. Each entity's mappings are replaced and audited in turn.
     */
    public static JSONObject bulkAssociateCommandsGroup(String[] entityIds, String[] commandsGroupIds, int type)
    {
        JSONObject responseObject = new JSONObject();
        try
        {
            String commandsGroupNames = getCommaSeparatedCommandsGroupName(commandsGroupIds);
			// The bulk audit is written before any change, and entities handled before a failure
			// keep their new groups.
			CommandControlModelController.addAudit(I18NUtil.getMsg("java.operation.bulk_operation"), I18NUtil.getMsg("java.AddAccountAction.NA"), AMPAuditConstants.BULK_COMMAND_CONTROL_CONFIGURATION, I18NUtil.getMsg("amp.audit.reason.bulk_command_control_performed"));
			// An unknown type changes nothing but still returns isSuccess true after the bulk
			// audit.
			switch (type)
            {
                case 0:
                    for(String accountId:entityIds)
                    {
                        CommandControlModelController.dissociateAllCommandsGroupFromAccount(Long.parseLong(accountId));
                        CommandControlModelController.associateCommandsGroupToAccount(Long.parseLong(accountId),commandsGroupIds);
                        String resourceName = PersistenceHandler.getResourceName(ResourceUtils.getResourceIdFromAccountId(Long.parseLong(accountId)));
                        String accountName = PMPUtils.getAccountName(Long.parseLong(accountId));
                        String reason =  I18NUtil.getMsg("java.audit.command_control.reason.command_control_configured_for_account",new String[]{commandsGroupNames});
                        CommandControlModelController.addAudit(resourceName,accountName,
                                AMPAuditConstants.COMMAND_CONTROL_CONFIGURED,reason);
                    }
                    break;
                case 1:
                    for(String resourceId:entityIds)
                    {
                        CommandControlModelController.dissociateAllCommandsGroupFromResource(Long.parseLong(resourceId));
                        CommandControlModelController.associateCommandsGroupToResource(Long.parseLong(resourceId),commandsGroupIds);
                        String resourceName = PersistenceHandler.getResourceName(Long.parseLong(resourceId));
                        String reason =  I18NUtil.getMsg("java.audit.command_control.reason.command_control_configured_for_resource",new String[]{commandsGroupNames});
                        CommandControlModelController.addAudit(resourceName,I18NUtil.getMsg("java.AddAccountAction.NA"),
                                AMPAuditConstants.COMMAND_CONTROL_CONFIGURED,reason);
                    }
                    break;
                case 2:
                    for(String resourceGroupId:entityIds)
                    {
                        // Criteria groups are skipped without any audit entry.
                        if(!PersistenceHandler.isCriteriaGroup(Long.parseLong(resourceGroupId))){
                            CommandControlModelController.dissociateAllCommandsGroupFromResourceGroup(Long.parseLong(resourceGroupId));
                            CommandControlModelController.associateCommandsGroupToResourceGroup(Long.parseLong(resourceGroupId),commandsGroupIds);
                            String reason =  I18NUtil.getMsg("java.audit.command_control.reason.command_control_configured_for_resourceGroup",new String[]{commandsGroupNames});
                            String resourceGroupName = UserSharingUtil.getResourceGroupName(Long.parseLong(resourceGroupId));
                            CommandControlModelController.addAudit(resourceGroupName+I18NUtil.getMsg("java.AddGroupByCriteria._Group_Name"),I18NUtil.getMsg("java.AddAccountAction.NA"),
                                    AMPAuditConstants.COMMAND_CONTROL_CONFIGURED,reason);
                        }

                    }
                    break;
            }
            responseObject.put("isSuccess", true);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
            responseObject.put("isSuccess", false);
        }
        return responseObject;
    }

    /**
     * Bulk removal of all group mappings, using the same 0/1/2 type codes as the bulk association.
     * The model controller removes all mappings at once, then one audit entry is written per
     * entity.
     */
    public static JSONObject bulkDissociateCommandsGroup(String[] entityIds, int type)
    {
        JSONObject response = new JSONObject();
        try
        {
			CommandControlModelController.addAudit(I18NUtil.getMsg("java.operation.bulk_operation"), I18NUtil.getMsg("java.AddAccountAction.NA"), AMPAuditConstants.BULK_COMMAND_CONTROL_CONFIGURATION, I18NUtil.getMsg("amp.audit.reason.bulk_command_control_revoked"));
			switch (type)
            {
                case 0:
                {
                    CommandControlModelController.bulkDissociateCommandsGroupForAccount(entityIds);
                    // Returns parallel arrays, so index i names the resource and account of the
                    // i-th account id.
                    JSONObject resourceAndAccountNameObject = getResourceAndAccountNameForAudit(entityIds);
                    JSONArray resourceNameList = resourceAndAccountNameObject.getJSONArray("RESOURCE_NAMES");
                    JSONArray accountNameList = resourceAndAccountNameObject.getJSONArray("ACCOUNT_NAMES");
                    for(int index=0;index<resourceNameList.length();index++)
                    {
                        String resourceName = resourceNameList.getString(index);
                        String accountName = accountNameList.getString(index);
                        CommandControlModelController.addAudit(resourceName,accountName,AMPAuditConstants.COMMAND_CONTROL_REVOKED,I18NUtil.getMsg("amp.audit.reason.command_control_revoked_for_account"));
                    }
                    break;
                }
                case 1:
                {
                    CommandControlModelController.bulkDissociateCommandsGroupForResource(entityIds);
                    ArrayList<String> resourceNameList = getResourceNameForAudit(entityIds);
                    for(String resourceName:resourceNameList)
                    {
                        CommandControlModelController.addAudit(resourceName,I18NUtil.getMsg("java.AddAccountAction.NA"),AMPAuditConstants.COMMAND_CONTROL_REVOKED,I18NUtil.getMsg("amp.audit.reason.command_control_revoked_for_resource"));
                    }
                    break;
                }
                case 2:
                {
                    CommandControlModelController.bulkDissociateCommandsGroupForResourceGroup(entityIds);
                    ArrayList<String> resourceGroupNameList = getResourceGroupNameForAudit(entityIds);
                    for(String resourceGroupName:resourceGroupNameList)
                    {
                        CommandControlModelController.addAudit(resourceGroupName+I18NUtil.getMsg("java.AddGroupByCriteria._Group_Name"),I18NUtil.getMsg("java.AddAccountAction.NA"),AMPAuditConstants.COMMAND_CONTROL_REVOKED,I18NUtil.getMsg("amp.audit.reason.command_control_revoked_for_resource_group"));
                    }
                    break;
                }
            }
            response.put("isSuccess", true);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
            response.put("isSuccess", false);
        }
        return response;
    }

    /**
     * Counts the member rows linking this command to groups. Failure or no memberships gives 0.
     */
    public static int getAssociatedCommandsGroupCount(Long commandId)
    {
        int count = 0;
        try
        {
            DataObject commandsGroupDO = CommandControlModelController.getAssociatedCommandsGroupForCommand(commandId);
            if(commandsGroupDO != null && commandsGroupDO.containsTable("AMP_COMMANDS_GROUP_MEMBERS"))
            {
                count =  commandsGroupDO.size("AMP_COMMANDS_GROUP_MEMBERS");
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return count;
    }

    /**
     * Names of the groups this command belongs to, in row order. Failure gives an empty list.
     */
    public static ArrayList<String> getAssociatedCommandsGroup(Long commandId)
    {
        ArrayList<String> commandGroupNames = new ArrayList<>();
        try
        {
            DataObject commandGroupDO = CommandControlModelController.getAssociatedCommandGroups(commandId);
            if(commandGroupDO != null && commandGroupDO.containsTable("AMP_COMMANDS_GROUP"))
            {
                Iterator<Row> commandGroupRows = commandGroupDO.getRows("AMP_COMMANDS_GROUP");
                while(commandGroupRows.hasNext())
                {
                    Row groupRow = commandGroupRows.next();
                    String commandGroupName = groupRow.getString("COMMAND_GROUP_NAME");
                    commandGroupNames.add(commandGroupName);
                }
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return commandGroupNames;
    }

    /**
     * Counts the member rows of the group. Failure or an empty group gives 0.
     */
    public static int getCommandsCountForGroup(Long commandGroupId)
    {
        int count=0;
        try
        {
            DataObject allCommandsForGroupDO = CommandControlModelController.getCommandsInGroup(commandGroupId);
            if(allCommandsForGroupDO != null && allCommandsForGroupDO.containsTable("AMP_COMMANDS_GROUP_MEMBERS"))
            {
                count = allCommandsForGroupDO.size("AMP_COMMANDS_GROUP_MEMBERS");
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return count;
    }

    /**
     * Lists a group's commands with the group's execution-audit flag copied onto each command. The
     * commands key is always present on success, possibly as an empty list.
     */
    public static JSONObject getCommandsForCommandGroup(Long commandGroupId)
    {
        JSONObject responseObject = new JSONObject();
        try
        {
            DataObject allCommandsForGroupDO = CommandControlModelController.getCommandsDetailsForCommandGroup(commandGroupId);
            ArrayList<JSONObject> commandsArray = new ArrayList<>();
            if(allCommandsForGroupDO != null && allCommandsForGroupDO.containsTable("AMP_SSH_COMMANDS"))
            {
                Iterator<Row> iterator = allCommandsForGroupDO.getRows("AMP_SSH_COMMANDS");
                while (iterator.hasNext())
                {
                    Row commandRow = iterator.next();
                    JSONObject commandObject = new JSONObject();
                    commandObject.put("commandId", commandRow.getLong("COMMAND_ID"));
                    commandObject.put("commandName", commandRow.getString("COMMAND_NAME"));
                    commandObject.put("command", commandRow.getString("COMMAND"));
                    commandObject.put("description", commandRow.getString("DESCRIPTION"));
                    // The flag is reached by joining from the command row to its member row and
                    // then to the group row.
                    Row tempRow = allCommandsForGroupDO.getRow("AMP_COMMANDS_GROUP_MEMBERS",commandRow);
                    Row groupRow = allCommandsForGroupDO.getRow("AMP_COMMANDS_GROUP",tempRow);
                    commandObject.put("auditCommandExecution",groupRow.getBoolean("AUDIT_COMMAND_EXECUTION"));
                    commandsArray.add(commandObject);
                }
            }
            responseObject.put("commands", commandsArray);
            responseObject.put("isSuccess", true);
                
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
            responseObject.put("isSuccess", false);
        }
        return responseObject;
    }

    /**
     * The edit view of one command plus its group names joined with ", ", or "-" when it is in no
     * group. For example, groups Ops and Audit give "Ops, Audit".
     */
    public static JSONObject getCommandDetailsForCardView(Long commandId)
    {
        JSONObject commandsObject = CommandControlUtils.getCommandsDetailsObject(commandId);
        ArrayList<String> associatedCommandGroups = CommandControlUtils.getAssociatedCommandsGroup(commandId);
        String groupNamesString = "";
        if(associatedCommandGroups != null && associatedCommandGroups.size() > 0)
        {
            for(String groupName: associatedCommandGroups)
            {
                if(groupNamesString.trim().isEmpty())
                {
                    groupNamesString = groupName;
                }
                else
                {
                    groupNamesString = groupNamesString+", "+groupName;
                }
            }
        }
        else
        {
            groupNamesString = "-";
        }
        commandsObject.put("associatedCommandGroups", groupNamesString);
        return commandsObject;
    }

    /**
     * The single-group details plus commandCount. A failed count shows as 0 rather than as a
     * failure.
     */
    public static JSONObject getCommandGroupDetailsForCardView(Long commandGroupId)
    {
        JSONObject responseObject = CommandControlUtils.getCommandsGroupDetails(commandGroupId);
        responseObject.put("commandCount", CommandControlUtils.getCommandsCountForGroup(commandGroupId));
        return responseObject;
    }

    /**
     * Returns the commands configured at one level, keyed by command id as text. level is 0 for
     * account, 1 for resource and 2 for resource group. An unknown level, no rows or any failure
     * all give an empty object.
     */
    public static JSONObject getCommandsForGivenLevel(Long entityId, int level)
    {
        JSONObject levelObj = new JSONObject();
        try
        {
            DataObject commandsDO = null;
            switch(level)
            {
                case 0:
                    commandsDO = CommandControlModelController.getCommandsForAccount(entityId);
                    break;
                case 1:
                    commandsDO = CommandControlModelController.getCommandsForResource(entityId);
                    break;
                case 2:
                    commandsDO = CommandControlModelController.getResourceGroupLevelCommands(entityId);
                    break;
            }
            if(commandsDO!=null && commandsDO.containsTable("AMP_SSH_COMMANDS"))
            {
                Iterator<Row> iterator = commandsDO.getRows("AMP_SSH_COMMANDS");
                while(iterator.hasNext())
                {
                    Row commandRow = iterator.next();
                    JSONObject commandObj = new JSONObject();
                    String commandId = String.valueOf(commandRow.getLong("COMMAND_ID"));
                    commandObj.put("COMMAND_NAME",commandRow.getString("COMMAND_NAME"));
                    commandObj.put("COMMAND",commandRow.getString("COMMAND"));
					commandObj.put("DESCRIPTION", commandRow.getString("DESCRIPTION"));
					Row tempRow = commandsDO.getRow("AMP_COMMANDS_GROUP_MEMBERS",commandRow);
                    Row groupRow = commandsDO.getRow("AMP_COMMANDS_GROUP",tempRow);
                    commandObj.put("AUDIT_COMMAND_EXECUTION",groupRow.getBoolean("AUDIT_COMMAND_EXECUTION"));
                    // Keying by id means a command reached through two groups keeps a single
                    // entry, and the later row replaces the earlier one.
                    levelObj.put(commandId, commandObj);
                }
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
            // Partial results are discarded on error, so callers cannot tell a failure from a
            // level with nothing configured.
            levelObj = new JSONObject();
        }
        return levelObj;
    }

    /**
     * Resolves the commands that apply to a session, with the first non-empty level winning:
     * account, then resource, then resource group. Placeholders are filled in, and entries
     * starting with ### that contain BLACKLIST are dropped. An exception gives an empty object.
     */
    public static JSONObject getLevelComputedCommands(Long accountId, Long resourceId, String userName)
    {
        JSONObject commandObject = new JSONObject();
        try
        {
            boolean doesSupportSSHAutologon = false;
            JSONObject levelObject = new JSONObject();
            Long resourceIdFromAccountId = PMPNotificationUtils.getResourceId(accountId);
            String osType = PersistenceHandler.getOSType(resourceIdFromAccountId);
            ArrayList<String> autoLogonList = PMPUtils.getAutoLogonHelper(PersistenceHandler.getOsId(osType));
            // The account level is consulted only when the account's resource OS offers SSH
            // auto-logon or the resource syncs as windowsdomain. Otherwise the search starts at
            // resource level.
            if((autoLogonList != null && autoLogonList.contains("SSH")) || "windowsdomain".equalsIgnoreCase(PersistenceHandler.getSyncType(new Long(resourceIdFromAccountId))))
            {
                levelObject = getCommandsForGivenLevel(accountId, 0);
            }
            if(!levelObject.isEmpty())
            {
                logger.log(Level.FINEST,"Commands associated in account level");
            }
            else
            {
                // When the given resource differs from the account's resource, auto-logon support
                // is rechecked against the given resource's OS.
                if(!resourceId.equals(resourceIdFromAccountId)){
                    osType = PersistenceHandler.getOSType(resourceId);
                    autoLogonList = PMPUtils.getAutoLogonHelper(PersistenceHandler.getOsId(osType));
                }
                if(autoLogonList != null && autoLogonList.contains("SSH"))
                {
                    levelObject = getCommandsForGivenLevel(resourceId, 1);
                    doesSupportSSHAutologon = true;
                }
                if(!levelObject.isEmpty())
                {
                    logger.log(Level.FINEST,"Commands associated in resource level");
                }
                else
                {
                    // The resource-group level is tried only when the resource supports SSH
                    // auto-logon. Without that, an empty resource level ends the search.
                    if(doesSupportSSHAutologon)
                    {
                        levelObject = getCommandsForGivenLevel(resourceId, 2);
                    }
                    if(!levelObject.isEmpty())
                    {
                        logger.log(Level.FINEST,"Commands associated in resource group level");
                    }
                }
            }
            if(levelObject!=null && !levelObject.isEmpty())
            {
                Iterator<String> keys = levelObject.keys();
                String accountName = PMPUtils.getAccountName(accountId);
                String dnsName = ResourceUtils.getDNSName(resourceId);
                while(keys.hasNext())
                {
                    String commandId = keys.next();
                    JSONObject commandObj = levelObject.getJSONObject(commandId);
                    String command = commandObj.getString("COMMAND");
                    // String.replace changes every occurrence. For example, "sudo -u %ACCOUNTNAME%
                    // ls" for account "root" becomes "sudo -u root ls".
                    if(command!=null && (command.contains("%LOGINNAME%") || command.contains("%ACCOUNTNAME%") || command.contains("%DNSNAME%")))
					{
						if(command.contains("%LOGINNAME%"))
                        {
                            command = command.replace("%LOGINNAME%", userName);
                        }
						if(command.contains("%ACCOUNTNAME%"))
                        {
                            command = command.replace("%ACCOUNTNAME%", accountName);
                        }
						if(command.contains("%DNSNAME%"))
                        {
                            command = command.replace("%DNSNAME%", dnsName);
                        }
                    }
                    // The check runs after substitution, so a line such as "### BLACKLIST rm" is
                    // left out of the result.
                    if(command!=null && command.startsWith("###") && command.contains("BLACKLIST"))
                    {
                        continue;
                    }
                    commandObj.put("COMMAND", command);
                    commandObject.put(commandId,commandObj);
                }
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }

        return commandObject;
    }

    /**
     * Handshake variant of the level resolution without the auto-logon checks. It returns COMMANDS
     * with all resolved commands joined by newlines and AUDIT_REQUIRED_COMMANDS with only those
     * from groups flagged for execution audit.
     */
    public static JSONObject getCommandsForHandshakeParam(Long accountId, Long resourceId, String userName)
    {
        JSONObject responseObj = new JSONObject();
        try
        {
            JSONObject levelObject = getCommandsForGivenLevel(accountId, 0);
            if(!levelObject.isEmpty())
            {
                logger.log(Level.FINEST,"Commands associated in account level");
            }
            else
            {
                levelObject = getCommandsForGivenLevel(resourceId, 1);
                if(!levelObject.isEmpty())
                {
                    logger.log(Level.FINEST,"Commands associated in resource level");
                }
                else
                {
                    levelObject = getCommandsForGivenLevel(resourceId, 2);
                    if(!levelObject.isEmpty())
                    {
                        logger.log(Level.FINEST,"Commands associated in resource group level");
                    }
                }
            }
            // Both keys are absent when no level has commands or an exception occurs.
            if(!levelObject.isEmpty())
            {
                String accountName = PMPUtils.getAccountName(accountId);
                String dnsName = ResourceUtils.getDNSName(resourceId);
                String commandsAsString = "";
                String auditRequiredCommands = "";
                Iterator keys = levelObject.keys();
                while(keys.hasNext())
                {
                    String commandId = (String) keys.next();
                    JSONObject commandObj = levelObject.getJSONObject(commandId);
                    String command = commandObj.getString("COMMAND");
					if(command!=null && (command.contains("%LOGINNAME%") || command.contains("%ACCOUNTNAME%") || command.contains("%DNSNAME%")))
					{
						if(command.contains("%LOGINNAME%"))
                        {
                            command = command.replace("%LOGINNAME%", userName);
                        }
						if(command.contains("%ACCOUNTNAME%"))
                        {
                            command = command.replace("%ACCOUNTNAME%", accountName);
                        }
						if(command.contains("%DNSNAME%"))
                        {
                            command = command.replace("%DNSNAME%", dnsName);
                        }
                    }
                    if(command!=null && command.startsWith("###") && command.contains("BLACKLIST"))
                    {
                        continue;
                    }
                    // Joins without a leading newline. For example, "ls" then "whoami admin" gives
                    // "ls\nwhoami admin", in the key-iteration order of levelObject.
                    if(commandsAsString.isEmpty())
                    {
                        commandsAsString = commandsAsString.concat(command);
                    }
                    else
                    {
                        commandsAsString = commandsAsString.concat("\n"+command);
                    }
                    // The audit flag comes from the command's group, so AUDIT_REQUIRED_COMMANDS is
                    // a subset of COMMANDS in the same order.
                    if(commandObj.getBoolean("AUDIT_COMMAND_EXECUTION"))
                    {
                        if(!MSPUtil.isValid(auditRequiredCommands))
                        {
                            auditRequiredCommands = auditRequiredCommands.concat(command);
                        }
                        else
                        {
                            auditRequiredCommands = auditRequiredCommands.concat("\n"+command);
                        }
                    }
                }
                responseObj.put("COMMANDS",commandsAsString);
                responseObj.put("AUDIT_REQUIRED_COMMANDS",auditRequiredCommands);
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }

        return responseObj;
    }


    // some methods that are used internally
    private static String getCommaSeparatedCommandsGroupName(String[] commandsGroupIds) throws Exception
    {
        // Joins the names of the given groups for audit reasons. A null result from the lookup
        // throws, and the calling public methods turn that into isSuccess false.
        DataObject commandsGroupDetails = CommandControlModelController.getCommandsGroupDetails(commandsGroupIds);
        Iterator<Row> iterator = commandsGroupDetails.getRows("AMP_COMMANDS_GROUP");
        String commandsGroupNames = "";
        while(iterator.hasNext())
        {
            Row commandGroupRow = iterator.next();
            String commandsGroupName = commandGroupRow.getString("COMMAND_GROUP_NAME");
            // Peeking at hasNext keeps a separator off the last name. For example, groups A and B
            // give "A, B".
            if(iterator.hasNext())
            {
                commandsGroupNames = commandsGroupNames + commandsGroupName+", ";
            }
            else
            {
                commandsGroupNames = commandsGroupNames + commandsGroupName;
            }
        }
        return commandsGroupNames;
    }

    /**
     * Looks up resource and account names for each account id, keeping both arrays aligned by
     * index. A non-numeric id throws.
     */
    private static JSONObject getResourceAndAccountNameForAudit(String[] accountIds) throws Exception
    {
        JSONObject resAndAccountNameObject = new JSONObject();
        JSONArray resourceNameList = new JSONArray();
        JSONArray accountNameList = new JSONArray();
        for(String accountId:accountIds)
        {
            String resourceName = PersistenceHandler.getResourceName(ResourceUtils.getResourceIdFromAccountId(Long.parseLong(accountId)));
            String accountName = PMPUtils.getAccountName(Long.parseLong(accountId));
            resourceNameList.put(resourceName);
            accountNameList.put(accountName);
        }
        resAndAccountNameObject.put("RESOURCE_NAMES",resourceNameList);
        resAndAccountNameObject.put("ACCOUNT_NAMES",accountNameList);
        return resAndAccountNameObject;
    }

    /**
     * Resource names for each id, in input order. A non-numeric id throws.
     */
    private static ArrayList<String> getResourceNameForAudit(String[] resourceIds) throws Exception
    {
        ArrayList<String> resourceNameList = new ArrayList<>();
        for(String resourceId:resourceIds)
        {
            String resourceName = PersistenceHandler.getResourceName(Long.parseLong(resourceId));
            resourceNameList.add(resourceName);
        }
        return resourceNameList;
    }

    /**
     * Resource-group names for each id, in input order, used to label bulk revocation audits.
     */
    private static ArrayList<String> getResourceGroupNameForAudit(String[] resourceGroupIds)
    {
        ArrayList<String> resourceGroupNameList = new ArrayList<>();
        for(String resourceGroupId:resourceGroupIds)
        {
            String resourceGroupName = UserSharingUtil.getResourceGroupName(Long.parseLong(resourceGroupId));
            resourceGroupNameList.add(resourceGroupName);
        }
        return resourceGroupNameList;
    }
	
	/**
	 * Adds one command to several groups, then writes one audit entry per group, labelled with the
	 * group name and naming the command. Failures are only logged; nothing is returned.
	 */
	public static void associateCommandToMultipleGroups(Long commandId, String[] commandGroupIds)
	{
		try{
            CommandControlModelController.associateCommandToMultipleGroups(commandId,commandGroupIds);
			JSONObject[] commandGroupDetails = getCommandsGroupDetails(commandGroupIds);
			for(JSONObject commandGroup:commandGroupDetails)
			{
				String commandGroupName = commandGroup.getString("commands_group_name");
				// The command row is fetched again for each group. A null or 0 commandId throws
				// here, after the association has already been made.
				DataObject commandDO = getCommandDetails(commandId);
				String commandName = (String)commandDO.getFirstValue("AMP_SSH_COMMANDS","COMMAND_NAME");
				CommandControlModelController.addAudit(commandGroupName+CommandControlUtils.COMMANDS_GROUP_NAME_SUFFIX_FOR_AUDIT, AUDIT_NA, AMPAuditConstants.COMMAND_ASSOCIATED_TO_COMMAND_GROUP, I18NUtil.getMsg("amp.audit.reason.command_control.command_added_to_group",new String[]{commandName}));
			}
        }catch(Exception e)
        {
            logger.log(Level.SEVERE,e.getMessage(), e);
        }
    }

    /**
     * Mirror of associateCommandToMultipleGroups: removes the command from the groups, then writes
     * one removal audit per group.
     */
    public static void dissociateCommandFromMultipleGroups(Long commandId, String[] commandGroupIds)
	{
		try{
            CommandControlModelController.dissociateCommandFromMultipleGroups(commandId,commandGroupIds);
			JSONObject[] commandGroupDetails = getCommandsGroupDetails(commandGroupIds);
			for(JSONObject commandGroup:commandGroupDetails)
			{
				String commandGroupName = commandGroup.getString("commands_group_name");
				DataObject commandDO = getCommandDetails(commandId);
				String commandName = (String)commandDO.getFirstValue("AMP_SSH_COMMANDS","COMMAND_NAME");
				CommandControlModelController.addAudit(commandGroupName+CommandControlUtils.COMMANDS_GROUP_NAME_SUFFIX_FOR_AUDIT, AUDIT_NA, AMPAuditConstants.COMMAND_DISSOCIATED_FROM_COMMAND_GROUP, I18NUtil.getMsg("amp.audit.reason.command_control.command_removed_from_group",new String[]{commandName}));
			}
        }catch(Exception e)
        {
            logger.log(Level.SEVERE,e.getMessage(), e);
        }
    }

    //method to check whether a command control is configured or not for a particular account
    public static boolean isCommandControlConfigured(Long accountId, Long resourceId, String userName)
    {
        // True when getLevelComputedCommands yields at least one command after blacklist entries
        // are dropped. Its errors already give an empty object, so they read as not configured.
        try
        {
            JSONObject commandsObj = CommandControlUtils.getLevelComputedCommands(accountId, resourceId, userName);
            if(commandsObj !=null && commandsObj.length() > 0)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * Reads the account mapping rows directly, so only groups mapped to the account appear, as id
     * strings. Failure gives an empty list.
     */
    public static ArrayList<String> getCommandGroupsForAccountAsStringArray(Long accountId)
    {
        ArrayList<String> commandGroupIds = new ArrayList<>();
        try
        {
            DataObject commandGroupDO = CommandControlModelController.getCommandGroupsForAccount(accountId);
            if(commandGroupDO != null && commandGroupDO.containsTable("AMP_ACCOUNT_COMMAND_GROUP_MAPPING"))
            {
                Iterator<Row> iterator = commandGroupDO.getRows("AMP_ACCOUNT_COMMAND_GROUP_MAPPING");
                while (iterator.hasNext())
                {
                    Row commandGroupRow = iterator.next();
                    String commandGroupId = String.valueOf(commandGroupRow.getLong("COMMAND_GROUP_ID"));
                    commandGroupIds.add(commandGroupId);
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return commandGroupIds;
    }

    /**
     * Resource counterpart of the account version, reading the resource mapping rows.
     */
    public static ArrayList<String> getCommandGroupsForResourceAsStringArray(Long resourceId)
    {
        ArrayList<String> commandGroupIds = new ArrayList<>();
        try
        {
            DataObject commandGroupDO = CommandControlModelController.getCommandGroupsForResource(resourceId);
            if(commandGroupDO != null && commandGroupDO.containsTable("AMP_RESOURCE_COMMAND_GROUP_MAPPING"))
            {
                Iterator<Row> iterator = commandGroupDO.getRows("AMP_RESOURCE_COMMAND_GROUP_MAPPING");
                while (iterator.hasNext())
                {
                    Row commandGroupRow = iterator.next();
                    String commandGroupId = String.valueOf(commandGroupRow.getLong("COMMAND_GROUP_ID"));
                    commandGroupIds.add(commandGroupId);
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return commandGroupIds;
    }
    
    /**
     * Adds one account mapping row per group id to the caller's DataObject, using the account
     * row's ACCOUNTID. Nothing here commits the DataObject. A null or empty list adds nothing.
     */
    public static void updateCommandGroupIdsForAccountInDO(ArrayList<String> commandGroupIds, Row accountRow, DataObject dataObject)
    {
        try
        {
            if(commandGroupIds!=null && commandGroupIds.size()>0)
            {
                for(String commandGroupId : commandGroupIds)
                {
                    Row cmdGroupMappingRow = new Row("AMP_ACCOUNT_COMMAND_GROUP_MAPPING");
                    cmdGroupMappingRow.set("ACCOUNT_ID", accountRow.get("ACCOUNTID"));
                    cmdGroupMappingRow.set("COMMAND_GROUP_ID", commandGroupId);
                    dataObject.addRow(cmdGroupMappingRow);
                }
            }

        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Resource counterpart: one mapping row per group id, keyed by the resource row's RESOURCEID,
     * added to the caller's DataObject.
     */
    public static void updateCommandGroupIdsForResourceInDO(ArrayList<String> commandGroupIds, Row resourceRow, DataObject dataObject)
    {
        try
        {
            if(commandGroupIds!=null && commandGroupIds.size()>0)
            {
                for(String commandGroupId : commandGroupIds)
                {
                    Row cmdGroupMappingRow = new Row("AMP_RESOURCE_COMMAND_GROUP_MAPPING");
                    cmdGroupMappingRow.set("RESOURCE_ID", resourceRow.get("RESOURCEID"));
                    cmdGroupMappingRow.set("COMMAND_GROUP_ID", commandGroupId);
                    dataObject.addRow(cmdGroupMappingRow);
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }
    
	/**
	 * Joins the names of the commands found for the ids with ", ". For example, ids {"5","7"}
	 * named ls and pwd give "ls, pwd". If no command is found, it returns null.
	 */
	public static String getCommandNamesForAudit(String commandIds[]) throws Exception
	{
		String commandName=null;
		JSONObject commandDetails[] = getCommandDetails(commandIds);
		for(JSONObject command:commandDetails)
		{
			String name=command.getString("command_name");
			if(commandName==null)
			{
				commandName=name;
			}
			else
			{
				commandName = commandName+", "+name;
			}
		}
		return commandName;
	}
	
	/**
	 * Writes system-user audit entries from host "localhost": one per command, one per group, and
	 * one per group listing its member commands. When given null, it fetches the system commands
	 * and groups itself.
	 */
	public static void addAuditForDefaultCommands(DataObject commandsAndGroupsDO) throws Exception
	{
        if (commandsAndGroupsDO == null)
        {
            commandsAndGroupsDO = CommandControlModelController.getSystemCommandsAndGroupsForAudit();
        }

        String commandNameAudit = I18NUtil.getMsg("java.audit.command_control.command_name");
        String commandGroupNameAudit = I18NUtil.getMsg("java.audit.command_control.commands_group_name");
		if(commandsAndGroupsDO.containsTable("AMP_SSH_COMMANDS"))
		{
			Iterator<Row> commandsRows = commandsAndGroupsDO.getRows("AMP_SSH_COMMANDS");
			while(commandsRows.hasNext())
			{
				Row commandRow = commandsRows.next();
				String commandName = commandRow.getString("COMMAND_NAME");
				PersistenceHandler.resourceAudit(commandName+commandNameAudit, I18NUtil.getMsg("java.AddAccountAction.NA"), I18NUtil.getMsg("java.PMPPDFTheme.System") ,"localhost",AMPAuditConstants.ADD_COMMAND,I18NUtil.getMsg("java.AddAccountAction.NA"));
			}
		}
		if(commandsAndGroupsDO.containsTable("AMP_COMMANDS_GROUP")){
			Iterator<Row> commandGroupRows = commandsAndGroupsDO.getRows("AMP_COMMANDS_GROUP");
			while(commandGroupRows.hasNext())
			{
				Row commandGroupRow = commandGroupRows.next();
				String commandGroupName = commandGroupRow.getString("COMMAND_GROUP_NAME");
				PersistenceHandler.resourceAudit(commandGroupName+commandGroupNameAudit, I18NUtil.getMsg("java.AddAccountAction.NA"), I18NUtil.getMsg("java.PMPPDFTheme.System") ,"localhost",AMPAuditConstants.ADD_COMMANDS_GROUP,I18NUtil.getMsg("java.AddAccountAction.NA"));
				// Each member row of this group is joined back to its command row to collect the
				// names. A group without members gets no association audit.
				Iterator<Row> mappingRows = commandsAndGroupsDO.getRows("AMP_COMMANDS_GROUP_MEMBERS",commandGroupRow);
				String commandNameForAudit="";
				while(mappingRows.hasNext()){
					Row mappingRow = mappingRows.next();
					if(commandNameForAudit.isEmpty()){
						commandNameForAudit=commandsAndGroupsDO.getRow("AMP_SSH_COMMANDS",mappingRow).getString("COMMAND_NAME");
					}
					else{
						commandNameForAudit=commandNameForAudit+", "+commandsAndGroupsDO.getRow("AMP_SSH_COMMANDS",mappingRow).getString("COMMAND_NAME");
					}
				}
				if(!commandNameForAudit.isEmpty()){
					PersistenceHandler.resourceAudit(commandGroupName+commandGroupNameAudit, I18NUtil.getMsg("java.AddAccountAction.NA"), I18NUtil.getMsg("java.PMPPDFTheme.System") ,"localhost",AMPAuditConstants.COMMAND_ASSOCIATED_TO_COMMAND_GROUP, I18NUtil.getMsg("amp.audit.reason.command_control.command_added_to_group",new String[]{commandNameForAudit}));
				}
			}
		}
	}
    
	//Command Whitelisting
	public static boolean isCommandAllowed(String command,SessionInformation sessionInformation)
	{
		// Allows a typed command only when it exactly equals a line of the session's
		// newline-separated cmdList property. A null command or a missing list gives false.
		try{
			if(command !=null && sessionInformation.getProperties().get("cmdList")!=null){
				String commands[] = ((String) sessionInformation.getProperties().get("cmdList")).split("\n");
				for(String allowedCommand:commands){
					// The Java literal "\\\\" is two backslash characters and "\\" is one. A
					// stored "C:\\temp" therefore matches a typed "C:\temp".
					allowedCommand=allowedCommand.replace("\\\\","\\");
					if(command.equals(allowedCommand)){
						return true;
					}
					
				}
			}else{
				return false;
			}
		}catch(Exception e){
			logger.log(Level.SEVERE,e.getMessage(),e);
		}
		
		return false;
	}
	
}
