/*
 * Builds JSON menu-item objects after checking that the current user may see them and that their
 * fields are filled in. The six-argument createMenuItem holds the logic; the shorter overloads
 * pass type 1 and, if missing, a null actionParam. The access check runs first, then each required
 * field is checked in turn, and a bad field throws. A user without access gets an empty JSONObject
 * instead of an exception. createDropDownMenuItem builds a type-2 item and adds its sublist id
 * only when the item was filled.
 */
package com.adventnet.pimclient;

import com.adventnet.passtrix.AMPPMPIntegUtil;
import com.calvodex.amp.AMPUtils;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class PimClientGenerics {

	public static final JSONObject createMenuItem(String label, String role, String actionType, String actionCall) throws Exception{
		return createMenuItem(label, role, actionType, actionCall, null, 1);
	}
	
	public static final JSONObject createMenuItem(String label, String role, String actionType, String actionCall, String actionParam) throws Exception{
		return createMenuItem(label, role, actionType, actionCall, actionParam, 1);
	}
	/**
	 * Type 2 marks a dropdown item: it lets actionType be blank and sets isDropDown to true, while
	 * any other type, such as the 1 the overloads pass, requires actionType.
	 */
	public static final JSONObject createMenuItem(String label, String role, String actionType, String actionCall, String actionParam, int type)  throws Exception{
		JSONObject menuItem = new JSONObject();
		Boolean isValid = true;
		// A false result here throws nothing; if the field checks below pass, the method returns
		// an empty JSONObject instead of a filled one.
		isValid = isUserWithRole(role, actionParam);
		if(!isValidString(label)){
			isValid = false;
			throw new Exception("Error!! Failed to create menu item. Label is invalid / NULL");
		}
		if(!isValidString(role)){
			isValid = false;
			throw new Exception("Error!! Failed to create menu item. Role is invalid / NULL");
		}
		if(!isValidString(actionType) && (type!=2)){
			isValid = false;
			throw new Exception("Error!! Failed to create menu item. Action View name is invalid / NULL for " + label);
		}

		if(!isValidString(actionCall)){
			isValid = false;
			throw new Exception("Error!! Failed to create menu item. Action View name is invalid / NULL for " + label);
		}
				
		if(isValid) {
			menuItem.put("label", label);
			menuItem.put("role", role);
			menuItem.put("actionType", actionType);
			menuItem.put("actionCall", actionCall);
			menuItem.put("actionParam", actionParam);
			menuItem.put("isDropDown", type==2);
				}
				return menuItem;
			}
	
	/**
	 * Returns false when nobody is logged in, when the user lacks the feature role, or when
	 * actionParam names a default connection type that is not among the user's own types. For
	 * example, with defaults ssh and rdp and a user allowed only ssh, "rdp" is refused. An
	 * actionParam that is null or not a default type passes this last check.
	 */
	private static boolean isUserWithRole(String role, String actionParam) throws Exception {

		boolean isValid = true;
		Long userId = PasstrixliteUtil.getUserId();
		
		if(userId == null){
			return false;
		}
		if(! AMPPMPIntegUtil.isUserWithFeatureRole(userId,role)) {
			return false;
		}

		ArrayList<String> connectionTypes = AMPUtils.getUserBasedConnectionTypesNames(userId,true);
		ArrayList<String> allConnectionTypes = AMPUtils.getDefaultConnectionTypeNameList();
		if(actionParam!=null && allConnectionTypes.contains(actionParam) && !connectionTypes.contains(actionParam)) {
			return false;
		}
		return isValid;
		
		
	}

	public static JSONObject createDropDownMenuItem(String label, String role, String actionName, Long sublistID) throws Exception {
		JSONObject menuItem = new JSONObject();
		menuItem = createMenuItem(label,role,"action",actionName,null,2);
		// An empty object means the access check failed, so no sublist id is attached.
		if(menuItem.length()!=0){
			menuItem.put("sublist",sublistID);
		}
		return menuItem;
	}
		
		/**
		 * Rejects the empty string and the literal text "null"; text made only of spaces passes.
		 */
		public static Boolean isValidString(String str){
			Boolean isValidString = true;
			if (str.isEmpty() || "null".equals(str)){
				return false;
			}
			return isValidString;
	}
}
