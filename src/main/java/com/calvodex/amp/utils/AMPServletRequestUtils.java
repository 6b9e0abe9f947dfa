package com.calvodex.amp.utils;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.passtrix.security.AuthorizationUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Utility class for processing the HttpServletRequest object POSTed for the AMP Servlet
 */

public class AMPServletRequestUtils {

    private static Logger logger = Logger.getLogger(AMPServletRequestUtils.class.getName());

    /**
     * Method that reads the request params and invokes CommandControlUtils.addSSHCommand() to add a new SSH command
     *
     * @param request - HttpServletRequest object
     * @return JSONObject - JSON Object containing success/failure of the operation
     */
    public static JSONObject addSSHCommand(HttpServletRequest request) {
        // Parameters are passed on as read, so an absent one reaches CommandControlUtils as null.
        // The last argument is always false from this entry point.
        String commandName = request.getParameter("commandName");
        String command = request.getParameter("command");
        String commandDescription = request.getParameter("description");
        return CommandControlUtils.addSSHCommand(commandName, command, commandDescription, false);
    }

    /**
     * Method that reads the HttpServletRequest object and invokes CommandControlUtils.editSSHCommand() to edit an
     * existing SSH command
     *
     * @param request HttpServletRequest object
     * @return JSONObject - JSON Object containing success/failure of the operation
     */
    public static JSONObject editSSHCommand(HttpServletRequest request) {
        // An absent commandId becomes 0 instead of failing. A present but non-numeric value throws
        // NumberFormatException out of this method.
        Long commandId = request.getParameter("commandId") == null ? 0L : Long.parseLong(request.getParameter("commandId"));
        String commandName = request.getParameter("commandName");
        String command = request.getParameter("command");
        String commandDescription = request.getParameter("description");

        JSONObject commandEditResponse = CommandControlUtils.editSSHCommand(commandId, commandName, command,
                commandDescription);

        // Group association changes run only after the edit reports success. org.json getBoolean
        // throws JSONException if the response has no isSuccess key.
        if (commandEditResponse.getBoolean("isSuccess")) {
            // Either parameter may be absent, so both arrays are checked for null and for length
            // before use.
            String[] associateCommandGroupIds = AuthorizationUtil.getParameterValues(request, "associateCommandGroupId");
            String[] dissociateCommandGroupIds = AuthorizationUtil.getParameterValues(request, "dissociateCommandGroupId");

            if(associateCommandGroupIds != null && associateCommandGroupIds.length > 0) {
                CommandControlUtils.associateCommandToMultipleGroups(commandId, associateCommandGroupIds);
            }

            // Dissociation runs after association, so a group id sent in both lists reaches the
            // dissociate call last.
            if(dissociateCommandGroupIds !=null && dissociateCommandGroupIds.length > 0) {
                CommandControlUtils.dissociateCommandFromMultipleGroups(commandId, dissociateCommandGroupIds);
            }

        }

        // The result covers only the edit itself. The outcome of the association and dissociation
        // calls is not merged into it.
        return commandEditResponse;
    }

    /**
     * Method reads the request params and invokes CommandControlUtils.getCommandsDetailsObject() to fetch details
     * of a particular command object
     *
     * @param request HttpServletRequest object
     * @return JSONObject - The JSON Object containing the command details
     */

    public static JSONObject getCommandDetails(HttpServletRequest request) {
        // This lookup reads COMMAND_ID in upper case, while editSSHCommand reads commandId. The
        // client must send the name each method expects. An absent value becomes 0.
        Long commandId = request.getParameter("COMMAND_ID") == null ? 0L : Long.parseLong(request.getParameter("COMMAND_ID"));
        return CommandControlUtils.getCommandsDetailsObject(commandId);
    }

    /**
     * Method that fetches the details of a particular command for cardview
     *
     * @param request The HttpServletRequest object
     * @return JSONObject - The JSON Object containing the command details
     */
    public static JSONObject getCommandDetailsForCardView(HttpServletRequest request) {
        // Same parsing as getCommandDetails: absent gives 0, non-numeric throws
        // NumberFormatException.
        Long commandId = request.getParameter("COMMAND_ID") == null ? 0L : Long.parseLong(request.getParameter("COMMAND_ID"));
        return CommandControlUtils.getCommandDetailsForCardView(commandId);
    }

    /**
     * Method that reads the request params and invokes CommandControlUtils.isValidCommandName() to check if
     * the given command name is valid/unique
     *
     * @param request The HttpServletRequest object
     * @return JSONObject - The JSON Object indicating the result of the command name validation check
     */
    public static JSONObject isCommandNameValid(HttpServletRequest request) {
        String commandName = request.getParameter("commandName");
        return CommandControlUtils.isValidCommandName(commandName);
    }

    /**
     * Method that invokes CommandControlUtils.isValidCommandNameForEdit() to check if the supplied command name is a unique
     * command name while editing an existing command
     *
     * @param request The HttpServletRequest object
     * @return JSONObject - The JSON Object indicating the success/failure of command name validation check
     */
    public static JSONObject isCommandNameValidForEdit(HttpServletRequest request) {
        String commandName = request.getParameter("commandName");
        Long commandId = request.getParameter("commandId") == null ? 0L : Long.parseLong(request.getParameter("commandId"));
        return CommandControlUtils.isValidCommandNameForEdit(commandId, commandName);
    }

    /**
     * Method that fetches command details for deletion
     *
     * @param request The HttpServletRequest object
     * @return JSONObject - The JSON Object containing the command details
     */

    public static JSONObject getCommandDetailsForDelete(HttpServletRequest request) {
        // Absent COMMAND_ID becomes 0 and is passed on as is.
        Long commandId = request.getParameter("COMMAND_ID") == null ? 0L : Long.parseLong(request.getParameter("COMMAND_ID"));
        return CommandControlUtils.getCommandDetailsForDelete(commandId);
    }

    /**
     * Method that deletes the command based on the command id of the selected command
     *
     * @param request The HttpServletRequest object
     * @return JSONObject - The JSON Object indicating the status of deletion of command
     */
    public static JSONObject deleteCommand(HttpServletRequest request) {
        // Absent COMMAND_ID becomes 0. This calls the single-id overload of deleteCommand.
        Long commandId = request.getParameter("COMMAND_ID") == null ? 0L : Long.parseLong(request.getParameter("COMMAND_ID"));
        return CommandControlUtils.deleteCommand(commandId);
    }

    /**
     * Method that fetches all the command objects and returns it to the client
     *
     * @param request The HttpServletRequest object
     * @return JSONObject - The JSON Object containing the list of command objects
     */
    public static JSONObject getAllCommands(HttpServletRequest request) {
        // The request is not read; the full list is returned regardless of parameters.
        return CommandControlUtils.getAllCommands();
    }

    /**
     * Method that reads the request object and invokes CommandControlUtils.isValidCommandGroupName() to check if
     * the supplied command group name is valid
     *
     * @param request The HttpServletRequest object
     * @return JSONObject - The JSON Object indicating the result of the command group name validation check
     */

    public static JSONObject isCommandsGroupNameValid(HttpServletRequest request) {
        String commandGroupName = request.getParameter("commandGroupName");
        return CommandControlUtils.isValidCommandGroupName(commandGroupName);
    }

    /**
     * Method that reads the request object and invokes CommandControlUtils.addCommandGroup() to add a command group
     *
     * @param request The HttpServletRequest object
     * @return JSONObject - The JSON Object indicating success/failure of add command group operation
     */
    public static JSONObject addCommandGroup(HttpServletRequest request) {
        String commandGroupName = request.getParameter("commandGroupName");
        String description = request.getParameter("description");
        String[] addCommandIds = AuthorizationUtil.getParameterValues(request,"addCommandId");
        // Only the exact lowercase string "on", as sent by a checked HTML checkbox, enables
        // auditing. Absence or any other value gives false.
        boolean auditCommandExecution = "on".equals(request.getParameter("auditCommandExecution"));
        // The fourth argument is always false from this entry point.
        return CommandControlUtils.addCommandGroup(commandGroupName,description,addCommandIds,false,auditCommandExecution);
    }

    /**
     * Method that fetches all associated command details for a selected command group
     *
     * @param request The HttpServletRequest object
     * @return JSONObject - The JSON Object containing the associated commands details
     */

    public static JSONObject getAllCommandsForGroup(HttpServletRequest request) {
        // The id is read as commandsGroupId in camel case, unlike the upper-case names used by the
        // detail and delete lookups.
        Long commandsGroupId = request.getParameter("commandsGroupId") == null ? 0L : Long.parseLong(request.getParameter("commandsGroupId"));
        return CommandControlUtils.getAllCommandsForGroup(commandsGroupId);
    }

    /**
     * Method that fetches details of a selected command group
     *
     * @param request The HttpServletRequest object
     * @return JSONObject - The JSON Object containing the commands group details
     */

    public static JSONObject getCommandsGroupDetails(HttpServletRequest request) {
        Long commandsGroupId = request.getParameter("COMMAND_GROUP_ID") == null ? 0L : Long.parseLong(request.getParameter("COMMAND_GROUP_ID"));
        return CommandControlUtils.getCommandsGroupDetails(commandsGroupId);
    }

    /**
     * Method that invokes CommandControlUtils.editCommandsGroup() to edit the details of a commands group
     *
     * @param request The HttpServletRequest object
     * @return JSONObject - The JSON Object indicating the status of edit command group operation
     */
    public static JSONObject editCommandGroup(HttpServletRequest request) {
        Long commandsGroupId = request.getParameter("commandsGroupId") == null ? 0L : Long.parseLong(request.getParameter("commandsGroupId"));
        // The group name comes from commandGroupName, the same key addCommandGroup reads.
        String commandsGroupName = request.getParameter("commandGroupName");
        String description = request.getParameter("description");
        // The add and remove lists are passed together, and either may be null when its parameter
        // is absent.
        String[] addCommandIds = AuthorizationUtil.getParameterValues(request, "addCommandId");
        String[] removeCommandIds = AuthorizationUtil.getParameterValues(request, "removeCommandId");
        boolean auditCommandExecution = "on".equals(request.getParameter("auditCommandExecution"));

        return CommandControlUtils.editCommandsGroup(commandsGroupId, commandsGroupName, description, addCommandIds, removeCommandIds, auditCommandExecution);
    }

    /**
     * Method that extracts request object to check if the supplied commands group name is a unique one during edit operation
     *
     * @param request The HttpServletRequest object
     * @return JSONObject - The JSON Object indicating if the commands group name is a valid one or not
     */
    public static JSONObject isCommandsGroupNameValidForEdit(HttpServletRequest request) {
        Long commandsGroupId = request.getParameter("commandsGroupId") == null ? 0L : Long.parseLong(request.getParameter("commandsGroupId"));
        // The name is read from commandsGroupName, not the commandGroupName used by
        // addCommandGroup and editCommandGroup.
        String commandsGroupName = request.getParameter("commandsGroupName");
        return CommandControlUtils.isCommandsGroupNameValidForEdit(commandsGroupId, commandsGroupName);
    }

    /**
     * Method that bulk deletes multiple commands whose ids are supplied as string array
     *
     * @param request The HttpServletRequest object
     * @return JSONObject - The JSON Object indicating the status of bulk command delete operation
     */

    public static JSONObject bulkDeleteCommands(HttpServletRequest request) {
        // Many values arrive under the lowercase command_id name. They go to the String[] overload
        // of deleteCommand, not the Long one.
        String[] commandIds = AuthorizationUtil.getParameterValues(request, "command_id");
        return CommandControlUtils.deleteCommand(commandIds);
    }

    /**
     * Method that deletes a commands group as specified by the supplied id
     *
     * @param request The HttpServletRequest object
     * @return JSONObject - The JSON Object indicating the status of delete commands group operation
     */
    public static JSONObject deleteCommandsGroup(HttpServletRequest request) {
        // This method reads COMMANDS_GROUP_ID, while getCommandsGroupDetails reads
        // COMMAND_GROUP_ID. Absent gives 0.
        Long commandsGroupId = request.getParameter("COMMANDS_GROUP_ID") == null ? 0L : Long.parseLong(request.getParameter("COMMANDS_GROUP_ID"));
        return CommandControlUtils.deleteCommandsGroup(commandsGroupId);
    }

    /**
     * Method that bulk deletes a set of commands group as specified by their ids
     *
     * @param request The HttpServletRequest object
     * @return JSONObject - The JSON Object indicating the status of bulk delete commands group operation
     */
    public static JSONObject bulkDeleteCommandsGroup(HttpServletRequest request) {
        // Many values arrive under commands_group_id. They go to the String[] overload of
        // deleteCommandsGroup.
        String[] commandsGroupIds = AuthorizationUtil.getParameterValues(request, "commands_group_id");
        return CommandControlUtils.deleteCommandsGroup(commandsGroupIds);
    }

    /**
     * Method that reads the uploaded file and import params and invokes importCommandsFromCSV() of CommandControlUtils
     * which handles the actual import operation
     *
     * @param request The HttpServletRequest object
     * @return JSONObject - The JSON Object indicating the status of import operation
     */
    public static JSONObject importCommandsFromCSV(HttpServletRequest request){

        // Unchecked cast: the attribute must be null or an ArrayList of UploadedFileItem, or a
        // ClassCastException is thrown. A null attribute is passed on as a null list.
        List<UploadedFileItem> fileList = (ArrayList<UploadedFileItem>)request.getAttribute("MULTIPART_FORM_REQUEST");

        // Boolean.valueOf gives true only for "true", ignoring case. An absent parameter gives
        // false.
        boolean isPasswordProtectedZip = Boolean.valueOf(request.getParameter("isPasswordProtectedZip"));
        String zipPassword = request.getParameter("zipPassword");
        String fileName = request.getParameter("filename");
        // step has no default, so an absent or non-numeric value throws NumberFormatException
        // before any import work starts.
        int step = Integer.parseInt(request.getParameter("step"));

        JSONObject params = new JSONObject();
        // With org.json, putting a null value removes the key. Parameters absent from the request
        // are therefore missing from params rather than present as null.
        params.put("commandName",request.getParameter("commandName"));
        params.put("command",request.getParameter("command"));
        params.put("description",request.getParameter("description"));
        params.put("associateToGroup",request.getParameter("associateToGroup"));

        return CommandControlUtils.importCommandsFromCSV(request,fileList,isPasswordProtectedZip,zipPassword,fileName,step,params);
    }

    /**
     * Method that fetches all command group details for association to an account
     *
     * @param request The HttpServletRequest object
     * @return JSONObject - The JSON Object indicating the list of commands group details
     */

    public static JSONObject getCommandGroupsForAccount(HttpServletRequest request){
        // Unlike the id lookups above, there is no default here. A missing accountId makes
        // Long.parseLong throw NumberFormatException.
        Long accountId = Long.parseLong(request.getParameter("accountId"));
        return CommandControlUtils.getCommandGroupsForAccount(accountId);
    }

    /**
     * Method that fetches all command group details for association to a resource
     *
     * @param request The HttpServletRequest object
     * @return JSONObject - The JSON Object indicating the list of commands group details
     */
    public static JSONObject getCommandGroupsForResource(HttpServletRequest request){
        // resourceId is required; missing or non-numeric input throws NumberFormatException.
        Long resourceId = Long.parseLong(request.getParameter("resourceId"));
        return CommandControlUtils.getCommandGroupsForResource(resourceId);
    }

    /**
     * Method that fetches all command group details for association to a resource group
     *
     * @param request The HttpServletRequest object
     * @return JSONObject - The JSON Object indicating the list of commands group details
     */
    public static JSONObject getCommandGroupsForResourceGroup(HttpServletRequest request){
        // resourceGroupId is required; missing or non-numeric input throws NumberFormatException.
        Long resGroupId = Long.parseLong(request.getParameter("resourceGroupId"));
        return CommandControlUtils.getCommandGroupsForResourceGroup(resGroupId);
    }

    /**
     * Method that invokes CommandControlUtils.associateCommandsGroupToAccount() to associate an account to specific group of commands
     *
     * @param request The HttpServletRequest object
     * @return JSONObject - The JSON Object indicating the status of associate commands group operation
     */
    public static JSONObject associateCommandGroupToAccount(HttpServletRequest request) {
        // accountId is parsed before the group ids are read, so a bad id fails before any
        // association is attempted.
        Long accountId = Long.parseLong(request.getParameter("accountId"));
        String[] commandGroupIds = AuthorizationUtil.getParameterValues(request, "commandsGroupId");
        return CommandControlUtils.associateCommandsGroupToAccount(accountId, commandGroupIds);
    }

    /**
     * Method that invokes CommandControlUtils.associateCommandsGroupToResource() to associate a resource to specific group of commands
     *
     * @param request The HttpServletRequest object
     * @return JSONObject - The JSON Object indicating the status of associate commands group operation
     */
    public static JSONObject associateCommandGroupToResource(HttpServletRequest request){
        Long resourceId = Long.parseLong(request.getParameter("resourceId"));
        String[] commandGroupIds = AuthorizationUtil.getParameterValues(request, "commandsGroupId");
        return CommandControlUtils.associateCommandsGroupToResource(resourceId, commandGroupIds);
    }

    /**
     * Method that invokes CommandControlUtils.associateCommandsGroupToResourceGroup() to associate a resource group to specific group of commands
     *
     * @param request The HttpServletRequest object
     * @return JSONObject - The JSON Object indicating the status of associate commands group operation
     */
    public static JSONObject associateCommandGroupToResourceGroup(HttpServletRequest request){
        Long resourceGroupId = Long.parseLong(request.getParameter("resourceGroupId"));
        String[] commandGroupIds = AuthorizationUtil.getParameterValues(request, "commandsGroupId");
        return CommandControlUtils.associateCommandsGroupToResourceGroup(resourceGroupId, commandGroupIds);
    }

    /**
     * Method that clear the association of command group(s) to an account
     *
     * @param request The HttpServletRequest object
     * @return JSONObject - The JSON Object indicating the status of dissociate commands group operation
     */
    public static JSONObject clearAssociatedCommandsGroupForAccount(HttpServletRequest request) {
        Long accountId = Long.parseLong(request.getParameter("accountId"));
        // Account, resource and resource group are sent as types 1, 2 and 3 here. The bulk methods
        // instead pass configureTo values 0, 1 and 2 for the same three kinds.
        return CommandControlUtils.dissociateCommandsGroup(accountId, 1);
    }

    /**
     * Method that clear the association of command group(s) to a resource
     *
     * @param request The HttpServletRequest object
     * @return JSONObject - The JSON Object indicating the status of dissociate commands group operation
     */
    public static JSONObject clearAssociatedCommandsGroupForResource(HttpServletRequest request) {
        Long resourceId = Long.parseLong(request.getParameter("resourceId"));
        return CommandControlUtils.dissociateCommandsGroup(resourceId, 2);
    }

    /**
     * Method that clear the association of command group(s) to a resource group
     *
     * @param request The HttpServletRequest object
     * @return JSONObject - The JSON Object indicating the status of dissociate commands group operation
     */
    public static JSONObject clearAssociatedCommandsGroupForResourceGroup(HttpServletRequest request) {
        Long resourceGroupId = Long.parseLong(request.getParameter("resourceGroupId"));
        return CommandControlUtils.dissociateCommandsGroup(resourceGroupId, 3);
    }

    /**
     * Method that fetches all the command group details
     *
     * @param request The HttpServletRequest object
     * @return JSONObject - The JSON Object containing the list of command groups
     */
    public static JSONObject getAllCommandsGroup(HttpServletRequest request) {
        return CommandControlUtils.getAllCommandsGroup();
    }

    /**
     * Method that bulk associate selected command groups to multiple (account/resource/resource group)
     *
     * @param request The HttpServletRequest object
     * @return JSONObject - The JSON Object indicating the status of the operation
     */
    public static JSONObject bulkConfigureCommandsGroup(HttpServletRequest request) {
        // configureTo selects the parameter that holds the entity ids: 0 accountId, 1 resourceId,
        // 2 resourceGroupId. Missing or non-numeric input throws NumberFormatException.
        int type = Integer.parseInt(request.getParameter("configureTo"));
        String[] commandsGroupIds = AuthorizationUtil.getParameterValues(request, "commandsGroupId");
        String[] entityIds = null;

        // Any configureTo value other than 0, 1 or 2 matches no case. entityIds then stays null,
        // and the call below still runs with that null and the unrecognised type.
        switch (type) {
            case 0:
                 entityIds = AuthorizationUtil.getParameterValues(request, "accountId");
                break;
            case 1:
                entityIds = AuthorizationUtil.getParameterValues(request, "resourceId");
                break;
            case 2:
                entityIds = AuthorizationUtil.getParameterValues(request, "resourceGroupId");
                break;
        }

        // type is passed unchanged, so the callee receives the 0, 1, 2 codes, not the 1, 2, 3
        // codes of the single-entity clear methods.
        return CommandControlUtils.bulkAssociateCommandsGroup(entityIds, commandsGroupIds, type);
    }

    /**
     * Method that clear the association of selected command groups to multiple (account/resource/resource group)
     *
     * @param request The HttpServletRequest object
     * @return JSONObject - The JSON Object indicating the status of the operation
     */
    public static JSONObject bulkClearCommandGroupConfiguration(HttpServletRequest request){
        // Same mapping as bulkConfigureCommandsGroup. An unmatched value leaves entityIds null,
        // and that null is still passed on.
        int type = Integer.parseInt(request.getParameter("configureTo"));
        String[] entityIds = null;

        switch(type) {
            case 0:
                entityIds = AuthorizationUtil.getParameterValues(request, "accountId");
                break;
            case 1:
                entityIds = AuthorizationUtil.getParameterValues(request, "resourceId");
                break;
            case 2:
                entityIds = AuthorizationUtil.getParameterValues(request, "resourceGroupId");
                break;
        }

        return CommandControlUtils.bulkDissociateCommandsGroup(entityIds, type);
    }

    /**
     * Method that fetches the details of a command group for card view
     *
     * @param request The HttpServletRequest object
     * @return JSONObject - The JSON Object containing the command group details
     */
    public static JSONObject getCommandGroupDetailsForCardView(HttpServletRequest request){
        // Absent COMMAND_GROUP_ID becomes 0.
        Long commandGroupId = request.getParameter("COMMAND_GROUP_ID") == null ? 0L : Long.parseLong(request.getParameter("COMMAND_GROUP_ID"));
        return CommandControlUtils.getCommandGroupDetailsForCardView(commandGroupId);
    }

    /**
     * Method that fetches all command details for card view of command group
     *
     * @param request The HttpServletRequest object
     * @return JSONObject - The JSON Object containing the list of command details
     */
    public static JSONObject getCommandsForCommandGroup(HttpServletRequest request) {
        // This method reads commandGroupId in camel case; absent gives 0.
        Long commandGroupId = request.getParameter("commandGroupId") == null ? 0L : Long.parseLong(request.getParameter("commandGroupId"));
        return CommandControlUtils.getCommandsForCommandGroup(commandGroupId);
    }

}
