/*
 * Decides, per table row, whether a menu item is shown, and adds the extra options the client uses
 * to render and trigger it. handleMenuItem first asks the parent handler. A row-level rule is
 * applied only when the parent allows the item. getExtraOptions starts from the parent's JSON and
 * adds keys chosen by the view's unique id and the menu item name. These keys include icons,
 * links, dialog configuration, tooltip handlers and row values.
 */
package com.calvodex.amp.menuhandler;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.menuhandler.PMPEmberMenuHandler;
import com.adventnet.passtrix.utils.I18NUtil;
import com.calvodex.amp.ConnectionGroupUtils;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import org.json.JSONObject;

public class AMPMenuHandler extends PMPEmberMenuHandler {

	public void initMenuHandler(ViewContext vc) {
	}

	public JSONObject getRenderingAttrForMenu(ViewContext vc, TransformerContext context) throws Exception {
		return null;
	}

	@Override
	public int handleMenuItem(String key, ViewContext vc, TransformerContext tc) {

		// The parent's verdict comes first; any result other than 1 is returned unchanged, so the
		// rules below can only hide an item the parent allows, never show one it denied.
		int menuStatus = super.handleMenuItem(key, vc, tc);

		// 1 = accessible, 0 = not accessible
		if (menuStatus != 1) {
			return menuStatus;
		}

		menuStatus = 1;
		// Associate and Dissociate use opposite tests on the same column, so exactly one of the
		// pair is shown per row. For example, a row with MEMBERSHIP_STATUS null shows only
		// Associate, and a row with status 3 shows only Dissociate.
		if ("AssociateMenuItem".equals(key)) {
			Long status = (Long) tc.getAssociatedPropertyValue("MEMBERSHIP_STATUS");

			if (status != null) {
				menuStatus = 0;
			}
		} else if ("DissociateMenuItem".equals(key)) {
			Long status = (Long) tc.getAssociatedPropertyValue("MEMBERSHIP_STATUS");

			if (status == null) {
				menuStatus = 0;
			}
		} else if ("DiscoverRemoteAppMenuItemId".equals(key)) {
			// Discovery is offered only when ClientUtil.isWindows is true; on any other host the
			// item is hidden even if the parent allowed it.
			if(!ClientUtil.isWindows) {
				menuStatus = 0;
			}
		}
		return menuStatus;
	}

	@Override
	public JSONObject getExtraOptions(String menuItemName, ViewContext vc, TransformerContext tc) throws Exception {
		// The parent's JSON object is extended in place and returned; an unmatched view or item
		// name returns the parent's options untouched.
		JSONObject json = super.getExtraOptions(menuItemName, vc, tc);
		String viewName = vc.getUniqueId();

		if("ConnectionGroupView".equals(viewName)) {

			switch(menuItemName) {
			case "GroupAssociationMenuItem" : {
				String src ="/themes/passtrix/images/actions.png";
				// The group id from the row is used twice: to look up the name that fills the
				// dialog title's placeholder, and as the request parameter.
				Long connectionGroup_id = (Long) tc.getAssociatedPropertyValue("GROUP_ID");
				String cssClass = "icon-asso-res iconlf mar15imp";
				String connectionGroupName = ConnectionGroupUtils.getConnectionGroupName(connectionGroup_id);
				// The dialog configuration is a JSON text stored as a string value; the formatted
				// title is HTML-attribute encoded before it is placed inside the quotes.
				String dialogConfig = "{\"title\" : \"" +PasstrixliteUtil.encodeHTMLAttribute (I18NUtil.getMsg("amp.connection_group.associate_connection_to_group",new String[] {connectionGroupName})) + "\", \"layoutName\" : \"components/connection-group-association\", \"modal\" : \"true\", \"width\" : 1110 , \"appendTo\":\"#AMP_HOME\"}";
				json.put("cssClass", cssClass);
				// With GROUP_ID 42 the url becomes
				// "GroupAssociationTableView.ec?CONNECTION_GROUP_ID=42", which invokeMenuAction
				// loads into the dialog described by dialogConfig.
				String paramsStr = "CONNECTION_GROUP_ID" + "=" + connectionGroup_id;
				String url = "GroupAssociationTableView" + ".ec?" + paramsStr;
				json.put("url",url);
				json.put("action", "invokeMenuAction");
				json.put("src",src);
				json.put("dialogConfig",dialogConfig);
				break;
			}

			case "GroupActionMenuItem" : {
				String cssClass = "icon-resource-action iconlf mar35imp";
				json.put("cssClass", cssClass);
				// Unlike the association item, this one gets no url or dialog, only an icon and
				// the menuAction action.
				json.put("action", "menuAction");
				break;
			}
			}

		} else if ("GroupAssociationTableView".equals(viewName)) {

			switch(menuItemName) {

			case "AssociateMenuItem" : {
				// Only the icon and label are set here; whether the item appears at all is decided
				// by the membership test in handleMenuItem.
				json.put("cssClass","hand grant");
				json.put("displayString", I18NUtil.getMsg("amp.connection_group.add_to_group"));
				break;
			}

			case "DissociateMenuItem" : {
				json.put("cssClass","hand revoke");
				json.put("displayString", I18NUtil.getMsg("amp.connection_group.remove_from_group"));
				break;
			}
			}
		} else if("remoteAppTableView".equals(viewName)) {
			switch (menuItemName) {
			case "EditRemoteAppMenuItem":
				json.put("menuIcon", "hand icon-edit iconlf normal");
				// These cases have no braces, so title is declared here and reused by the later
				// cases in the same switch scope. The localized title is placed between single
				// quotes in a Tip call shown on hover and removed by UnTip.
				String title = I18N.getMsg("java.GeneralTransformer.Edit_RemoteApp");
				json.put("actionTriggerEnabled", true);
				json.put("onMouseOverMethod", "Tip('" + title + "',this);");
				json.put("onMouseOutMethod", "UnTip(this);");
				break;
			case "DeleteRemoteAppMenuItem":
				json.put("menuIcon", "hand icon-delete iconlf normal");
				title = I18N.getMsg("jsp.admin.remoteApp.delete");
				json.put("actionTriggerEnabled", true);
				json.put("onMouseOverMethod", "Tip('" + title + "',this);");
				json.put("onMouseOutMethod", "UnTip(this);");
				break;
			case "AssociateConnectionsMenuItem":
					json.put("menuIcon", "icon-configuration iconlf normal hand");
					title = I18NUserUtil.getMsg("java.GeneralTransformer.configre_connection_app");
					json.put("actionTriggerEnabled", true);
					json.put("onMouseOverMethod", "Tip('" + title + "',this);");
					json.put("onMouseOutMethod", "UnTip(this);");
					break;
			// Any other item in this view keeps the parent's options.
			default:
				break;
			}
		} else if("CommandsTableView".equals(viewName)) {
			switch (menuItemName) {
				case "commandsDetailsMenuItem" : {
					// The details item passes the row's id and name to the client instead of a
					// link.
					Long commandId = (Long) tc.getAssociatedPropertyValue("COMMAND_ID");
					String commandName = (String) tc.getAssociatedPropertyValue("COMMAND_NAME");
					json.put("commandId",commandId);
					json.put("displayName",commandName);
					break;
				}
				case "editCommandsMenuItem" : {
					Long commandId = (Long) tc.getAssociatedPropertyValue("COMMAND_ID");
					// The edit route carries the command id; COMMAND_ID 7 gives
					// "#/admin/commandsControl/EditCommands/7".
					json.put("link", "#/admin/commandsControl/EditCommands/"+commandId);
					json.put("menuIcon", "icon-edit iconlf normal hand");
					String text= I18NUserUtil.getMsg("java.command_control.edit_command");
					json.put("onMouseOverMethod", "Tip('" + text + "',this);");
					json.put("onMouseOutMethod", "UnTip(this);");
					break;
				}
				case "deleteCommandsMenuItem" : {
					json.put("menuIcon", "icon-delete iconlf normal hand");
					String title = I18NUserUtil.getMsg("amp.connection.command_control.delete_commands");
					json.put("actionTriggerEnabled", true);
					json.put("onMouseOverMethod", "Tip('" + title + "',this);");
					json.put("onMouseOutMethod", "UnTip(this);");
					break;
				}

			}
		} else if("CommandsGroupTableView".equals(viewName)) {
			switch (menuItemName) {
				case "commandGroupDetailsMenuItem" : {
					Long commandGroupId = (Long) tc.getAssociatedPropertyValue("COMMAND_GROUP_ID");
					String commandGroupName = (String) tc.getAssociatedPropertyValue("COMMAND_GROUP_NAME");
					// The id is sent under commandsGroupId, not COMMAND_GROUP_ID, which is the key
					// the client reads for this item.
					json.put("commandsGroupId",commandGroupId);
					json.put("displayName",commandGroupName);
					break;
				}
				case "commandGroupEditMenuItem" : {
					Long commandsGroupId = (Long) tc.getAssociatedPropertyValue("COMMAND_GROUP_ID");
					// COMMAND_GROUP_ID 5 gives "#/admin/commandsControl/EditCommandsGroup/5".
					json.put("link", "#/admin/commandsControl/EditCommandsGroup/"+commandsGroupId);
					json.put("menuIcon", "icon-edit iconlf normal hand");
					String text= I18NUserUtil.getMsg("java.command_control.edit_command_group");
					json.put("onMouseOverMethod", "Tip('" + text + "',this);");
					json.put("onMouseOutMethod", "UnTip(this);");
					break;
				}
				case "commandGroupDeleteMenuItem" : {
					json.put("menuIcon", "icon-delete iconlf normal hand");
					String title = I18NUserUtil.getMsg("amp.connection.command_control.delete_commands_group");
					json.put("actionTriggerEnabled", true);
					json.put("onMouseOverMethod", "Tip('" + title + "',this);");
					json.put("onMouseOutMethod", "UnTip(this);");
					break;
				}
			}
		}
		return json;
	}
}
