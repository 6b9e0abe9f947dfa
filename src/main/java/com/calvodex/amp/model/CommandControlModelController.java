package com.calvodex.amp.model;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.amp.audit.AMPAuditConstants;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static data access for SSH commands, command groups, their memberships, and the group mappings
 * for accounts, resources and resource groups. Only adding, editing and deleting a command or a
 * group writes an audit entry. Association and mapping changes write none.
 */
public class CommandControlModelController {
	
	//Logger for Logging
	private static Logger logger = Logger.getLogger(CommandControlModelController.class.getName());
	
	// Audit Constants
	private static final String AUDIT_NA = I18NUtil.getMsg("java.AddAccountAction.NA");
	/**
	 * The leading space lets the suffix be appended straight onto a command name in audit entries.
	 * The message is resolved once, when the class loads.
	 */
	private static final String COMMAND_NAME_SUFFIX_FOR_AUDIT = " " + I18NUtil.getMsg("java.audit.command_control.command_name");
	private static final String COMMANDS_GROUP_NAME_SUFFIX_FOR_AUDIT = " " + I18NUtil.getMsg("java.audit.command_control.commands_group_name");
	
	/**
	* This methods adds a new SSH command to AMP_SSH_COMMANDS table and returns
	* DataObject containing the new command information.
	* @param String        commandName
	* @param String        command
	* @param String        commandDescription
	* @param boolean       isImportFromCSV
	* @return DataObject sshCommandDO.
	* @throws Exception
	*/
	public static DataObject addSSHCommand (String commandName, String command, String commandDescription, boolean isImportFromCSV) throws Exception {
		DataObject sshCommandDO      = null;
		Row        sshCommandRow     = null;
		sshCommandDO = PersistenceHandler.getNewDO();
		sshCommandRow = new Row ("AMP_SSH_COMMANDS");
		sshCommandRow.set ("COMMAND_NAME", commandName);
		sshCommandRow.set ("COMMAND", command);
		// An empty or null description leaves DESCRIPTION unset here, while editSSHCommand stores
		// "" for a null one.
		if(commandDescription != null && !commandDescription.isEmpty()) {
			sshCommandRow.set ("DESCRIPTION", commandDescription);
		}
		try{
			sshCommandDO.addRow (sshCommandRow);
			// The caller gets the DataObject returned by the add call, not the one built locally.
			sshCommandDO = PersistenceHandler.persistence.add (sshCommandDO);
			
			//Audit
			String reason = AUDIT_NA;
			// The reason differs only for CSV imports. The account name is always AUDIT_NA.
			if(isImportFromCSV) {
				reason =  I18NUtil.getMsg("java.PersistenceHandler.Imported_from_CSV");
			}
			// The audit entry is written only after the add has returned without throwing.
			addAudit(commandName+COMMAND_NAME_SUFFIX_FOR_AUDIT, AUDIT_NA, AMPAuditConstants.ADD_COMMAND, reason);
			
			return sshCommandDO;
		}
		catch(Exception e){
			// Every failure, including one raised by addAudit after the row is stored, is rethrown
			// wrapped in a plain Exception with the original as its cause. An audit failure
			// therefore still leaves the command added.
			throw new Exception(e);
		}
	}
	
	/**
	* This methods edits an existing SSH command using the command ID
	* @param Long        commandId
	* @param String        commandName
	* @param String        command
	* @param String        commandDescription
	* @return void
	* @throws Exception if no command exists for the given id
	*/
	public static void editSSHCommand (Long commandId, String commandName, String command, String commandDescription) throws Exception {
		DataObject sshCommandDO      = null;
		Row        sshCommandRow     = null;
		sshCommandDO = PersistenceHandler.persistence.get ("AMP_SSH_COMMANDS", new Criteria(Column.getColumn("AMP_SSH_COMMANDS", "COMMAND_ID"), commandId, QueryConstants.EQUAL));

		// A missing command logs at SEVERE and throws. editCommandsGroup instead does nothing
		// silently for a missing group.
		if(sshCommandDO==null || !sshCommandDO.containsTable("AMP_SSH_COMMANDS")){
			logger.log (Level.SEVERE, "No rows present in table for command Id - " + commandId);
			throw new Exception ("No rows present in table for command Id - " + commandId);
		}
		
		// Only the first matching row is changed, so COMMAND_ID is expected to select a single
		// command.
		sshCommandRow = sshCommandDO.getFirstRow ("AMP_SSH_COMMANDS");
		sshCommandRow.set ("COMMAND_NAME", commandName);
		sshCommandRow.set ("COMMAND", command);
		// A null description clears any stored one to "". An empty string is stored as given.
		if(commandDescription!=null){
			sshCommandRow.set ("DESCRIPTION", commandDescription);
		}else{	//Set the description as empty if given description is null.
			sshCommandRow.set ("DESCRIPTION", "");
		}
		sshCommandDO.updateRow (sshCommandRow);
		// The audit below runs only if this update did not throw. It records the new name, not the
		// old one.
		PersistenceHandler.persistence.update (sshCommandDO);
		//Audit
		addAudit (commandName + COMMAND_NAME_SUFFIX_FOR_AUDIT, AUDIT_NA, AMPAuditConstants.EDIT_COMMAND_SUCCESS, AUDIT_NA);
	}
	
	/**
	* This methods deletes an existing SSH command using the command ID
	* @param Long        commandId
	* @return void
	* @throws Exception
	*/
	public static void deleteCommand (Long commandId) throws Exception {
		// retrieve the command to be deleted.
		DataObject commandDetails = getCommandDetails(commandId);
		// The name is read before the delete so the audit entry can still name the command once
		// its row is gone. There is no existence check here, unlike editSSHCommand.
		String commandName = (String)commandDetails.getFirstValue("AMP_SSH_COMMANDS", "COMMAND_NAME");
		// Only the AMP_SSH_COMMANDS row is deleted here. Membership rows in
		// AMP_COMMANDS_GROUP_MEMBERS are not touched by this method.
		PersistenceHandler.persistence.delete (new Criteria(Column.getColumn("AMP_SSH_COMMANDS", "COMMAND_ID"), commandId, QueryConstants.EQUAL));
		//Audit
		addAudit (commandName + COMMAND_NAME_SUFFIX_FOR_AUDIT, AUDIT_NA, AMPAuditConstants.DELETE_COMMAND, AUDIT_NA);
	}
	
	/**
	* This methods retrieves the information of the ssh command and displays it on the web page if
	* the user wants to edit the command
	* @param Long        commandId
	* @return DataObject sshCommandDO
	* @throws Exception
	*/
	public static DataObject getCommandDetails (Long commandId) throws Exception {
		return PersistenceHandler.persistence.get ("AMP_SSH_COMMANDS", new Criteria(Column.getColumn("AMP_SSH_COMMANDS", "COMMAND_ID"), commandId, QueryConstants.EQUAL));
	}
		
	/**
	* This methods retrieves the information of the ssh command and displays it on the web page if
	* the user wants to edit the command
	* @param String[]        commandId
	* @return DataObject sshCommandDO
	* @throws Exception
	*/
	public static DataObject getCommandDetails (String[] commandId) throws Exception {
		// This overload matches COMMAND_ID against a whole array of ids given as strings, rather
		// than a single Long.
		return PersistenceHandler.persistence.get ("AMP_SSH_COMMANDS", new Criteria(Column.getColumn("AMP_SSH_COMMANDS", "COMMAND_ID"), commandId, QueryConstants.IN));
	}
	
	/**
	* This methods retrieves command details of a command with the given name from the AMP_SSH_COMMANDS table.
	* @param  commandName - String value used to filter the results.
	* @return DataObject containing command details
	* @throws Exception
	*/
	public static DataObject getCommandWithName (String commandName) throws Exception {
		return PersistenceHandler.persistence.get ("AMP_SSH_COMMANDS", new Criteria(Column.getColumn("AMP_SSH_COMMANDS", "COMMAND_NAME"), commandName, QueryConstants.EQUAL));
	}
	
	/**
	* This method returns command group details of the corresponding command id.
	* @param Long commandId
	* @return DataObject.
	* @throws Exception
	**/
	public static DataObject getCommandsGroupForCommandId (Long commandId) throws Exception{
		SelectQuery selectQuery = new SelectQueryImpl (new Table("AMP_COMMANDS_GROUP_MEMBERS"));
		selectQuery.addSelectColumn (Column.getColumn("AMP_COMMANDS_GROUP_MEMBERS", "COMMAND_GROUP_ID"));
		selectQuery.addSelectColumn (Column.getColumn("AMP_COMMANDS_GROUP_MEMBERS", "COMMAND_ID"));
		selectQuery.addSelectColumn (Column.getColumn("AMP_COMMANDS_GROUP", "COMMAND_GROUP_ID"));
		selectQuery.addSelectColumn (Column.getColumn("AMP_COMMANDS_GROUP", "COMMAND_GROUP_NAME"));
		
		// The group table is joined in only to supply COMMAND_GROUP_NAME for each membership row
		// of the command.
		selectQuery.addJoin (new Join("AMP_COMMANDS_GROUP_MEMBERS", "AMP_COMMANDS_GROUP", new String[]{"COMMAND_GROUP_ID"}, new String[]{"COMMAND_GROUP_ID"}, Join.LEFT_JOIN));
		
		// The command filter is in the WHERE criteria, so only memberships of this command are
		// returned.
		selectQuery.setCriteria (new Criteria(Column.getColumn("AMP_COMMANDS_GROUP_MEMBERS", "COMMAND_ID"), commandId, QueryConstants.EQUAL));
		
		// The SQL text is built on every call, whatever the log level, because the argument is
		// evaluated before log() checks the level.
		logger.log (Level.FINEST, "[DEBUG] : getCommandsGroupForCommandId - Query : " + RelationalAPI.getInstance().getSelectSQL (selectQuery));
		
		return PersistenceHandler.persistence.get (selectQuery);
	}
	
	/**
	* This methods retrieves all the available SSH commands from AMP_SSH_COMMANDS table.
	* @param NA
	* @return DataObject
	* @throws Exception
	*/
	public static DataObject getAllCommands () throws Exception {
		
		SelectQuery selectQuery = new SelectQueryImpl(new Table("AMP_SSH_COMMANDS"));
		selectQuery.addSelectColumn(Column.getColumn("AMP_SSH_COMMANDS", "*"));
		// Callers get the commands ordered by COMMAND_NAME.
		selectQuery.addSortColumn(new SortColumn("AMP_SSH_COMMANDS", "COMMAND_NAME", true));
		
		return PersistenceHandler.persistence.get(selectQuery);
	}
	
	/**
	* This methods returns command group details of the given command group name from AMP_COMMANDS_GROUP table.
	* @param  commandGroupName - String value used to filter the results.
	* @return DataObject containing command group details
	* @throws Exception
	*/
	public static DataObject getCommandsGroupWithName (String commandGroupName) throws Exception {
		return PersistenceHandler.persistence.get ("AMP_COMMANDS_GROUP", new Criteria(Column.getColumn("AMP_COMMANDS_GROUP", "COMMAND_GROUP_NAME"), commandGroupName, QueryConstants.EQUAL));
	}
	
	/**
	* This method adds new command group into the AMP_COMMANDS_GROUP table.
	* @param  commandGroupName - Name of the new commands group.
	* @param  description - Description of the new commands group.
	* @param  isImportFromCSV - Whether the group is imported from CSV.
	* @param  auditCommandExecution - Whether command execution is audited.
	* @return DataObject containing newly added command group details
	* @throws Exception
	**/
	public static DataObject addCommandsGroup (String commandGroupName, String description, boolean isImportFromCSV, boolean auditCommandExecution) throws Exception {
		DataObject commandGroupDO = PersistenceHandler.getNewDO();
		try{
			Row commandsGroupRow = new Row ("AMP_COMMANDS_GROUP");
			commandsGroupRow.set ("COMMAND_GROUP_NAME", commandGroupName);
			// A null description is left unset. An empty string is stored as is, unlike
			// addSSHCommand, which skips empty descriptions.
			if(description!=null){
				commandsGroupRow.set ("DESCRIPTION",description);
			}
			//Setting AUDIT_COMMAND_EXECUTION
			commandsGroupRow.set("AUDIT_COMMAND_EXECUTION", auditCommandExecution);
			commandGroupDO.addRow (commandsGroupRow);
			commandGroupDO = PersistenceHandler.persistence.add (commandGroupDO);
			
			//Audit
			String reason = AUDIT_NA;
			if(isImportFromCSV) {
				reason =  I18NUtil.getMsg("java.PersistenceHandler.Imported_from_CSV");
			}
			addAudit(commandGroupName+COMMANDS_GROUP_NAME_SUFFIX_FOR_AUDIT, AUDIT_NA, AMPAuditConstants.ADD_COMMANDS_GROUP, reason);
			
			return commandGroupDO;
		}
		catch(Exception e){
			// As in addSSHCommand, an audit failure after the add is wrapped and rethrown while
			// the group stays stored.
			throw new Exception(e);
		}
	}
	
	/**
	* This method associates the given commands with the given command group.
	* @param  commandsGroupId - Id of the commands group.
	* @param  commandIds -Id of the commands.
	* @return void
	* @throws Exception
	**/
	public static void associateCommandsToGroup (Long commandsGroupId, String[] commandIds) throws Exception {
		DataObject associateCommandDO = PersistenceHandler.getNewDO();
		// One membership row is built per id and all rows go to the store in a single add call. A
		// null array throws NullPointerException in the loop. Duplicate ids are not filtered out
		// here.
		for(String commandId : commandIds){
			Row commandGroupMembersRow = new Row ("AMP_COMMANDS_GROUP_MEMBERS");
			commandGroupMembersRow.set ("COMMAND_GROUP_ID", commandsGroupId);
			// The id is stored as the string received, not converted to a Long first.
			commandGroupMembersRow.set ("COMMAND_ID", commandId);
			associateCommandDO.addRow (commandGroupMembersRow);
		}
		PersistenceHandler.persistence.add(associateCommandDO);
	}
	
	/**
	* This method associates the given command with the given groups.
	* @param  commandId - Id of the commands.
	* @param  commandGroupIds -Id of the group.
	* @return void
	* @throws Exception
	**/
	public static void associateCommandToMultipleGroups (Long commandId, String[] commandGroupIds) throws Exception {
		DataObject associateCommandDO = PersistenceHandler.getNewDO();
		// Same shape as associateCommandsToGroup with the roles reversed: one command, many
		// groups, one add call, and a null array fails in the loop.
		for(String commandGroupId : commandGroupIds){
			Row commandGroupMemberRow = new Row ("AMP_COMMANDS_GROUP_MEMBERS");
			commandGroupMemberRow.set ("COMMAND_GROUP_ID", commandGroupId);
			commandGroupMemberRow.set ("COMMAND_ID", commandId);
			associateCommandDO.addRow (commandGroupMemberRow);
		}
		PersistenceHandler.persistence.add (associateCommandDO);
	}
	
	/**
	* This method dissociates the given commands from the given command group.
	* @param  commandsGroupId - Id of the commands group.
	* @param  commandIds - Ids of the commands.
	* @return void
	* @throws Exception
	**/
	public static void dissociateCommandsFromGroup (Long commandsGroupId, String[] commandIds) throws Exception {
		
		Criteria dissociateCriteria = new Criteria(Column.getColumn("AMP_COMMANDS_GROUP_MEMBERS", "COMMAND_GROUP_ID"), commandsGroupId, QueryConstants.EQUAL);
		// The delete is limited to this group and to the listed commands. Other memberships of
		// those commands are kept.
		dissociateCriteria	=	dissociateCriteria.and(new Criteria(Column.getColumn("AMP_COMMANDS_GROUP_MEMBERS", "COMMAND_ID"), commandIds, QueryConstants.IN));
		PersistenceHandler.persistence.delete (dissociateCriteria);
	}
	
	/**
	* This method dissociates the given command from the given command groups.
	* @param commandId Id of the commands.
	* @param commandGroupIds Id of the commandGroups.
	* @return void
	* @throws Exception
	**/
	public static void dissociateCommandFromMultipleGroups (Long commandId, String[] commandGroupIds) throws Exception {


		// The delete is limited to this command and to the listed groups.
		Criteria dissociateCriteria = new Criteria(Column.getColumn("AMP_COMMANDS_GROUP_MEMBERS", "COMMAND_GROUP_ID"), commandGroupIds, QueryConstants.IN);
		dissociateCriteria	=	dissociateCriteria.and(new Criteria(Column.getColumn("AMP_COMMANDS_GROUP_MEMBERS", "COMMAND_ID"), commandId, QueryConstants.EQUAL));
		PersistenceHandler.persistence.delete (dissociateCriteria);
	}
	
	/**
	* This method retrieves all the members of the commands group using group id.
	* @param  commandGroupId - Id of the commands group.
	* @return DataObject containing the group member details.
	* @throws Exception
	**/
	public static DataObject getCommandGroupMembers (Long commandGroupId) throws Exception {

		DataObject commandsDo = PersistenceHandler.getNewDO();

		//select * from AMP_COMMANDS_GROUP_MEMBERS inner join AMP_SSH_COMMANDS on AMP_COMMANDS_GROUP_MEMBERS.COMMAND_ID = AMP_SSH_COMMANDS.COMMAND_ID Where AMP_COMMANDS_GROUP_MEMBERS.COMMAND_GROUP_ID = cmd_grp_id;

		SelectQuery selectQuery = new SelectQueryImpl(new Table("AMP_COMMANDS_GROUP_MEMBERS"));
		selectQuery.addSelectColumn(Column.getColumn("AMP_COMMANDS_GROUP_MEMBERS", "COMMAND_GROUP_ID"));
		selectQuery.addSelectColumn(Column.getColumn("AMP_COMMANDS_GROUP_MEMBERS", "COMMAND_ID"));
		selectQuery.addSelectColumn(Column.getColumn("AMP_SSH_COMMANDS", "COMMAND_ID"));
		selectQuery.addSelectColumn(Column.getColumn("AMP_SSH_COMMANDS", "COMMAND_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("AMP_SSH_COMMANDS", "COMMAND"));
		selectQuery.addSelectColumn(Column.getColumn("AMP_SSH_COMMANDS", "DESCRIPTION"));
		// The group filter is placed in the join condition together with the id match, instead of
		// in WHERE criteria on the query.
		Criteria joinCriteria = new Criteria(Column.getColumn("AMP_COMMANDS_GROUP_MEMBERS","COMMAND_GROUP_ID"), commandGroupId, QueryConstants.EQUAL);
		joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("AMP_COMMANDS_GROUP_MEMBERS","COMMAND_ID"), Column.getColumn("AMP_SSH_COMMANDS", "COMMAND_ID"), QueryConstants.EQUAL));
		// The command table is joined in to give each membership row the command's name, text and
		// description.
		selectQuery.addJoin(new Join("AMP_COMMANDS_GROUP_MEMBERS", "AMP_SSH_COMMANDS", joinCriteria, Join.INNER_JOIN));

		logger.log (Level.FINEST, "[DEBUG]: command group members query : "+RelationalAPI.getInstance().getSelectSQL (selectQuery));
		commandsDo = PersistenceHandler.persistence.get (selectQuery);
		return commandsDo;
	}
	
	/**
	* This methods retrieves all the available SSH commands from AMP_SSH_COMMANDS table along with the commands groups information.
	* @param commandsGroupId Id of the commands group.
	* @return DataObject.
	* @throws Exception
	*/
	public static DataObject getAllCommandsForGroup (Long commandsGroupId) throws Exception {
		//select * from AMP_SSH_COMMANDS left join AMP_COMMANDS_GROUP_MEMBERS on AMP_COMMANDS_GROUP_MEMBERS.COMMAND_ID = AMP_SSH_COMMANDS.COMMAND_ID and AMP_COMMANDS_GROUP_MEMBERS.COMMAND_GROUP_ID = cmd_grp_id;

		SelectQuery selectQuery = new SelectQueryImpl(new Table("AMP_SSH_COMMANDS"));
		selectQuery.addSelectColumn(Column.getColumn("AMP_SSH_COMMANDS", "*"));
		selectQuery.addSelectColumn(Column.getColumn("AMP_COMMANDS_GROUP_MEMBERS", "*"));
		// The result is ordered by COMMAND_NAME, as in getAllCommands.
		selectQuery.addSortColumn(new SortColumn("AMP_SSH_COMMANDS", "COMMAND_NAME", true));

		// The group filter sits in the join condition, not in WHERE criteria. It therefore limits
		// which membership rows are matched to each command, not which commands are selected.
		Criteria joinCriteria = new Criteria(Column.getColumn("AMP_COMMANDS_GROUP_MEMBERS","COMMAND_GROUP_ID"), commandsGroupId, QueryConstants.EQUAL);
		joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("AMP_COMMANDS_GROUP_MEMBERS","COMMAND_ID"), Column.getColumn("AMP_SSH_COMMANDS", "COMMAND_ID"),  QueryConstants.EQUAL));
		selectQuery.addJoin(new Join("AMP_SSH_COMMANDS", "AMP_COMMANDS_GROUP_MEMBERS", joinCriteria, Join.LEFT_JOIN));

		logger.log (Level.FINEST, "[DEBUG]: commands query with group info : "+RelationalAPI.getInstance().getSelectSQL (selectQuery));
		return PersistenceHandler.persistence.get(selectQuery);
	}
	
	/**
	* This methods retrieves the SSH commands of the given commands group from AMP_SSH_COMMANDS table along with the commands groups information.
	* @param  commandsGroupId Id of the commands group.
	* @return DataObject.
	* @throws Exception
	*/
	public static DataObject getCommandsDetailsForCommandGroup (Long commandsGroupId) throws Exception {
		//select * from AMP_SSH_COMMANDS inner join AMP_COMMANDS_GROUP_MEMBERS on AMP_COMMANDS_GROUP_MEMBERS.COMMAND_ID = AMP_SSH_COMMANDS.COMMAND_ID and AMP_COMMANDS_GROUP_MEMBERS.COMMAND_GROUP_ID = cmd_grp_id inner join AMP_COMMANDS_GROUP on AMP_COMMANDS_GROUP.COMMAND_GROUP_ID =  AMP_COMMANDS_GROUP_MEMBERS.COMMAND_GROUP_ID;

		SelectQuery selectQuery = new SelectQueryImpl(new Table("AMP_SSH_COMMANDS"));
		selectQuery.addSelectColumn(Column.getColumn("AMP_SSH_COMMANDS", "*"));
		selectQuery.addSelectColumn(Column.getColumn("AMP_COMMANDS_GROUP_MEMBERS", "*"));
		selectQuery.addSortColumn(new SortColumn("AMP_SSH_COMMANDS", "COMMAND_NAME", true));
		// Only the group id and its AUDIT_COMMAND_EXECUTION flag are taken from
		// AMP_COMMANDS_GROUP, so callers can tell whether execution of these commands is audited.
		selectQuery.addSelectColumn(Column.getColumn("AMP_COMMANDS_GROUP", "COMMAND_GROUP_ID"));
		selectQuery.addSelectColumn(Column.getColumn("AMP_COMMANDS_GROUP", "AUDIT_COMMAND_EXECUTION"));

		Criteria joinCriteria = new Criteria(Column.getColumn("AMP_COMMANDS_GROUP_MEMBERS","COMMAND_GROUP_ID"), commandsGroupId, QueryConstants.EQUAL);
		joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("AMP_COMMANDS_GROUP_MEMBERS","COMMAND_ID"), Column.getColumn("AMP_SSH_COMMANDS", "COMMAND_ID"),  QueryConstants.EQUAL));
		selectQuery.addJoin(new Join("AMP_SSH_COMMANDS", "AMP_COMMANDS_GROUP_MEMBERS", joinCriteria, Join.INNER_JOIN));

		// This second join hangs the group row off the membership row matched by the filtered join
		// above.
		selectQuery.addJoin(new Join("AMP_COMMANDS_GROUP_MEMBERS", "AMP_COMMANDS_GROUP", new String[]{"COMMAND_GROUP_ID"}, new String[]{"COMMAND_GROUP_ID"}, Join.INNER_JOIN));
		
		logger.log (Level.FINEST, "[DEBUG]: commands query with group info : "+RelationalAPI.getInstance().getSelectSQL (selectQuery));
		return PersistenceHandler.persistence.get(selectQuery);
	}
	
	/**
	* This methods retrieves details of all the commands that belong to the given command group.
	* @param  commandGroupId Id of the commands group.
	* @return DataObject
	* @throws Exception
	*/
	public static DataObject getCommandsInGroup (Long commandGroupId) throws Exception {
		// Only raw membership rows are returned, with no command details. Use
		// getCommandGroupMembers for those.
		Criteria criteria = new Criteria (Column.getColumn("AMP_COMMANDS_GROUP_MEMBERS", "COMMAND_GROUP_ID"), commandGroupId, QueryConstants.EQUAL);
		return PersistenceHandler.persistence.get ("AMP_COMMANDS_GROUP_MEMBERS", criteria);
	}
	
	/**
	* This method returns command group details of the corresponding command group id.
	* @param Long commandsGroupId
	* @return DataObject
	* @throws Exception
	**/
	public static DataObject getCommandsGroupDetails(Long commandsGroupId) throws Exception{
		return PersistenceHandler.persistence.get("AMP_COMMANDS_GROUP", new Criteria(Column.getColumn("AMP_COMMANDS_GROUP", "COMMAND_GROUP_ID"), commandsGroupId, QueryConstants.EQUAL));
	}
	
	/**
	* This method returns command group details of the corresponding command group ids.
	* @param String[] commandsGroupIds - Array of commandsGroupIds
	* @return DataObject
	* @throws Exception
	**/
	public static DataObject getCommandsGroupDetails(String[] commandsGroupIds) throws Exception{
		// A null array returns an empty new DataObject without querying.
		if(commandsGroupIds == null) {
			return PersistenceHandler.getNewDO();
		}
		return PersistenceHandler.persistence.get("AMP_COMMANDS_GROUP", new Criteria(Column.getColumn("AMP_COMMANDS_GROUP", "COMMAND_GROUP_ID"), commandsGroupIds, QueryConstants.IN));
	}
	
	/**
	* This method edits the AMP_COMMANDS_GROUP table of the given command group.
	* @param  commandsGroupId Id of the commands group to be edited.
	* @param  commandsGroupName new Name of the commands group.
	* @param  description new description of the commands group.
	* @param  auditCommandExecution whether command execution is audited.
	* @return void
	* @throws Exception
	**/
	public static void editCommandsGroup (Long commandsGroupId, String commandsGroupName, String description, boolean auditCommandExecution) throws Exception{

		DataObject commandsGroupDO = PersistenceHandler.persistence.get("AMP_COMMANDS_GROUP", new Criteria(Column.getColumn("AMP_COMMANDS_GROUP", "COMMAND_GROUP_ID"), commandsGroupId, QueryConstants.EQUAL));
		// Nothing is changed if there are no rows for the given commandsGroupId
		if(commandsGroupDO!=null && commandsGroupDO.containsTable("AMP_COMMANDS_GROUP")){
			// Only the first row for the id is updated, so COMMAND_GROUP_ID is expected to be
			// unique.
			Row commandsGroupRow = commandsGroupDO.getFirstRow("AMP_COMMANDS_GROUP");
			commandsGroupRow.set("COMMAND_GROUP_NAME", commandsGroupName);
			if(description!=null){
				commandsGroupRow.set("DESCRIPTION", description);
			}else{
				// A null description clears the stored one to "". An empty string is stored as
				// given.
				commandsGroupRow.set("DESCRIPTION", "");
			}
			// The audit flag is always overwritten, even when only the name or description
			// changed.
			commandsGroupRow.set("AUDIT_COMMAND_EXECUTION", auditCommandExecution);
			commandsGroupDO.updateRow(commandsGroupRow);
			PersistenceHandler.persistence.update(commandsGroupDO);
			//Audit
			addAudit(commandsGroupName+COMMANDS_GROUP_NAME_SUFFIX_FOR_AUDIT, AUDIT_NA, AMPAuditConstants.EDIT_COMMANDS_GROUP_SUCCESS, AUDIT_NA);
		}
	}
	
	/**
	* This method dissociates all the commands belonging to the group.
	* @param  commandsGroupId Id of the commands group.
	* @return void
	* @throws Exception
	**/
	public static void dissociateAllCommandsFromGroup (Long commandsGroupId) throws Exception{
		//Deleting rows from AMP_COMMANDS_GROUP_MEMBERS such that COMMAND_GROUP_ID == param_commandsGroupId.
		PersistenceHandler.persistence.delete (new Criteria(Column.getColumn("AMP_COMMANDS_GROUP_MEMBERS", "COMMAND_GROUP_ID"), commandsGroupId, QueryConstants.EQUAL));
	}
	
	/**
	* This method is used to delete a commands group.
	* @param  commandsGroupId Id of the commands group to be deleted.
	* @return void
	* @throws Exception
	**/
	public static void deleteCommandsGroup (Long commandsGroupId) throws Exception{
		DataObject commandsGroupDO = getCommandsGroupDetails(commandsGroupId);
		// The name is read before the delete so the audit entry can still name the group. Only
		// AMP_COMMANDS_GROUP rows are deleted here. Memberships are removed separately by
		// dissociateAllCommandsFromGroup.
		String commandGroupName = (String)commandsGroupDO.getFirstValue("AMP_COMMANDS_GROUP", "COMMAND_GROUP_NAME");
		//Deleting rows from AMP_COMMANDS_GROUP such that COMMAND_GROUP_ID == param_commandsGroupId.
		PersistenceHandler.persistence.delete (new Criteria(Column.getColumn("AMP_COMMANDS_GROUP", "COMMAND_GROUP_ID"), commandsGroupId, QueryConstants.EQUAL));
		//Audit
		addAudit(commandGroupName+COMMANDS_GROUP_NAME_SUFFIX_FOR_AUDIT, AUDIT_NA, AMPAuditConstants.DELETE_COMMANDS_GROUP, AUDIT_NA);
	}
	
	/**
	* This method returns the list of commands groups that include the given command
	* @param commandId   Id of the command that needs to be checked.
	* @return DataObject.
	* @throws Exception
	**/
	public static DataObject getAssociatedCommandGroups(Long commandId) throws Exception {
		SelectQuery select                  = null;
		DataObject  commandGroupsDataObject = null;
		select = new SelectQueryImpl(new Table("AMP_COMMANDS_GROUP"));
		select.addSelectColumn(Column.getColumn("AMP_COMMANDS_GROUP", "COMMAND_GROUP_ID"));
		select.addSelectColumn(Column.getColumn("AMP_COMMANDS_GROUP", "COMMAND_GROUP_NAME"));
		select.addSelectColumn(Column.getColumn("AMP_COMMANDS_GROUP_MEMBERS", "COMMAND_GROUP_ID"));
		select.addSelectColumn(Column.getColumn("AMP_COMMANDS_GROUP_MEMBERS", "COMMAND_ID"));
		// The membership table joins on COMMAND_GROUP_ID so that each group row carries the
		// command ids it holds.
		select.addJoin(new Join("AMP_COMMANDS_GROUP", "AMP_COMMANDS_GROUP_MEMBERS", new String[]{"COMMAND_GROUP_ID"}, new String[]{"COMMAND_GROUP_ID"}, Join.INNER_JOIN));
		// The command filter is in the WHERE criteria, so only groups containing the command come
		// back. Compare getAllCommandGroupForCommandId, which filters inside the join condition.
		select.setCriteria (new Criteria(Column.getColumn("AMP_COMMANDS_GROUP_MEMBERS","COMMAND_ID"), commandId, QueryConstants.EQUAL));
		commandGroupsDataObject = PersistenceHandler.persistence.get (select);
		return commandGroupsDataObject;
	}
	
	/**
	 * This method returns list of columns in the Commands Table 
	 * that are associated to the given account through its commands groups.
	 * Input : Account Id.
	 * Output : DataObject of commands.
	**/
	public static DataObject getCommandsForAccount(Long accountId) throws Exception{
		SelectQuery select   = null;
		DataObject  dobj          = null;
		select = new SelectQueryImpl(new Table("AMP_ACCOUNT_COMMAND_GROUP_MAPPING"));
		//Table AMP_ACCOUNT_COMMAND_GROUP_MAPPING 
		select.addSelectColumn(Column.getColumn("AMP_ACCOUNT_COMMAND_GROUP_MAPPING", "ACCOUNT_ID"));
		select.addSelectColumn(Column.getColumn("AMP_ACCOUNT_COMMAND_GROUP_MAPPING", "COMMAND_GROUP_ID"));
		// Table AMP_COMMANDS_GROUP_MEMBERS
		select.addSelectColumn(Column.getColumn("AMP_COMMANDS_GROUP_MEMBERS", "COMMAND_ID"));
		select.addSelectColumn(Column.getColumn("AMP_COMMANDS_GROUP_MEMBERS", "COMMAND_GROUP_ID"));
		// Table AMP_SSH_COMMANDS 
		select.addSelectColumn(Column.getColumn("AMP_SSH_COMMANDS", "COMMAND_ID"));
		select.addSelectColumn(Column.getColumn("AMP_SSH_COMMANDS", "COMMAND_NAME")); 
		select.addSelectColumn(Column.getColumn("AMP_SSH_COMMANDS", "COMMAND")); 
		select.addSelectColumn(Column.getColumn("AMP_SSH_COMMANDS", "DESCRIPTION")); 
		// Table AMP_COMMANDS_GROUP
		select.addSelectColumn(Column.getColumn("AMP_COMMANDS_GROUP", "COMMAND_GROUP_ID"));
		select.addSelectColumn(Column.getColumn("AMP_COMMANDS_GROUP", "AUDIT_COMMAND_EXECUTION"));
		
		// Chain: account mapping to group members to commands. A command held by several groups
		// mapped to the account appears once per group.
		select.addJoin(new Join("AMP_ACCOUNT_COMMAND_GROUP_MAPPING", "AMP_COMMANDS_GROUP_MEMBERS", new String[]{"COMMAND_GROUP_ID"}, new String[]{"COMMAND_GROUP_ID"}, Join.INNER_JOIN));
		select.addJoin(new Join("AMP_COMMANDS_GROUP_MEMBERS", "AMP_SSH_COMMANDS", new String[]{"COMMAND_ID"}, new String[]{"COMMAND_ID"}, Join.INNER_JOIN));
		
		// The group table is joined from the members so each row carries the
		// AUDIT_COMMAND_EXECUTION flag of the group that granted the command.
		select.addJoin(new Join("AMP_COMMANDS_GROUP_MEMBERS", "AMP_COMMANDS_GROUP", new String[]{"COMMAND_GROUP_ID"}, new String[]{"COMMAND_GROUP_ID"}, Join.INNER_JOIN));

		// The account filter is applied on the mapping table, the root of the join chain.
		select.setCriteria(new Criteria(Column.getColumn("AMP_ACCOUNT_COMMAND_GROUP_MAPPING","ACCOUNT_ID"), accountId, QueryConstants.EQUAL)); 
		
		logger.log(Level.FINEST, "CommandControlModelController.getCommandsForAccount() Executing query => "+RelationalAPI.getInstance().getSelectSQL(select));	
		dobj = PersistenceHandler.persistence.get(select);
		return dobj;  
	}   
	
	/**
	 * This method returns list of columns in the Commands Table 
	 * that are associated to the Commands Group through a join between the tables 
	 * AMP_SSH_COMMANDS and AMP_COMMANDS_GROUP_MEMBERS
	 * using the commands group details given in the table AMP_RESOURCE_COMMAND_GROUP_MAPPING.
	 * Input : Resource Id 
	 * @return List of Commands 
	 **/ 
	public static DataObject getCommandsForResource(Long resourceId) throws Exception{
		SelectQuery select   = null;
		DataObject  dobj          = null;
		select = new SelectQueryImpl(new Table("AMP_RESOURCE_COMMAND_GROUP_MAPPING"));
		//Table AMP_RESOURCE_COMMAND_GROUP_MAPPING 
		select.addSelectColumn(Column.getColumn("AMP_RESOURCE_COMMAND_GROUP_MAPPING", "RESOURCE_ID"));
		select.addSelectColumn(Column.getColumn("AMP_RESOURCE_COMMAND_GROUP_MAPPING", "COMMAND_GROUP_ID"));
		// Table AMP_COMMANDS_GROUP_MEMBERS
		select.addSelectColumn(Column.getColumn("AMP_COMMANDS_GROUP_MEMBERS", "COMMAND_ID"));
		select.addSelectColumn(Column.getColumn("AMP_COMMANDS_GROUP_MEMBERS", "COMMAND_GROUP_ID"));
		// Table AMP_SSH_COMMANDS 
		select.addSelectColumn(Column.getColumn("AMP_SSH_COMMANDS", "COMMAND_ID"));
		select.addSelectColumn(Column.getColumn("AMP_SSH_COMMANDS", "COMMAND_NAME")); 
		select.addSelectColumn(Column.getColumn("AMP_SSH_COMMANDS", "COMMAND")); 
		select.addSelectColumn(Column.getColumn("AMP_SSH_COMMANDS", "DESCRIPTION"));
		// Table AMP_COMMANDS_GROUP
		select.addSelectColumn(Column.getColumn("AMP_COMMANDS_GROUP", "COMMAND_GROUP_ID"));
		select.addSelectColumn(Column.getColumn("AMP_COMMANDS_GROUP", "AUDIT_COMMAND_EXECUTION"));		
		// Same chain as getCommandsForAccount, rooted at the resource mapping instead of the
		// account mapping.
		select.addJoin(new Join("AMP_RESOURCE_COMMAND_GROUP_MAPPING", "AMP_COMMANDS_GROUP_MEMBERS", new String[]{"COMMAND_GROUP_ID"}, new String[]{"COMMAND_GROUP_ID"}, Join.INNER_JOIN));
		select.addJoin(new Join("AMP_COMMANDS_GROUP_MEMBERS", "AMP_SSH_COMMANDS", new String[]{"COMMAND_ID"}, new String[]{"COMMAND_ID"}, Join.INNER_JOIN));		
		select.addJoin(new Join("AMP_COMMANDS_GROUP_MEMBERS", "AMP_COMMANDS_GROUP", new String[]{"COMMAND_GROUP_ID"}, new String[]{"COMMAND_GROUP_ID"}, Join.INNER_JOIN));

		select.setCriteria(new Criteria(Column.getColumn("AMP_RESOURCE_COMMAND_GROUP_MAPPING","RESOURCE_ID"), resourceId, QueryConstants.EQUAL)); 
		logger.log(Level.FINEST, "CommandControlModelController.getCommandsForResource() Executing query => "+RelationalAPI.getInstance().getSelectSQL(select));	
		dobj =  PersistenceHandler.persistence.get(select);
		return dobj;
	}
	
	/**
	 * Commands reaching a resource through the resource groups it belongs to. Chain: resource
	 * group members to resource group mapping to group members to commands, plus the group row for
	 * its audit flag.
	 */
	public static DataObject getResourceGroupLevelCommands (Long resourceId) throws Exception{
		SelectQuery select = new SelectQueryImpl(new Table("AMP_RES_GROUP_COMMAND_GROUP_MAPPING"));
		//Table Resource Group Command Group  Mapping
		Column grpId = Column.getColumn("AMP_RES_GROUP_COMMAND_GROUP_MAPPING", "GROUP_ID");
		select.addSelectColumn (grpId);
		Column cmdGrpId = Column.getColumn("AMP_RES_GROUP_COMMAND_GROUP_MAPPING", "COMMAND_GROUP_ID");
		select.addSelectColumn (cmdGrpId);
		// Table Commands group member
		Column memberCmdGrpId = Column.getColumn("AMP_COMMANDS_GROUP_MEMBERS", "COMMAND_GROUP_ID");
		select.addSelectColumn (memberCmdGrpId);
		Column memberCmdId = Column.getColumn("AMP_COMMANDS_GROUP_MEMBERS", "COMMAND_ID");
		select.addSelectColumn (memberCmdId);
		//Table Command 
		Column cmdId = Column.getColumn("AMP_SSH_COMMANDS", "COMMAND_ID");
		select.addSelectColumn (cmdId);
		Column cmdName = Column.getColumn("AMP_SSH_COMMANDS", "COMMAND_NAME");
		select.addSelectColumn (cmdName);
		Column cmd = Column.getColumn("AMP_SSH_COMMANDS", "COMMAND");
		select.addSelectColumn (cmd);
		Column description = Column.getColumn("AMP_SSH_COMMANDS", "DESCRIPTION");
		select.addSelectColumn (description);
		//Resource Groups
		Column resourceid = Column.getColumn("Ptrx_ResourceGroupMembers", "RESOURCEID");
		select.addSelectColumn (resourceid);
		Column groupid = Column.getColumn("Ptrx_ResourceGroupMembers", "GROUPID");
		select.addSelectColumn (groupid);
		//Table AMP_COMMANDS_GROUP
		select.addSelectColumn(Column.getColumn("AMP_COMMANDS_GROUP", "COMMAND_GROUP_ID"));
		select.addSelectColumn(Column.getColumn("AMP_COMMANDS_GROUP", "AUDIT_COMMAND_EXECUTION"));
		
		select.addJoin(new Join("AMP_RES_GROUP_COMMAND_GROUP_MAPPING", "AMP_COMMANDS_GROUP_MEMBERS", new String[]{"COMMAND_GROUP_ID"}, new String[]{"COMMAND_GROUP_ID"}, Join.INNER_JOIN));
		select.addJoin(new Join("AMP_COMMANDS_GROUP_MEMBERS", "AMP_SSH_COMMANDS",new String[]{ "COMMAND_ID"}, new String[]{"COMMAND_ID"}, Join.INNER_JOIN));
		// Ptrx_ResourceGroupMembers joins on GROUP_ID to GROUPID, the only join here where the
		// column names differ.
		select.addJoin(new Join("AMP_RES_GROUP_COMMAND_GROUP_MAPPING", "Ptrx_ResourceGroupMembers",new String[]{ "GROUP_ID"}, new String[]{"GROUPID"},Join.INNER_JOIN));
		select.addJoin(new Join("AMP_COMMANDS_GROUP_MEMBERS", "AMP_COMMANDS_GROUP", new String[]{"COMMAND_GROUP_ID"}, new String[]{"COMMAND_GROUP_ID"}, Join.INNER_JOIN));
		
		// The filter is on the resource's group membership, so commands arrive through every
		// resource group holding this resource, once per group and command group.
		select.setCriteria(new Criteria(resourceid, resourceId, QueryConstants.EQUAL));
		
		logger.log(Level.FINEST, "CommandControlModelController.getResourceGroupLevelCommands() Executing query => "+RelationalAPI.getInstance().getSelectSQL(select));
		return PersistenceHandler.persistence.get(select);
	}
	
	public static DataObject getAllCommandsGroup() throws Exception{
		// The cast picks the getObjects overload taking a Criteria, since a bare null would not
		// say which overload is meant.
		return PersistenceHandler.getObjects("AMP_COMMANDS_GROUP", (Criteria)null);
	}
	
	public static DataObject getAllCommandGroupForCommandId(Long commandId) throws Exception {
		SelectQuery select   = null;
		select = new SelectQueryImpl(new Table("AMP_COMMANDS_GROUP"));
		
		select.addSelectColumn(Column.getColumn("AMP_COMMANDS_GROUP", "COMMAND_GROUP_ID"));
		select.addSelectColumn(Column.getColumn("AMP_COMMANDS_GROUP", "COMMAND_GROUP_NAME"));
		select.addSelectColumn(Column.getColumn("AMP_COMMANDS_GROUP_MEMBERS", "COMMAND_ID"));
		select.addSelectColumn(Column.getColumn("AMP_COMMANDS_GROUP_MEMBERS", "COMMAND_GROUP_ID"));
		
		// The command filter is put inside the join condition, unlike getAssociatedCommandGroups,
		// which filters in WHERE criteria. It limits which membership rows match each group, not
		// which groups are selected.
		Criteria join1 = new Criteria(Column.getColumn("AMP_COMMANDS_GROUP_MEMBERS", "COMMAND_ID"), commandId, QueryConstants.EQUAL);

		join1 = join1.and(new Criteria(Column.getColumn("AMP_COMMANDS_GROUP", "COMMAND_GROUP_ID"), Column.getColumn("AMP_COMMANDS_GROUP_MEMBERS", "COMMAND_GROUP_ID"), QueryConstants.EQUAL));

		select.addJoin(new Join("AMP_COMMANDS_GROUP", "AMP_COMMANDS_GROUP_MEMBERS", join1, Join.LEFT_JOIN));
		return PersistenceHandler.persistence.get(select);
	}
	
	public static DataObject getCommandGroupsForAccount(Long accountId) throws Exception {
		SelectQuery select = new SelectQueryImpl(new Table("AMP_COMMANDS_GROUP"));
		select.addSelectColumn(Column.getColumn("AMP_COMMANDS_GROUP", "COMMAND_GROUP_ID"));
		select.addSelectColumn(Column.getColumn("AMP_COMMANDS_GROUP", "COMMAND_GROUP_NAME"));
		select.addSelectColumn(Column.getColumn("AMP_ACCOUNT_COMMAND_GROUP_MAPPING", "ACCOUNT_ID"));
		select.addSelectColumn(Column.getColumn("AMP_ACCOUNT_COMMAND_GROUP_MAPPING", "COMMAND_GROUP_ID"));

		// The account filter sits in the join condition together with the group id match, not in
		// WHERE criteria on the query.
		Criteria join = new Criteria(Column.getColumn("AMP_COMMANDS_GROUP", "COMMAND_GROUP_ID"), Column.getColumn("AMP_ACCOUNT_COMMAND_GROUP_MAPPING", "COMMAND_GROUP_ID"), QueryConstants.EQUAL);
		join = join.and(new Criteria(Column.getColumn("AMP_ACCOUNT_COMMAND_GROUP_MAPPING", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
		
		select.addJoin(new Join("AMP_COMMANDS_GROUP", "AMP_ACCOUNT_COMMAND_GROUP_MAPPING", join, Join.LEFT_JOIN));
		
		return PersistenceHandler.persistence.get(select);
	}
	
	public static DataObject getCommandGroupsForResource(Long resourceId) throws Exception {
		SelectQuery select = new SelectQueryImpl(new Table("AMP_COMMANDS_GROUP"));
		select.addSelectColumn(Column.getColumn("AMP_COMMANDS_GROUP", "COMMAND_GROUP_ID"));
		select.addSelectColumn(Column.getColumn("AMP_COMMANDS_GROUP", "COMMAND_GROUP_NAME"));
		select.addSelectColumn(Column.getColumn("AMP_RESOURCE_COMMAND_GROUP_MAPPING", "RESOURCE_ID"));
		select.addSelectColumn(Column.getColumn("AMP_RESOURCE_COMMAND_GROUP_MAPPING", "COMMAND_GROUP_ID"));

		// The resource filter sits in the join condition together with the group id match, not in
		// WHERE criteria.
		Criteria join = new Criteria(Column.getColumn("AMP_COMMANDS_GROUP", "COMMAND_GROUP_ID"), Column.getColumn("AMP_RESOURCE_COMMAND_GROUP_MAPPING", "COMMAND_GROUP_ID"), QueryConstants.EQUAL);
		join = join.and(new Criteria(Column.getColumn("AMP_RESOURCE_COMMAND_GROUP_MAPPING", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
		
		select.addJoin(new Join("AMP_COMMANDS_GROUP", "AMP_RESOURCE_COMMAND_GROUP_MAPPING", join, Join.LEFT_JOIN));
		
		return PersistenceHandler.persistence.get(select);
	}
	
	public static DataObject getCommandGroupsForResourceGroup(Long resourceGroupId) throws Exception {
		SelectQuery select = new SelectQueryImpl(new Table("AMP_COMMANDS_GROUP"));
		select.addSelectColumn(Column.getColumn("AMP_COMMANDS_GROUP", "COMMAND_GROUP_ID"));
		select.addSelectColumn(Column.getColumn("AMP_COMMANDS_GROUP", "COMMAND_GROUP_NAME"));
		select.addSelectColumn(Column.getColumn("AMP_RES_GROUP_COMMAND_GROUP_MAPPING", "GROUP_ID"));
		select.addSelectColumn(Column.getColumn("AMP_RES_GROUP_COMMAND_GROUP_MAPPING", "COMMAND_GROUP_ID"));

		// The resource group filter sits in the join condition together with the group id match,
		// not in WHERE criteria.
		Criteria join = new Criteria(Column.getColumn("AMP_COMMANDS_GROUP", "COMMAND_GROUP_ID"), Column.getColumn("AMP_RES_GROUP_COMMAND_GROUP_MAPPING", "COMMAND_GROUP_ID"), QueryConstants.EQUAL);
		join = join.and(new Criteria(Column.getColumn("AMP_RES_GROUP_COMMAND_GROUP_MAPPING", "GROUP_ID"), resourceGroupId, QueryConstants.EQUAL));
		
		select.addJoin(new Join("AMP_COMMANDS_GROUP", "AMP_RES_GROUP_COMMAND_GROUP_MAPPING", join, Join.LEFT_JOIN));
		
		return PersistenceHandler.persistence.get(select);
	}
	
	public static void dissociateAllCommandsGroupFromAccount (Long accountId) throws Exception{
		// Removes every command group mapping of the account. The groups themselves are untouched.
		PersistenceHandler.persistence.delete(new Criteria(Column.getColumn("AMP_ACCOUNT_COMMAND_GROUP_MAPPING", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
	}
	
	public static void associateCommandsGroupToAccount (Long accountId, String[] commandGroupIds) throws Exception {
		DataObject accountCommandsGroupMapDO = PersistenceHandler.getNewDO();
		// A null or empty array returns before any add call, leaving existing mappings as they
		// were. This method only adds rows, so replacing an account's set takes a prior
		// dissociateAllCommandsGroupFromAccount.
		if(commandGroupIds==null || commandGroupIds.length==0){
			return ;
		}else{
			for(String commandsGroupId : commandGroupIds){
				Row mappingRow = new Row ("AMP_ACCOUNT_COMMAND_GROUP_MAPPING");
				// Group ids are stored as the strings received. Duplicate ids are not filtered
				// here.
				mappingRow.set ("COMMAND_GROUP_ID", commandsGroupId);
				mappingRow.set ("ACCOUNT_ID", accountId);
				accountCommandsGroupMapDO.addRow(mappingRow);
			}
			PersistenceHandler.persistence.add(accountCommandsGroupMapDO);
		}
	}
	
	public static void dissociateAllCommandsGroupFromResource (Long resourceId) throws Exception{
		// Removes every command group mapping of the resource. The groups themselves are
		// untouched.
		PersistenceHandler.persistence.delete(new Criteria(Column.getColumn("AMP_RESOURCE_COMMAND_GROUP_MAPPING", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
	}
	
	public static void associateCommandsGroupToResource (Long resourceId, String[] commandGroupIds) throws Exception {
		DataObject resourceCommandsGroupMapDO = PersistenceHandler.getNewDO();
		// Same rule as for accounts: a null or empty array adds nothing, and existing mappings are
		// never removed here.
		if(commandGroupIds==null || commandGroupIds.length==0){
			return ;
		}else{
			for(String commandsGroupId : commandGroupIds){
				Row mappingRow = new Row ("AMP_RESOURCE_COMMAND_GROUP_MAPPING");
				mappingRow.set ("COMMAND_GROUP_ID", commandsGroupId);
				mappingRow.set ("RESOURCE_ID", resourceId);
				resourceCommandsGroupMapDO.addRow(mappingRow);
			}
			PersistenceHandler.persistence.add(resourceCommandsGroupMapDO);
		}
	}
	
	public static void dissociateAllCommandsGroupFromResourceGroup (Long resourceGroupId) throws Exception{
		// Removes every command group mapping of the resource group. The groups themselves are
		// untouched.
		PersistenceHandler.persistence.delete(new Criteria(Column.getColumn("AMP_RES_GROUP_COMMAND_GROUP_MAPPING", "GROUP_ID"), resourceGroupId, QueryConstants.EQUAL));
	}
	
	public static void associateCommandsGroupToResourceGroup (Long resourceGroupId, String[] commandGroupIds) throws Exception {
		DataObject resourceGroupCommandsGroupMapDO = PersistenceHandler.getNewDO();
		// Same rule as for accounts: a null or empty array adds nothing, and existing mappings are
		// never removed here.
		if(commandGroupIds==null || commandGroupIds.length==0){
			return ;
		}else{
			for(String commandsGroupId : commandGroupIds){
				Row mappingRow = new Row ("AMP_RES_GROUP_COMMAND_GROUP_MAPPING");
				mappingRow.set ("COMMAND_GROUP_ID", commandsGroupId);
				mappingRow.set ("GROUP_ID", resourceGroupId);
				resourceGroupCommandsGroupMapDO.addRow(mappingRow);
			}
			PersistenceHandler.persistence.add(resourceGroupCommandsGroupMapDO);
		}
	}
	
	public static void bulkDissociateCommandsGroupForAccount (String[] accountIds) throws Exception{
		// Clears the mappings of every listed account in one delete call, matching the ids as
		// strings.
		PersistenceHandler.persistence.delete(new Criteria(Column.getColumn("AMP_ACCOUNT_COMMAND_GROUP_MAPPING", "ACCOUNT_ID"), accountIds, QueryConstants.IN));
	}
	
	public static void bulkDissociateCommandsGroupForResource (String[] resourceIds) throws Exception{
		// Clears the mappings of every listed resource in one delete call.
		PersistenceHandler.persistence.delete(new Criteria(Column.getColumn("AMP_RESOURCE_COMMAND_GROUP_MAPPING", "RESOURCE_ID"), resourceIds, QueryConstants.IN));
	}
	
	public static void bulkDissociateCommandsGroupForResourceGroup (String[] resourceGroupIds) throws Exception{
		// Clears the mappings of every listed resource group in one delete call.
		PersistenceHandler.persistence.delete(new Criteria(Column.getColumn("AMP_RES_GROUP_COMMAND_GROUP_MAPPING", "GROUP_ID"), resourceGroupIds, QueryConstants.IN));
	}
	
	public static DataObject getAssociatedCommandsGroupForCommand(Long commandId) throws Exception{
		// Returns raw membership rows only, without group names. getCommandsGroupForCommandId adds
		// the names.
		return PersistenceHandler.persistence.get ("AMP_COMMANDS_GROUP_MEMBERS", new Criteria(Column.getColumn("AMP_COMMANDS_GROUP_MEMBERS", "COMMAND_ID"), commandId, QueryConstants.EQUAL));
	}
	
	public static void addAudit (String resourceName, String accountName, String operationType, String reason) throws Exception{
		// The operator and remote host come from the current login context. Every caller in this
		// class passes AUDIT_NA as accountName.
		String operatedBy = PasstrixliteUtil.getLoginName();
		String ipAddress = ClientUtil.getRemoteHost(PasstrixliteUtil.getHostName());
		PersistenceHandler.resourceAudit (resourceName, accountName, operatedBy, ipAddress, operationType, reason);
	}
	
	/**
	 * Following Method retrieve the commands group details based on its name
	 * @param groupName - Name of the Group
	 */
	public static DataObject getCommandsGroupDetailsFromGroupName(String groupName) throws Exception{
		Criteria criteria = new Criteria(Column.getColumn("AMP_COMMANDS_GROUP", "COMMAND_GROUP_NAME"),groupName, QueryConstants.EQUAL);
		return PersistenceHandler.persistence.get("AMP_COMMANDS_GROUP", criteria);
	}
	
	public static DataObject getSystemCommandsAndGroupsForAudit() throws Exception{
		// Each row pairs a command with one group it belongs to via the membership table, with all
		// columns of all three tables.
		SelectQuery select = new SelectQueryImpl(new Table("AMP_SSH_COMMANDS"));
		select.addSelectColumn(Column.getColumn("AMP_SSH_COMMANDS", "*"));
		select.addSelectColumn(Column.getColumn("AMP_COMMANDS_GROUP", "*"));
		select.addSelectColumn(Column.getColumn("AMP_COMMANDS_GROUP_MEMBERS", "*"));
		
		select.addJoin(new Join("AMP_SSH_COMMANDS", "AMP_COMMANDS_GROUP_MEMBERS", new String[]{"COMMAND_ID"}, new String[]{"COMMAND_ID"}, Join.INNER_JOIN));
		select.addJoin(new Join("AMP_COMMANDS_GROUP_MEMBERS", "AMP_COMMANDS_GROUP", new String[]{"COMMAND_GROUP_ID"}, new String[]{"COMMAND_GROUP_ID"}, Join.INNER_JOIN));
		
		return PersistenceHandler.persistence.get(select);
	}
}
