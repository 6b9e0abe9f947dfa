/*
 * Controls which remote applications a user may open through a shared account or resource, on top
 * of the ordinary share access types. Remote app ids are grouped into shared lists stored in
 * AMP_SHARED_REMOTE_APP_MAPPING, and four share-mapping tables (resource or account, user or user
 * group) point at a list id. addSharedRemoteAppList creates or reuses those lists, and the removal
 * helpers delete list rows or share mappings for given apps, users, roles, or resources whose sync
 * type changed. getSharedRemoteApp and getSharedRemoteAppForDomainAuthentication walk the share
 * levels in a fixed order and build one JSONObject; assignSharedRemoteApps and
 * getSharedRemoteAppList fill its IS_REMOTE_APP_ONLY flag and REMOTE_APP_LIST as the levels are
 * passed. The group access helpers combine several group shares with calculateAccessType, which
 * ranks complete above readonly above readwrite.
 */
package com.calvodex.amp.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.PMPNotificationUtils;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.role.util.PMPRoleUtil;
import com.adventnet.passtrix.role.util.RoleUtil;
import com.adventnet.passtrix.utils.QueryUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.amp.AMPUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and the logger is the only field, so no call depends on an earlier one;
 * each method runs its own queries.
 */
public class RemoteAppUtil {
	
	private static Logger logger = Logger.getLogger(RemoteAppUtil.class.getName());
	

	/**
	 * Returns a shared list id whose rows hold exactly the given remote app ids. It reuses a
	 * matching list when the lookup query finds one, and otherwise inserts one
	 * AMP_SHARED_REMOTE_APP_MAPPING row per id. Because lists are reused, several shares can point
	 * at the same list id. A null array returns null without touching the database.
	 */
	public static Long addSharedRemoteAppList(Long[] remoteAppIds) throws Exception {

		// Stays null until the first inserted row is read back; later rows in the loop are stamped
		// with it so all of them land in one list.
		Long sharedRemoteAppListId = null;
		
		if(remoteAppIds != null) {
			
			// Arrays.toString turns {3, 7} into "[3, 7]", and the bracket swap below gives "(3,
			// 7)", the literal list used by both SQL IN clauses.
			String remoteAppIdsAsString = Arrays.toString(remoteAppIds);
			remoteAppIdsAsString = remoteAppIdsAsString.replace('[', '(').replace(']', ')');
			
			
			// The first SELECT keeps lists that contain as many of the given ids as the array has
			// entries; EXCEPT then drops any list that also holds some other app. Example with ids
			// {3, 7}: list 5 holding {3, 7} survives, list 6 holding {3, 7, 9} is removed by
			// EXCEPT, and list 8 holding {3} fails the count. With a repeated id such as {3, 3}
			// the count must be 2, so a list with a single row for app 3 does not match.
			String query = "SELECT DISTINCT(SHARED_REMOTE_APP_LIST_ID) FROM AMP_SHARED_REMOTE_APP_MAPPING WHERE REMOTE_APP_ID IN "+remoteAppIdsAsString+" "
					+ "GROUP BY SHARED_REMOTE_APP_LIST_ID HAVING COUNT(*) = "+remoteAppIds.length+" "
							+ "EXCEPT "
							+ "SELECT DISTINCT(SHARED_REMOTE_APP_LIST_ID) FROM AMP_SHARED_REMOTE_APP_MAPPING WHERE REMOTE_APP_ID NOT IN "+remoteAppIdsAsString+"";
			
			// Both the QueryUtil and the ResultSet are closed by try-with-resources, also when the
			// method returns from inside the loop.
			try(QueryUtil queryObj = new QueryUtil()) {
				
				try(ResultSet resultSet = queryObj.executeQuery(query)) {
					
					while(resultSet != null && resultSet.next()) {
						
						// The first matching list ends the method, and nothing is inserted in that
						// case.
						Long sharedRAId = resultSet.getLong("SHARED_REMOTE_APP_LIST_ID");
						if(sharedRAId != null) {
							return sharedRAId;
						}
					}
				}
			}
		
			// Runs only when no existing list matched. Each id gets its own DataObject and update
			// call, so one row is written per iteration.
			for (Long remoteAppId : remoteAppIds) {
				
				DataObject dobj = PersistenceHandler.getNewDO();
				Row row = new Row("AMP_SHARED_REMOTE_APP_MAPPING");
				row.set("REMOTE_APP_ID", remoteAppId);
				
				// The first row is written without a list id; every later row carries the id read
				// back from that first write.
				if(sharedRemoteAppListId != null) {
					
					row.set("SHARED_REMOTE_APP_LIST_ID", sharedRemoteAppListId);
				}
				
				dobj.addRow(row);
				
				dobj = PersistenceHandler.update(dobj);
				
				if(sharedRemoteAppListId == null) {
					
					// Takes the list id from the row as returned by PersistenceHandler.update,
					// which supplies the column that was left unset on the first insert.
					sharedRemoteAppListId = (Long) dobj.getFirstValue("AMP_SHARED_REMOTE_APP_MAPPING","SHARED_REMOTE_APP_LIST_ID");
				}
			}
		}
		
		return sharedRemoteAppListId;
	}

	
	/**
	 * Maps an operation type to the share-mapping table and its entity, user or user group, and
	 * list-id columns. Exactly four values are recognised: resourceUserShare, accountUserShare,
	 * resourceUserGroupShare and accountUserGroupShare. Any other value, null included, returns
	 * null, because the literal is the receiver of equals.
	 */
	public static JSONObject getRemoteAppMappingTableDetails(String operationType) {
		
		JSONObject tableDetails = null;
		
		if("resourceUserShare".equals(operationType)) {
			
			tableDetails = new JSONObject();
			tableDetails.put("remoteAppMappingTableName", "AMP_RESOURCE_USER_REMOTE_APP_MAPPING");
			tableDetails.put("remoteAppMappingEntityColumnName", "RESOURCE_ID");
			tableDetails.put("remoteAppMappingUserColumnName", "USER_ID");
			tableDetails.put("remoteAppListMappingColumnName", "SHARED_REMOTE_APP_LIST_ID");
		}
		else if("accountUserShare".equals(operationType)) {
			
			tableDetails = new JSONObject();
			tableDetails.put("remoteAppMappingTableName", "AMP_ACCOUNT_USER_REMOTE_APP_MAPPING");
			tableDetails.put("remoteAppMappingEntityColumnName", "ACCOUNT_ID");
			tableDetails.put("remoteAppMappingUserColumnName", "USER_ID");
			tableDetails.put("remoteAppListMappingColumnName", "SHARED_REMOTE_APP_LIST_ID");
		}
		else if("resourceUserGroupShare".equals(operationType)) {
			
			tableDetails = new JSONObject();
			tableDetails.put("remoteAppMappingTableName", "AMP_RESOURCE_USERGROUP_REMOTE_APP_MAPPING");
			tableDetails.put("remoteAppMappingEntityColumnName", "RESOURCE_ID");
			tableDetails.put("remoteAppMappingUserColumnName", "USER_GROUP_ID");
			tableDetails.put("remoteAppListMappingColumnName", "SHARED_REMOTE_APP_LIST_ID");
		}
		else if("accountUserGroupShare".equals(operationType)) {
			
			tableDetails = new JSONObject();
			tableDetails.put("remoteAppMappingTableName", "AMP_ACCOUNT_USERGROUP_REMOTE_APP_MAPPING");
			tableDetails.put("remoteAppMappingEntityColumnName", "ACCOUNT_ID");
			tableDetails.put("remoteAppMappingUserColumnName", "USER_GROUP_ID");
			tableDetails.put("remoteAppListMappingColumnName", "SHARED_REMOTE_APP_LIST_ID");
		}
		
		return tableDetails;
	}
	

	/**
	 * Lists the remote apps associated with the resource behind entityId[0], split into selected
	 * and unselected for one user or user group. An app is selected only when the call names a
	 * single entity and a single user entity, and that user entity's share row points at a list
	 * containing the app. A null operationType or an empty entityId throws before any query runs.
	 */
	public static JSONObject getAssociatedRemoteApp(String[] entityId, String[] userEntityId, String operationType) throws Exception {

		JSONObject associatedRemoteApp = new JSONObject();
		Long resourceId = null;

		if(operationType == null) {

			throw new Exception("operation Type cannot be empty");
		}
		if(entityId == null || entityId.length == 0) {

			throw new Exception("Entity Id cannot be empty");
		}
		else {
			
			// Any operation type containing "account" treats entityId[0] as an account id and
			// resolves its resource, so the app list below comes from the account's resource.
			// Otherwise entityId[0] is already a resource id. Either way the string must parse as
			// a long.
			if(operationType.contains("account")) {
				
				resourceId = ResourceUtils.getResourceIdFromAccountId(new Long(entityId[0]));
			}
			else {
				
				resourceId = new Long(entityId[0]);
			}
			
			String shareMappingTableName = null;
			String shareMappingEntityColumnName = null;
			String shareMappingUserEntityColumnName = null;
			String shareMappingColumnName = null;
			Long compareEntityId = null;
			// With more than one entity a single selection cannot belong to all of them, so every
			// app is reported as unselected.
			boolean isBulkOperation = entityId.length > 1 ? true : false;

			// compareEntityId is matched against the share table's entity column: the resource id
			// for resource shares, and the raw account id for account shares.
			switch(operationType) {

			case "resourceUserShare" :

				shareMappingTableName = "AMP_RESOURCE_USER_REMOTE_APP_MAPPING";
				shareMappingEntityColumnName = "RESOURCE_ID";
				shareMappingUserEntityColumnName = "USER_ID";
				shareMappingColumnName = "SHARED_REMOTE_APP_LIST_ID";
				compareEntityId = resourceId;
				break;

			case "resourceUserGroupShare" :

				shareMappingTableName = "AMP_RESOURCE_USERGROUP_REMOTE_APP_MAPPING";
				shareMappingEntityColumnName = "RESOURCE_ID";
				shareMappingUserEntityColumnName = "USER_GROUP_ID";
				shareMappingColumnName = "SHARED_REMOTE_APP_LIST_ID";
				compareEntityId = resourceId;
				break;
				
			case "accountUserShare" :

				shareMappingTableName = "AMP_ACCOUNT_USER_REMOTE_APP_MAPPING";
				shareMappingEntityColumnName = "ACCOUNT_ID";
				shareMappingUserEntityColumnName = "USER_ID";
				shareMappingColumnName = "SHARED_REMOTE_APP_LIST_ID";
				compareEntityId = new Long(entityId[0]);
				break;
				
			case "accountUserGroupShare" :

				shareMappingTableName = "AMP_ACCOUNT_USERGROUP_REMOTE_APP_MAPPING";
				shareMappingEntityColumnName = "ACCOUNT_ID";
				shareMappingUserEntityColumnName = "USER_GROUP_ID";
				shareMappingColumnName = "SHARED_REMOTE_APP_LIST_ID";
				compareEntityId = new Long(entityId[0]);
				break;
			}

			/** remote app data model (to compare with share list and create remoteAppIds) **/

			HashMap<Long, String> remoteAppModel = new HashMap<Long, String>();

			// Selection is looked up only for exactly one user or group. A null array or several
			// user entities leave remoteAppModel empty, so every app below is unselected.
			if(userEntityId != null && userEntityId.length == 1) {
				
				SelectQuery select = new SelectQueryImpl(Table.getTable(shareMappingTableName));
				select.addSelectColumn(Column.getColumn(shareMappingTableName, "*"));
				select.addSelectColumn(Column.getColumn("AMP_SHARED_REMOTE_APP_MAPPING", "*"));
				select.addSelectColumn(Column.getColumn("AMP_REMOTE_APPLICATIONS", "*"));
				// The left join keeps the share row even when it has no list rows. The inner join
				// that follows attaches each listed app's AMP_REMOTE_APPLICATIONS row, which
				// supplies its name.
				select.addJoin(new Join(shareMappingTableName, "AMP_SHARED_REMOTE_APP_MAPPING", 
						new String[] { shareMappingColumnName }, 
						new String[] { "SHARED_REMOTE_APP_LIST_ID" }, Join.LEFT_JOIN));
				Criteria criteria;
				criteria = new Criteria(Column.getColumn(shareMappingTableName, shareMappingEntityColumnName), compareEntityId, QueryConstants.EQUAL);
				select.addJoin(new Join("AMP_SHARED_REMOTE_APP_MAPPING", "AMP_REMOTE_APPLICATIONS", 
						new String[] { "REMOTE_APP_ID" }, 
						new String[] { "APPLICATION_ID" }, Join.INNER_JOIN));
				criteria = criteria.and(new Criteria(Column.getColumn(shareMappingTableName, shareMappingUserEntityColumnName), userEntityId[0], QueryConstants.EQUAL));
				select.setCriteria(criteria);
				DataObject shareDobj = PersistenceHandler.persistence.get(select);
				
				if(shareDobj != null && shareDobj.containsTable(shareMappingTableName)) {

					// Only the first share row is used; getRows with that row as the parent
					// returns the shared-list rows joined to it.
					Row shareMappingTableRow = shareDobj.getFirstRow(shareMappingTableName);

					Iterator<Row> remoteAppListItr = shareDobj.getRows("AMP_SHARED_REMOTE_APP_MAPPING", shareMappingTableRow);
					
					while(remoteAppListItr.hasNext()) {

						Row remoteAppMappingRow = remoteAppListItr.next();
						Row remoteAppModelRow = shareDobj.getRow("AMP_REMOTE_APPLICATIONS", remoteAppMappingRow);
						Long remoteAppId = (Long) remoteAppModelRow.get("APPLICATION_ID");
						String remoteAppName = (String) remoteAppModelRow.get("REMOTE_NAME");
						remoteAppModel.put(remoteAppId, remoteAppName);
					}
				}
			}

			JSONArray selectedList = new JSONArray();
			JSONArray unSelectedList = new JSONArray();

			// Reads every remote app associated with the resource through
			// AMP_REMOTE_APPLICATIONS_MAPPING, joined to AMP_REMOTE_APPLICATIONS for the display
			// name.
			SelectQuery select = new SelectQueryImpl(Table.getTable("AMP_REMOTE_APPLICATIONS_MAPPING"));
			select.addSelectColumn(Column.getColumn("AMP_REMOTE_APPLICATIONS_MAPPING", "*"));
			select.addSelectColumn(Column.getColumn("AMP_REMOTE_APPLICATIONS", "*"));
			select.addJoin(new Join("AMP_REMOTE_APPLICATIONS_MAPPING", "AMP_REMOTE_APPLICATIONS", 
					new String[] { "APPLICATION_ID" }, 
					new String[] { "APPLICATION_ID" }, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("AMP_REMOTE_APPLICATIONS_MAPPING", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
			select.setCriteria(criteria);
			DataObject associatedRA_Dobj = PersistenceHandler.persistence.get(select);

			// When the resource has no associated apps, REMOTE_APPS is never added and the caller
			// receives an empty object.
			if(associatedRA_Dobj != null && associatedRA_Dobj.containsTable("AMP_REMOTE_APPLICATIONS_MAPPING")) {

				Iterator<Row> itr = associatedRA_Dobj.getRows("AMP_REMOTE_APPLICATIONS_MAPPING");

				JSONObject remoteAppIds = new JSONObject();

				while(itr.hasNext()) {

					JSONObject remoteApps = new JSONObject();
					Row mappingRow = itr.next();
					Row remoteAppRow = associatedRA_Dobj.getRow("AMP_REMOTE_APPLICATIONS", mappingRow);
					Long remoteAppId = (Long) mappingRow.get("APPLICATION_ID");
					String remoteAppName = (String) remoteAppRow.get("REMOTE_NAME");
					remoteApps.put("REMOTE_NAME", remoteAppName);
					remoteApps.put("REMOTE_APP_ID",remoteAppId);

					// Example: resource apps {3, 7, 9} and a single user's list {3, 9} give
					// selected [3, 9] and unselected [7]. In a bulk call all three go to
					// unselected.
					if(!isBulkOperation && remoteAppModel.containsKey(remoteAppId)) {

						selectedList.put(remoteApps);
					}
					else {

						unSelectedList.put(remoteApps);
					}
				}

				remoteAppIds.put("SELECTED_REMOTE_APP_LIST", selectedList);
				remoteAppIds.put("UNSELECTED_REMOTE_APP_LIST", unSelectedList);
				associatedRemoteApp.put("REMOTE_APPS", remoteAppIds);
			}

		}

		return associatedRemoteApp;
	}


	/**
	 * Wraps AMPUtils.getAllAppsForAssociate and adds flags telling which of selectedApps and
	 * unSelectedApps are present, or IS_REMOTE_APP_EMPTY when neither is. A null result is
	 * replaced by an empty object, and RESOURCE_ID is set in every case.
	 */
	public static JSONObject getRemoteAppModelForResource(Long resourceId) throws Exception {

		JSONObject remoteAppModel = AMPUtils.getAllAppsForAssociate(resourceId);

		if(remoteAppModel != null) {

			if(remoteAppModel.has("selectedApps")) {

				remoteAppModel.put("HAS_SELECTED_REMOTE_APP", true);
			}

			if(remoteAppModel.has("unSelectedApps")) {

				remoteAppModel.put("HAS_UNSELECTED_REMOTE_APP", true);
			}

			if(!remoteAppModel.has("selectedApps") && !remoteAppModel.has("unSelectedApps")) {

				remoteAppModel.put("IS_REMOTE_APP_EMPTY", true);
			}
		}
		else {

			remoteAppModel = new JSONObject();
		}

		remoteAppModel.put("RESOURCE_ID", resourceId);

		return remoteAppModel;
	}


	/**
	 * Returns true when at least one AMP_SHARED_REMOTE_APP_MAPPING row carries the list id. Any
	 * exception is logged and reported as false, so a failed lookup reads the same as a missing
	 * list.
	 */
	public static boolean isRemoteAppListExist(Long sharedRemoteAppListId) {

		try {

			DataObject dobj = PersistenceHandler.getObjects("AMP_SHARED_REMOTE_APP_MAPPING", 
					new Criteria(Column.getColumn("AMP_SHARED_REMOTE_APP_MAPPING", "SHARED_REMOTE_APP_LIST_ID"), 
							sharedRemoteAppListId, QueryConstants.EQUAL));

			if(dobj == null || !dobj.containsTable("AMP_SHARED_REMOTE_APP_MAPPING")) {
				return false;
			}
		}
		catch(Exception e) {

			logger.log(Level.SEVERE, e.getMessage(), e);
			return false;
		}
		return true;
	}


	/**
	 * Removes the given remote app ids from every shared list referenced by any user or user-group
	 * share on the resource or on its accounts. A null or empty id list returns at once.
	 */
	public static void deleteSharedRemoteAppIdForResource(ArrayList<Long> remoteAppId, Long resourceId) throws Exception {

		if(remoteAppId == null || remoteAppId.size() == 0) {

			return;
		}
		
		Set<Long> sharedRemoteAppListId = new HashSet<Long>();
		
		// Ptrx_Account is joined with an inner join, so a resource without accounts yields no rows
		// and nothing is deleted. The four share tables are left joins, so a missing share level
		// just contributes no list ids.
		SelectQuery select = new SelectQueryImpl(Table.getTable("Ptrx_Resource"));
		select.addSelectColumn(Column.getColumn("Ptrx_Resource", "*"));
		select.addSelectColumn(Column.getColumn("Ptrx_Account", "*"));
		select.addSelectColumn(Column.getColumn("AMP_RESOURCE_USER_REMOTE_APP_MAPPING", "*"));
		select.addSelectColumn(Column.getColumn("AMP_RESOURCE_USERGROUP_REMOTE_APP_MAPPING", "*"));
		select.addSelectColumn(Column.getColumn("AMP_ACCOUNT_USER_REMOTE_APP_MAPPING", "*"));
		select.addSelectColumn(Column.getColumn("AMP_ACCOUNT_USERGROUP_REMOTE_APP_MAPPING", "*"));
		Criteria criteria;
		select.addJoin(new Join("Ptrx_Resource", "Ptrx_Account", 
				new String[] { "RESOURCEID" }, 
				new String[] { "RESOURCEID" }, Join.INNER_JOIN));
		select.addJoin(new Join("Ptrx_Resource", "AMP_RESOURCE_USER_REMOTE_APP_MAPPING", 
				new String[] { "RESOURCEID" }, 
				new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
		select.addJoin(new Join("Ptrx_Resource", "AMP_RESOURCE_USERGROUP_REMOTE_APP_MAPPING", 
				new String[] { "RESOURCEID" }, 
				new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
		select.addJoin(new Join("Ptrx_Account", "AMP_ACCOUNT_USER_REMOTE_APP_MAPPING", 
				new String[] { "ACCOUNTID" }, 
				new String[] { "ACCOUNT_ID" }, Join.LEFT_JOIN));
		select.addJoin(new Join("Ptrx_Account", "AMP_ACCOUNT_USERGROUP_REMOTE_APP_MAPPING", 
				new String[] { "ACCOUNTID" }, 
				new String[] { "ACCOUNT_ID" }, Join.LEFT_JOIN));
		criteria = new Criteria(Column.getColumn("Ptrx_Resource", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
		select.setCriteria(criteria);
		RelationalAPI.getInstance().getSelectSQL(select);
		DataObject dobj = PersistenceHandler.persistence.get(select);
		
		// The set removes duplicates when several shares point at the same list.
		if(dobj != null && dobj.containsTable("Ptrx_Resource")) {

			Iterator<Row> itr = dobj.getRows("AMP_RESOURCE_USER_REMOTE_APP_MAPPING");
			addRemoteAppListIdToSet(sharedRemoteAppListId, itr);

			itr = dobj.getRows("AMP_RESOURCE_USERGROUP_REMOTE_APP_MAPPING");
			addRemoteAppListIdToSet(sharedRemoteAppListId, itr);
			
			itr = dobj.getRows("AMP_ACCOUNT_USER_REMOTE_APP_MAPPING");
			addRemoteAppListIdToSet(sharedRemoteAppListId, itr);
			
			itr = dobj.getRows("AMP_ACCOUNT_USERGROUP_REMOTE_APP_MAPPING");
			addRemoteAppListIdToSet(sharedRemoteAppListId, itr);
		}
		
		// Example: resource 10 has a user share on list 5 {3, 7} and an account group share on
		// list 6 {3}. Removing [3] deletes rows (5, 3) and (6, 3), leaving list 5 with {7} and
		// list 6 with no rows. Since addSharedRemoteAppList reuses lists, every other share
		// pointing at list 5 or 6 loses app 3 as well.
		if(sharedRemoteAppListId.size() > 0) {
			
			Long[] remoteAppListIds = sharedRemoteAppListId.toArray(new Long[0]);
			
			DeleteQuery delete = new DeleteQueryImpl("AMP_SHARED_REMOTE_APP_MAPPING");
			Criteria criteria1 = new Criteria(Column.getColumn("AMP_SHARED_REMOTE_APP_MAPPING", "REMOTE_APP_ID"), remoteAppId.toArray(new Long[0]), QueryConstants.IN);
			criteria1 = criteria1.and(new Criteria(Column.getColumn("AMP_SHARED_REMOTE_APP_MAPPING", "SHARED_REMOTE_APP_LIST_ID"), remoteAppListIds, QueryConstants.IN));
			delete.setCriteria(criteria1);
			PersistenceHandler.persistence.delete(delete);
		}
	}
	
	/* User role change delete */
	
	public static void removeRemoteAppShareForUser(Long userId) {
		
		try {
			
			// Deletes the user's own resource and account share mappings; user-group mappings are
			// not touched. A failure is logged and swallowed, and if the first delete throws, the
			// second is skipped.
			PersistenceHandler.delete(new Criteria(Column.getColumn("AMP_RESOURCE_USER_REMOTE_APP_MAPPING", "USER_ID"), userId, QueryConstants.EQUAL));
			PersistenceHandler.delete(new Criteria(Column.getColumn("AMP_ACCOUNT_USER_REMOTE_APP_MAPPING", "USER_ID"), userId, QueryConstants.EQUAL));
		}
		catch(Exception e) {
			
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}
	
	public static void removeRemoteAppShareForUser(Long[] userId) {
		
		try {
			
			// Same as the single-user form, but matches all given ids through one IN condition per
			// table.
			PersistenceHandler.delete(new Criteria(Column.getColumn("AMP_RESOURCE_USER_REMOTE_APP_MAPPING", "USER_ID"), userId, QueryConstants.IN));
			PersistenceHandler.delete(new Criteria(Column.getColumn("AMP_ACCOUNT_USER_REMOTE_APP_MAPPING", "USER_ID"), userId, QueryConstants.IN));
		}
		catch(Exception e) {
			
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}
	
	/**
	 * Finds every user holding the role by joining AaaLogin, AaaAccount and AaaAuthorizedRole to
	 * Ptrx_Role on its AAA role id. It then drops their user-level remote app share mappings in
	 * one batch. Errors are logged, not thrown.
	 */
	public static void removeRemoteAppShareForRoleUsers(Long roleId) {
		
		SelectQuery select = new SelectQueryImpl(Table.getTable("AaaLogin"));
		select.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
		select.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		select.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
		select.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
		select.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "*"));
		select.addSelectColumn(Column.getColumn("Ptrx_Role", "AAAROLE_ROLEID"));
		select.addSelectColumn(Column.getColumn("Ptrx_Role", "ROLEID"));
		select.addJoin(new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN));
		select.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, Join.INNER_JOIN));
		select.addJoin(new Join("AaaAuthorizedRole", "Ptrx_Role", new String[] { "ROLE_ID" }, new String[] { "AAAROLE_ROLEID" }, Join.INNER_JOIN));
		select.setCriteria(new Criteria(Column.getColumn("Ptrx_Role", "ROLEID"), roleId, QueryConstants.EQUAL));
		
		try {
			
			DataObject dobj = PersistenceHandler.persistence.get(select);
			
			// With no matching users the DataObject has no AaaLogin table, and no delete is
			// issued.
			if(dobj != null && dobj.containsTable("AaaLogin")) {
				
				List<Long> userIds = new ArrayList<Long>(dobj.size("AaaLogin"));
				Iterator<Row> itr = dobj.getRows("AaaLogin");

				while (itr.hasNext()) {
					Row row = itr.next();
					Long userId = (Long) row.get("USER_ID");
					userIds.add(userId);
				}
				
				removeRemoteAppShareForUser(userIds.toArray(new Long[userIds.size()]));
			}
		}
		catch(Exception e) {
			
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	/**
	 * Converts the role id to its mapped AAA role id and asks whether that role carries the
	 * ConnectRemoteApp feature role. Any exception is logged and yields false.
	 */
	public static boolean isRemoteAppAllowedForRole(Long roleId) {
		
		try {
			return PMPRoleUtil.doesRoleContainFeatureRole(RoleUtil.getMappedAAARoleId(roleId), Roles.FeatureRole.get("ConnectRemoteApp").roleName);
		}
		catch(Exception e) {

			logger.log(Level.SEVERE, e.getMessage(), e);
		}

		return false;
	}
	
	/**
	 * Adds each row's SHARED_REMOTE_APP_LIST_ID to the set. A null iterator is ignored, and the
	 * set absorbs ids repeated across share levels.
	 */
	private static void addRemoteAppListIdToSet(Set<Long> sharedRemoteAppListId, Iterator<Row> itr) {
		
		if(itr == null) {
			return;
		}
		
		while (itr.hasNext()) {
			
			Row row = itr.next();
			sharedRemoteAppListId.add((Long) row.get("SHARED_REMOTE_APP_LIST_ID"));
		}
	}

	/**
	 * Runs the full calculation, including the account owner check, by passing no precalculated
	 * access type.
	 */
	public static JSONObject getSharedRemoteApp(Long accountId, Long userId) throws Exception{

		return RemoteAppUtil.getSharedRemoteApp(accountId, userId, null);
	}

	/**
	 * Resolves a user's effective access to an account as ACCESS_TYPE. When access is limited to
	 * remote apps, it instead sets IS_REMOTE_APP_ONLY to true and fills REMOTE_APP_LIST with app
	 * id strings mapped to names. Checks run in this order: owner, precalculated type, feature in
	 * use, super admin, windows sync type, remote app role. Then come account user, account group,
	 * resource user and resource group shares, and finally resource-group shares. A level that
	 * returns stops the walk; a level that only adds remote apps lets later levels widen access or
	 * add more apps.
	 */
	public static JSONObject getSharedRemoteApp(Long accountId, Long userId, String calculatedAccessType) throws Exception{

		JSONObject remoteAppModel = new JSONObject();
		// Set up front so every later getBoolean on this key finds a value.
		remoteAppModel.put("IS_REMOTE_APP_ONLY", false);
		boolean hasPreCalculatedAccessType = true;
		
		HashMap<String, Long> AUGShareCount = null;
		HashMap<String, Long> RUGShareCount = null;
		
		// An absent or empty calculatedAccessType means the type is computed here from share rows.
		// In that case the owner check runs, and each row's own access type is used instead of the
		// passed value.
		if(calculatedAccessType == null || calculatedAccessType.isEmpty()) {
		
			logger.log(Level.FINE, "RemoteAppUtil.getSharedRemoteApp (with calculated AccessType) -> calculated type is empty");
			hasPreCalculatedAccessType = false;
			
			/** account owner check */
			Long ownerId = PMPNotificationUtils.getAccountOwnerId(accountId);
			// The account owner gets complete access at once; this check is skipped when a type
			// was precalculated.
			if(userId != null && userId.equals(ownerId)){
				
				logger.log(Level.FINE,
						"[DEBUG] RemoteAppUtil.getSharedRemoteApp -> User is owner of the resource");
				remoteAppModel.put("ACCESS_TYPE", "complete");
				return remoteAppModel;
			}
		}
		/**
		 * with calculated access type: return it as is if it is not 'readonly'
		 */
		if(hasPreCalculatedAccessType && !"readonly".equals(calculatedAccessType)){
			// The comparison is case-sensitive, so only exactly "readonly" continues. "readwrite",
			// "complete" or any other string is echoed back without a query. From here on a
			// precalculated type can only be "readonly".
			logger.log(Level.FINE,
					"[DEBUG] RemoteAppUtil.getSharedRemoteApp (with calculated AccessType) -> calculated accessType is not readonly");
			remoteAppModel.put("ACCESS_TYPE", calculatedAccessType);
			return remoteAppModel;
		}
		
		/** remote app feature used check */
		if (!isRemoteAppFeatureUsed()) {

			// No remote apps exist anywhere, so there is nothing to narrow; the result is
			// "readonly" whether or not a type was passed.
			logger.log(Level.FINE,
					"[DEBUG] RemoteAppUtil.getSharedRemoteApp (with calculated AccessType) -> remote app feature is not used");
			remoteAppModel.put("ACCESS_TYPE", hasPreCalculatedAccessType ? calculatedAccessType
					: "readonly");
			return remoteAppModel;
		}
		
		/** super admin check */
		if(ResourceUtils.isSuperAdmin(userId)) {
			// Super admins get complete access whatever the share rows say.
			remoteAppModel.put("ACCESS_TYPE", "complete");
			logger.log(Level.FINE, "[DEBUG] RemoteAppUtil.getSharedRemoteApp (with calculated AccessType) -> user is super admin");
			return remoteAppModel;
		}
		
		/** following code is not executed for super admin **/
		
		Long resourceId = ResourceUtils.getResourceIdFromAccountId(accountId);
		// Remote apps are offered only for windows or windowsdomain sync types, compared
		// case-insensitively. Any other sync type returns readonly.
		String syncType = PersistenceHandler.getSyncType(resourceId);
		if(!"windows".equalsIgnoreCase(syncType) && !"windowsdomain".equalsIgnoreCase(syncType)){
			logger.log(Level.FINE, "[DEBUG] RemoteAppUtil.getSharedRemoteAppForDomainAuthentication -> resource is not windows sync type");
			remoteAppModel.put("ACCESS_TYPE", "readonly");
			return remoteAppModel;
		}
		
		// Without the remote app permission the user gets plain readonly, which equals the
		// precalculated value when one was passed.
		boolean hasRemoteAppRole = AMPUserUtil.isRemoteAppAllowed(userId);
		
		if(!hasRemoteAppRole){
			logger.log(Level.FINE, "[DEBUG] RemoteAppUtil.getSharedRemoteApp (with calculated AccessType) -> remoteApp role does not exist, hence readonly");
			remoteAppModel.put("ACCESS_TYPE", hasPreCalculatedAccessType ? calculatedAccessType
						: "readonly");
			return remoteAppModel;
		}
		
		// One query gathers the account together with the user's own resource and account shares.
		// It also gathers the shares of the user's groups on the account and on its resource, plus
		// the remote app mapping row of each share.
		SelectQuery select = new SelectQueryImpl(Table.getTable("Ptrx_Account"));
		select.addSelectColumn(Column.getColumn("Ptrx_Account", "ACCOUNTID"));
		select.addSelectColumn(Column.getColumn("Ptrx_Account", "RESOURCEID"));
		select.addSelectColumn(Column.getColumn("Ptrx_ResourceUser", "*"));
		select.addSelectColumn(Column.getColumn("Ptrx_AccountUser", "*"));
		select.addSelectColumn(Column.getColumn("Ptrx_AccountUserGroup", "*"));
		select.addSelectColumn(Column.getColumn("Ptrx_ResUserGroup", "*"));
		select.addSelectColumn(Column.getColumn("AMP_RESOURCE_USER_REMOTE_APP_MAPPING", "*"));
		select.addSelectColumn(Column.getColumn("AMP_ACCOUNT_USER_REMOTE_APP_MAPPING", "*"));
		select.addSelectColumn(Column.getColumn("AMP_ACCOUNT_USERGROUP_REMOTE_APP_MAPPING", "*"));
		select.addSelectColumn(Column.getColumn("AMP_RESOURCE_USERGROUP_REMOTE_APP_MAPPING", "*"));
		Criteria criteria;

		// The user filter sits inside the left-join condition rather than in WHERE, so the account
		// row comes back even when the user has no share at that level.
		Criteria criteriaJoin =  new Criteria(Column.getColumn("Ptrx_Account", "RESOURCEID"),Column.getColumn("Ptrx_ResourceUser", "RESOURCEID"), QueryConstants.EQUAL );
		criteriaJoin = criteriaJoin.and(new Criteria(Column.getColumn("Ptrx_ResourceUser", "SHAREDUSERID"), userId, QueryConstants.EQUAL));
		select.addJoin(new Join("Ptrx_Account", "Ptrx_ResourceUser", criteriaJoin, Join.LEFT_JOIN));
		
		criteriaJoin =  new Criteria(Column.getColumn("Ptrx_Account", "ACCOUNTID"),Column.getColumn("Ptrx_AccountUser", "ACCOUNTID"), QueryConstants.EQUAL );
		criteriaJoin = criteriaJoin.and(new Criteria(Column.getColumn("Ptrx_AccountUser", "SHAREDUSERID"), userId, QueryConstants.EQUAL));
		select.addJoin(new Join("Ptrx_Account", "Ptrx_AccountUser", criteriaJoin, Join.LEFT_JOIN));
		
		// Mapping rows are matched on both entity and user, so only the user's own mapping is
		// attached to each share row.
		select.addJoin(new Join("Ptrx_AccountUser", "AMP_ACCOUNT_USER_REMOTE_APP_MAPPING", new String[]{"ACCOUNTID","SHAREDUSERID"}, new String[]{"ACCOUNT_ID","USER_ID"}, Join.LEFT_JOIN));
		select.addJoin(new Join("Ptrx_ResourceUser", "AMP_RESOURCE_USER_REMOTE_APP_MAPPING", new String[]{"RESOURCEID","SHAREDUSERID"}, new String[]{"RESOURCE_ID","USER_ID"}, Join.LEFT_JOIN));

		// Subquery of the user's group ids, used by both group joins so that only shares to groups
		// the user belongs to are attached.
		SelectQuery groupMemberSelect = new SelectQueryImpl(Table.getTable("Ptrx_UserGroupMembers"));
		groupMemberSelect.addSelectColumn(Column.getColumn("Ptrx_UserGroupMembers", "USERGROUPID"));
		groupMemberSelect.setCriteria(new Criteria(Column.getColumn("Ptrx_UserGroupMembers", "USERID"), userId, QueryConstants.EQUAL));
		DerivedColumn derivedColumn = new DerivedColumn("USERID", groupMemberSelect);
		
		criteriaJoin =  new Criteria(Column.getColumn("Ptrx_Account", "ACCOUNTID"),Column.getColumn("Ptrx_AccountUserGroup", "ACCOUNTID"), QueryConstants.EQUAL );
		criteriaJoin = criteriaJoin.and(new Criteria(Column.getColumn("Ptrx_AccountUserGroup", "USERGROUPID"), derivedColumn, QueryConstants.IN));
		select.addJoin(new Join("Ptrx_Account", "Ptrx_AccountUserGroup", criteriaJoin, Join.LEFT_JOIN));
		
		criteriaJoin =  new Criteria(Column.getColumn("Ptrx_Account", "RESOURCEID"),Column.getColumn("Ptrx_ResUserGroup", "RESOURCEID"), QueryConstants.EQUAL );
		criteriaJoin = criteriaJoin.and(new Criteria(Column.getColumn("Ptrx_ResUserGroup", "USERGROUPID"), derivedColumn, QueryConstants.IN));
		select.addJoin(new Join("Ptrx_Account", "Ptrx_ResUserGroup", criteriaJoin, Join.LEFT_JOIN));
		
		select.addJoin(new Join("Ptrx_AccountUserGroup", "AMP_ACCOUNT_USERGROUP_REMOTE_APP_MAPPING", new String[]{"ACCOUNTID","USERGROUPID"}, new String[]{"ACCOUNT_ID","USER_GROUP_ID"}, Join.LEFT_JOIN));
		select.addJoin(new Join("Ptrx_ResUserGroup", "AMP_RESOURCE_USERGROUP_REMOTE_APP_MAPPING", new String[]{"RESOURCEID","USERGROUPID"}, new String[]{"RESOURCE_ID","USER_GROUP_ID"}, Join.LEFT_JOIN));
		
		criteria = new Criteria(Column.getColumn("Ptrx_Account", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
		select.setCriteria(criteria);
		DataObject dobj = PersistenceHandler.persistence.get(select);

		// Only the first row of each user-level table is read. Group levels are only tested for
		// presence here and are read in full further down.
		Row AU_Row = dobj.containsTable("Ptrx_AccountUser") ? dobj.getFirstRow("Ptrx_AccountUser") : null;
		Row AU_RA_Row = dobj.containsTable("AMP_ACCOUNT_USER_REMOTE_APP_MAPPING") ? dobj.getFirstRow("AMP_ACCOUNT_USER_REMOTE_APP_MAPPING") : null;
		Row RU_Row = dobj.containsTable("Ptrx_ResourceUser") ? dobj.getFirstRow("Ptrx_ResourceUser") : null;
		Row RU_RA_ROW = dobj.containsTable("AMP_RESOURCE_USER_REMOTE_APP_MAPPING") ? dobj.getFirstRow("AMP_RESOURCE_USER_REMOTE_APP_MAPPING") : null;		
		boolean has_AUG_RA_ROW = dobj.containsTable("AMP_ACCOUNT_USERGROUP_REMOTE_APP_MAPPING");
		boolean has_RUG_RA_ROW = dobj.containsTable("AMP_RESOURCE_USERGROUP_REMOTE_APP_MAPPING");
		
		// With a precalculated type, necessarily "readonly" here, and no remote app mapping at any
		// level, the object returns holding only IS_REMOTE_APP_ONLY false and no ACCESS_TYPE key.
		if(AU_RA_Row == null && RU_RA_ROW == null && !has_AUG_RA_ROW && !has_RUG_RA_ROW && hasPreCalculatedAccessType){
			logger.log(Level.FINE, "[DEBUG] RemoteAppUtil.getSharedRemoteApp (with calculated AccessType) -> No remote app rows exist");
			return remoteAppModel;	
		}
		
		// Account user level. With a precalculated type, accessType is always "readonly";
		// otherwise it is the row's ACCESSTYPE, and "readwrite" or "complete" there ends the walk.
		if(AU_Row != null){
			
			String accessType = hasPreCalculatedAccessType ? calculatedAccessType
					: (String)AU_Row.get("ACCESSTYPE");
			if(!"readonly".equals(accessType)){
				remoteAppModel.put("ACCESS_TYPE", accessType);
				logger.log(Level.FINE, "[DEBUG] RemoteAppUtil.getSharedRemoteApp -> readwrite / complete in AU level");
				return remoteAppModel;
			}
			else if(AU_RA_Row == null){
				// A readonly share with no remote app list is plain readonly access and ends the
				// walk.
				logger.log(Level.FINE, "[DEBUG] RemoteAppUtil.getSharedRemoteApp (with calculated AccessType) -> readonly in AU level");
				remoteAppModel.put("ACCESS_TYPE", accessType);
				remoteAppModel.remove("REMOTE_APP_LIST");
				remoteAppModel.put("IS_REMOTE_APP_ONLY", false);
				return remoteAppModel;
			}
			// assignSharedRemoteApps reads ACCESSTYPE from the row itself rather than accessType,
			// and adds the list only when that column is "readonly".
			assignSharedRemoteApps(AU_Row, AU_RA_Row, "ACCESSTYPE", "SHARED_REMOTE_APP_LIST_ID", remoteAppModel);
			
			// An empty list leaves the flag false, so the user keeps plain readonly. A non-empty
			// list sets the flag, and the walk continues so lower levels may widen access or add
			// apps.
			if(!remoteAppModel.getBoolean("IS_REMOTE_APP_ONLY")){
				remoteAppModel.put("ACCESS_TYPE", accessType);
				remoteAppModel.remove("REMOTE_APP_LIST");
				logger.log(Level.FINE, "[DEBUG] RemoteAppUtil.getSharedRemoteApp (with calculated AccessType) -> readonly in AU level");
				return remoteAppModel;
			}
		}
		
		// Account group level. The user's group ids come from the joined share rows, and a
		// separate grouped count gives how many of their shares carry each access type.
		Iterator<Row> accountUserGroupRowItr = dobj.containsTable("Ptrx_AccountUserGroup") ? dobj.getRows("Ptrx_AccountUserGroup") : null;
		ArrayList<Long> userGroupIds = getUserGroupIds(accountUserGroupRowItr, "USERGROUPID");
		AUGShareCount = getUserGroupShareCount("Ptrx_AccountUserGroup", "ACCOUNTID", userGroupIds, accountId);
			
		 // Because of the order of this chain, precedence among the group shares is complete, then
		 // readonly, then readwrite. Example: counts {readonly=1, readwrite=2} take the readonly
		 // branch. A complete share discards any remote app list collected earlier.
		 if(AUGShareCount.containsKey("complete")){
			remoteAppModel.remove("REMOTE_APP_LIST");
			remoteAppModel.put("IS_REMOTE_APP_ONLY", false);
			remoteAppModel.put("ACCESS_TYPE", "complete");
			logger.log(Level.FINE, "[DEBUG] RemoteAppUtil.getSharedRemoteApp complete accessType -> AUG level");
			return remoteAppModel;
		 }
		 else if(AUGShareCount.containsKey("readonly")){
			 // Gathers the list ids of all account group mapping rows present in the query result.
			 Iterator<Row> iterator = dobj.getRows("AMP_ACCOUNT_USERGROUP_REMOTE_APP_MAPPING"); 
			 ArrayList<Long> sharedRemoteAppIds = new ArrayList<>();
			 while(iterator.hasNext()){
				 
				 Row currRow =  iterator.next();
				 sharedRemoteAppIds.add((Long)currRow.get("SHARED_REMOTE_APP_LIST_ID"));
			 }
			 // If the model is already remote-app-only, the group lists are merged into
			 // REMOTE_APP_LIST and the walk goes on. Otherwise the lists are tried; if they yield
			 // no apps, the user ends with plain readonly. With no list ids at all, the readonly
			 // group share ends the walk directly.
			 if(remoteAppModel.getBoolean("IS_REMOTE_APP_ONLY")){
				 getSharedRemoteAppList(sharedRemoteAppIds, remoteAppModel);
			 }
			 else if(sharedRemoteAppIds != null && sharedRemoteAppIds.size() > 0){
				 getSharedRemoteAppList(sharedRemoteAppIds, remoteAppModel);
				 if(!remoteAppModel.getBoolean("IS_REMOTE_APP_ONLY")){
					 logger.log(Level.FINE, "[DEBUG] RemoteAppUtil.getSharedRemoteApp (with calculated AccessType) -> readonly in AUG level");
					 remoteAppModel.remove("REMOTE_APP_LIST");
					 remoteAppModel.put("ACCESS_TYPE", "readonly");
					 return remoteAppModel;
				 }
			 }
			 else{
				 logger.log(Level.FINE, "[DEBUG] RemoteAppUtil.getSharedRemoteApp (with calculated AccessType) -> readonly in AUG level");
				 remoteAppModel.remove("REMOTE_APP_LIST");
				 remoteAppModel.put("ACCESS_TYPE", "readonly");
				 remoteAppModel.put("IS_REMOTE_APP_ONLY", false);
				 return remoteAppModel;
			 }
		 }
		 else if(!remoteAppModel.getBoolean("IS_REMOTE_APP_ONLY") && AUGShareCount.containsKey("readwrite")){
			 // A readwrite group share wins only while no remote app list has been collected. Once
			 // IS_REMOTE_APP_ONLY is true, it is passed over and the remote app restriction
			 // stands.
			 logger.log(Level.FINE, "[DEBUG] RemoteAppUtil.getSharedRemoteApp readwrite accessType -> AUG level");
			 remoteAppModel.remove("REMOTE_APP_LIST");
			 remoteAppModel.put("IS_REMOTE_APP_ONLY", false);
			 remoteAppModel.put("ACCESS_TYPE", "readwrite");
			 return remoteAppModel;
		 }
		 
		// Resource user level: "complete" always wins, and "readwrite" wins only when no remote
		// app list has been collected. With a precalculated type, accessType is always "readonly"
		// here.
		if(RU_Row != null){
			
			String accessType = hasPreCalculatedAccessType ? calculatedAccessType
					: (String)RU_Row.get("ACCESSTYPE");
			if("complete".equals(accessType) || (!remoteAppModel.getBoolean("IS_REMOTE_APP_ONLY") && "readwrite".equals(accessType))){
				logger.log(Level.FINE, "[DEBUG] RemoteAppUtil.getSharedRemoteApp -> complete / readwrite in RU level");
				remoteAppModel.put("IS_REMOTE_APP_ONLY", false);
				remoteAppModel.put("ACCESS_TYPE", accessType);
				remoteAppModel.remove("REMOTE_APP_LIST");
				return remoteAppModel;
			}
			else if("readonly".equals(accessType)){
				// Readonly resource user share. When the model is already remote-app-only, any
				// list on this share is merged in and the walk goes on. Otherwise a list with apps
				// switches to remote-app-only, and a missing or empty list ends with plain
				// readonly.
				if(remoteAppModel.getBoolean("IS_REMOTE_APP_ONLY")){
					assignSharedRemoteApps(RU_Row, RU_RA_ROW, "ACCESSTYPE", "SHARED_REMOTE_APP_LIST_ID", remoteAppModel);
				}
				else if(RU_RA_ROW != null){
					assignSharedRemoteApps(RU_Row, RU_RA_ROW, "ACCESSTYPE", "SHARED_REMOTE_APP_LIST_ID", remoteAppModel);
					if(!remoteAppModel.getBoolean("IS_REMOTE_APP_ONLY")){
						logger.log(Level.FINE, "[DEBUG] RemoteAppUtil.getSharedRemoteApp (with calculated AccessType) -> readonly in RU level");
						remoteAppModel.remove("REMOTE_APP_LIST");
						remoteAppModel.put("ACCESS_TYPE", accessType);
						return remoteAppModel;
					}
				}
				else{
					logger.log(Level.FINE, "[DEBUG] RemoteAppUtil.getSharedRemoteApp (with calculated AccessType) -> readonly in RU level");
					remoteAppModel.remove("REMOTE_APP_LIST");
					remoteAppModel.put("ACCESS_TYPE", accessType);
					remoteAppModel.put("IS_REMOTE_APP_ONLY", false);
					return remoteAppModel;
				}
		   }
		}
		
		// Resource group level. It follows the same rules as the account group level, but counts
		// Ptrx_ResUserGroup shares against the account's resource.
		Iterator<Row> resourceUserGroupRowItr = dobj.containsTable("Ptrx_ResUserGroup") ? dobj.getRows("Ptrx_ResUserGroup") : null;
		userGroupIds = getUserGroupIds(resourceUserGroupRowItr, "USERGROUPID");
		RUGShareCount = getUserGroupShareCount("Ptrx_ResUserGroup", "RESOURCEID", userGroupIds, resourceId);
		
		if(RUGShareCount.containsKey("complete")){
			logger.log(Level.FINE, "[DEBUG] RemoteAppUtil.getSharedRemoteApp complete accessType -> RUG level");
			remoteAppModel.remove("REMOTE_APP_LIST");
			remoteAppModel.put("ACCESS_TYPE", "complete");
			remoteAppModel.put("IS_REMOTE_APP_ONLY", false);
			return remoteAppModel;
		 }
		else if(RUGShareCount.containsKey("readonly")){
			// Gathers the list ids of every resource group mapping row in the result; they are
			// merged into REMOTE_APP_LIST together.
			Iterator<Row> remAppItr = dobj.getRows("AMP_RESOURCE_USERGROUP_REMOTE_APP_MAPPING");
			ArrayList<Long> sharedRemoteAppIds = new ArrayList<>();
			while(remAppItr.hasNext()){
				Row currRow = remAppItr.next();
				sharedRemoteAppIds.add((Long)currRow.get("SHARED_REMOTE_APP_LIST_ID"));
			}
			if(remoteAppModel.getBoolean("IS_REMOTE_APP_ONLY")){
				getSharedRemoteAppList(sharedRemoteAppIds, remoteAppModel);
			}
			else if(sharedRemoteAppIds != null && sharedRemoteAppIds.size() > 0){
				getSharedRemoteAppList(sharedRemoteAppIds, remoteAppModel);
				if(!remoteAppModel.getBoolean("IS_REMOTE_APP_ONLY")){
					logger.log(Level.FINE, "[DEBUG] RemoteAppUtil.getSharedRemoteApp (with calculated AccessType) -> readonly in RUG level");
					remoteAppModel.put("ACCESS_TYPE", "readonly");
					return remoteAppModel;
				}
			}
			else{
				logger.log(Level.FINE, "[DEBUG] RemoteAppUtil.getSharedRemoteApp (with calculated AccessType) -> readonly in RUG level");
				remoteAppModel.put("ACCESS_TYPE", "readonly");
				remoteAppModel.put("IS_REMOTE_APP_ONLY", false);
				return remoteAppModel;
			}
		}
		else if(!remoteAppModel.getBoolean("IS_REMOTE_APP_ONLY") && RUGShareCount.containsKey("readwrite")){
			logger.log(Level.FINE, "[DEBUG] RemoteAppUtil.getSharedRemoteApp readwrite accessType -> RUG level");
			remoteAppModel.remove("REMOTE_APP_LIST");
			remoteAppModel.put("IS_REMOTE_APP_ONLY", false);
			remoteAppModel.put("ACCESS_TYPE", "readwrite");
			return remoteAppModel;
		}
		
		// Resource-group shares are consulted only when no type was precalculated. Any match here
		// yields "accessible" rather than one of the share access types.
		if(!hasPreCalculatedAccessType){
			logger.log(Level.FINE, "get ResGroupId for AccId " + accountId
					+ " - Starts");
			// Ids of the resource groups that contain the account, found both by static membership
			// and by criteria.
			ArrayList<Long> resourceGroupIds = getResGrpsOfAccount(accountId);
			logger.log(Level.FINE, "get ResGroupId - Ends");
			if(resourceGroupIds != null && resourceGroupIds.size() > 0){
				Criteria crit = new Criteria(
				Column.getColumn("Ptrx_ResGrpUser", "GROUPID"),
				resourceGroupIds.toArray(new Long[0]), QueryConstants.IN);
				crit = crit.and(new Criteria(Column
				 .getColumn("Ptrx_ResGrpUser", "SHAREDUSERID"),
				 userId, QueryConstants.EQUAL));
				 
				// Loads the user's own shares on those resource groups; getRow then picks a
				// complete one in memory from the loaded rows.
				DataObject rguShareDO = PersistenceHandler.persistence.get(
				 "Ptrx_ResGrpUser", crit);
				 Row completeShareRow = rguShareDO.getRow(
				 "Ptrx_ResGrpUser", new Criteria(
				 Column.getColumn("Ptrx_ResGrpUser", "ACCESSTYPE"),
				 "complete", QueryConstants.EQUAL));
				 // A complete share always ends the walk; any other share does so only while no
				 // remote app list has been collected.
				 if (completeShareRow != null
				 || (!remoteAppModel.getBoolean("IS_REMOTE_APP_ONLY") && rguShareDO
				 .containsTable("Ptrx_ResGrpUser"))) {
				 logger.log(Level.FINE,
				 "[DEBUG] RemoteAppUtil.getSharedRemoteApp -> complete in RGU level");
				 remoteAppModel.put("IS_REMOTE_APP_ONLY", false);
				 remoteAppModel.put("ACCESS_TYPE", "accessible");
				 remoteAppModel.remove("REMOTE_APP_LIST");
				 return remoteAppModel;
				 }
				crit = new Criteria(Column
				.getColumn("Ptrx_ResGrpUserGroup", "GROUPID"),
				resourceGroupIds.toArray(new Long[0]), QueryConstants.IN);
				// The user's group ids drive the same check for group shares on the resource
				// groups.
				ArrayList<Long> userGroupIdsForRG = PMPUtils.getUserGroupId(userId);
				crit = crit.and(new Criteria(Column
				.getColumn("Ptrx_ResGrpUserGroup", "USERGROUPID"),
				userGroupIdsForRG.toArray(new Long[0]),
				QueryConstants.IN));
				DataObject rgugShareDO = PersistenceHandler.persistence.get(
				"Ptrx_ResGrpUserGroup", crit);
				completeShareRow = rgugShareDO.getRow(
				"Ptrx_ResGrpUserGroup", new Criteria(Column.getColumn(
				 "Ptrx_ResGrpUserGroup", "ACCESSTYPE"), "complete",
				 QueryConstants.EQUAL));
				if (completeShareRow != null
				|| (!remoteAppModel.getBoolean("IS_REMOTE_APP_ONLY") && rgugShareDO
				.containsTable("Ptrx_ResGrpUserGroup"))) {
				logger.log(Level.FINE,
				"[DEBUG] RemoteAppUtil.getSharedRemoteApp -> complete in RGUG level");
				remoteAppModel.put("IS_REMOTE_APP_ONLY", false);
				remoteAppModel.put("ACCESS_TYPE", "accessible");
				remoteAppModel.remove("REMOTE_APP_LIST");
				return remoteAppModel;
				}
			}
		}
		// Reached when no level ended the walk. ACCESS_TYPE is never set on this path, because
		// every branch that sets it returns at once. The object carries only IS_REMOTE_APP_ONLY
		// and, when that is true, REMOTE_APP_LIST.
		logger.log(Level.FINE, "[DEBUG] RemoteAppUtil.getSharedRemoteApp (with calculated AccessType) -> either readonly / remoteApp level");
		logger.log(Level.FINE, "[DEBUG] RemoteAppUtil.getSharedRemoteApp (with calculated AccessType) -> remoteAppModel - " + remoteAppModel.toString());
		return remoteAppModel;
	}


	/**
	 * Runs the full calculation for a resource, including the owner check, by passing no
	 * precalculated access type.
	 */
	public static JSONObject getSharedRemoteAppForDomainAuthentication(Long resourceId, Long userId)  throws Exception {
		
		return RemoteAppUtil.getSharedRemoteAppForDomainAuthentication(resourceId, userId, null);
	}
	
	/**
	 * Resource counterpart of getSharedRemoteApp. It runs the same early checks, using the
	 * resource owner, then looks only at resource user shares, resource group shares and
	 * resource-group shares. Here the readonly test on a precalculated type ignores case.
	 */
	public static JSONObject getSharedRemoteAppForDomainAuthentication(Long resourceId, Long userId, String calculatedAccessType)  throws Exception {

		JSONObject remoteAppModel = new JSONObject();
		remoteAppModel.put("IS_REMOTE_APP_ONLY", false);
		boolean hasPreCalculatedAccessType = true;
		
		/** resource owner check */
		if(calculatedAccessType == null || calculatedAccessType.isEmpty()) {
			
			logger.log(Level.FINE, "RemoteAppUtil.getSharedRemoteAppForDomainAuthentication (with calculated AccessType) -> calculated type is empty");
			hasPreCalculatedAccessType = false;
			
			// The owner is looked up on the resource itself, not through an account.
			Long ownerId = PMPUtils.getResourceOwnerId(resourceId);
			if(userId != null && userId.equals(ownerId)){
				logger.log(Level.FINE,
						"[DEBUG] " + "RemoteAppUtil.getSharedRemoteApp -> User is owner of the resource");
				remoteAppModel.put("ACCESS_TYPE", "complete");
				return remoteAppModel;
			}
		}
		
		/**
		 * with calculated access type: return it as is if it is not 'readonly'
		 */
		if(hasPreCalculatedAccessType && !"readonly".equalsIgnoreCase(calculatedAccessType)){
			logger.log(Level.FINE, "[DEBUG] RemoteAppUtil.getSharedRemoteAppForDomainAuthentication -> calculated access type is not readonly");
			remoteAppModel.put("ACCESS_TYPE", calculatedAccessType);
			return remoteAppModel;
		}
		
		if(!isRemoteAppFeatureUsed()) {

			logger.log(Level.FINE,
					"[DEBUG] RemoteAppUtil.getSharedRemoteAppForDomainAuthentication (with calculated AccessType) -> remote app feature is not used");
			remoteAppModel.put("ACCESS_TYPE",
					hasPreCalculatedAccessType ? calculatedAccessType : "readonly");
			return remoteAppModel;
		}

		/** super admin check **/
		if(ResourceUtils.isSuperAdmin(userId)){
			logger.log(Level.FINE, "[DEBUG] RemoteAppUtil.getSharedRemoteAppForDomainAuthentication -> USER is super admin");
			remoteAppModel.put("ACCESS_TYPE", "complete");
			return remoteAppModel;
		}
		/** following code is not executed for super admin **/
		
		String syncType = PersistenceHandler.getSyncType(resourceId);
		if(!"windows".equalsIgnoreCase(syncType) && !"windowsdomain".equalsIgnoreCase(syncType)){
			logger.log(Level.FINE, "[DEBUG] RemoteAppUtil.getSharedRemoteAppForDomainAuthentication -> resource is not windows sync type");
			remoteAppModel.put("ACCESS_TYPE", "readonly");
			return remoteAppModel;
		}
		
		boolean hasRemoteAppRole = AMPUserUtil.isRemoteAppAllowed(userId);
		
		if(!hasRemoteAppRole){
			logger.log(Level.FINE, "[DEBUG] RemoteAppUtil.getSharedRemoteAppForDomainAuthentication -> user does not have role");
			remoteAppModel.put("ACCESS_TYPE", hasPreCalculatedAccessType ? calculatedAccessType
					: "readonly");
			return remoteAppModel;
		}


		// One query gathers the resource, the user's own share with its remote app mapping, the
		// shares of the user's groups with their mappings, and the user's membership rows.
		SelectQuery select = new SelectQueryImpl(Table.getTable("Ptrx_Resource"));
		select.addSelectColumn(Column.getColumn("Ptrx_Resource", "RESOURCEID"));
		select.addSelectColumn(Column.getColumn("Ptrx_ResourceUser", "*"));
		select.addSelectColumn(Column.getColumn("AMP_RESOURCE_USER_REMOTE_APP_MAPPING", "*"));
		select.addSelectColumn(Column.getColumn("Ptrx_UserGroupMembers", "*"));
		select.addSelectColumn(Column.getColumn("Ptrx_ResUserGroup", "*"));
		select.addSelectColumn(Column.getColumn("AMP_RESOURCE_USERGROUP_REMOTE_APP_MAPPING", "*"));
		Criteria criteria;

		Criteria criteriaJoin =  new Criteria(Column.getColumn("Ptrx_Resource", "RESOURCEID"),Column.getColumn("Ptrx_ResourceUser", "RESOURCEID"), QueryConstants.EQUAL );
		criteriaJoin = criteriaJoin.and(new Criteria(Column.getColumn("Ptrx_ResourceUser", "SHAREDUSERID"), userId, QueryConstants.EQUAL));
		select.addJoin(new Join("Ptrx_Resource", "Ptrx_ResourceUser", criteriaJoin, Join.LEFT_JOIN));
		
		select.addJoin(new Join("Ptrx_ResourceUser", "AMP_RESOURCE_USER_REMOTE_APP_MAPPING", new String[]{"RESOURCEID","SHAREDUSERID"}, new String[]{"RESOURCE_ID","USER_ID"}, Join.LEFT_JOIN));
		
		SelectQuery groupMemberSelect = new SelectQueryImpl(Table.getTable("Ptrx_UserGroupMembers"));
		groupMemberSelect.addSelectColumn(Column.getColumn("Ptrx_UserGroupMembers", "USERGROUPID"));
		groupMemberSelect.setCriteria(new Criteria(Column.getColumn("Ptrx_UserGroupMembers", "USERID"), userId, QueryConstants.EQUAL));
		// Group share rows are limited to the groups the user belongs to.
		criteriaJoin =  new Criteria(Column.getColumn("Ptrx_Resource", "RESOURCEID"),Column.getColumn("Ptrx_ResUserGroup", "RESOURCEID"), QueryConstants.EQUAL );
		criteriaJoin = criteriaJoin.and(new Criteria(Column.getColumn("Ptrx_ResUserGroup", "USERGROUPID"), new DerivedColumn("USERID", groupMemberSelect), QueryConstants.IN));
		select.addJoin(new Join("Ptrx_Resource", "Ptrx_ResUserGroup", criteriaJoin, Join.LEFT_JOIN));
		
		criteriaJoin =  new Criteria(Column.getColumn("Ptrx_ResUserGroup", "USERGROUPID"),Column.getColumn("Ptrx_UserGroupMembers", "USERGROUPID"), QueryConstants.EQUAL );
		criteriaJoin = criteriaJoin.and(new Criteria(Column.getColumn("Ptrx_UserGroupMembers", "USERID"), userId, QueryConstants.EQUAL));
		select.addJoin(new Join("Ptrx_Resource", "Ptrx_UserGroupMembers", criteriaJoin, Join.LEFT_JOIN));
		
		select.addJoin(new Join("Ptrx_ResUserGroup", "AMP_RESOURCE_USERGROUP_REMOTE_APP_MAPPING", new String[]{"RESOURCEID","USERGROUPID"}, new String[]{"RESOURCE_ID","USER_GROUP_ID"}, Join.LEFT_JOIN));
		
		criteria = new Criteria(Column.getColumn("Ptrx_Resource", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
		select.setCriteria(criteria);
		DataObject dobj = PersistenceHandler.persistence.get(select);
		
		// A resource id with no Ptrx_Resource row gives an empty result, and the method goes
		// straight to the resource-group shares.
		if(!dobj.isEmpty()){
			
			Row RU_Row = dobj.containsTable("Ptrx_ResourceUser") ? dobj.getFirstRow("Ptrx_ResourceUser") : null;
			Row RU_RA_ROW = dobj.containsTable("AMP_RESOURCE_USER_REMOTE_APP_MAPPING") ? dobj.getFirstRow("AMP_RESOURCE_USER_REMOTE_APP_MAPPING") : null;		
			boolean has_RUG_RA_ROW = dobj.containsTable("AMP_RESOURCE_USERGROUP_REMOTE_APP_MAPPING");
			
			// With a precalculated type, necessarily readonly here, and no mapping rows at the
			// resource levels, the object returns without an ACCESS_TYPE key.
			if(RU_RA_ROW == null && !has_RUG_RA_ROW && hasPreCalculatedAccessType){
				logger.log(Level.FINE, "[DEBUG] RemoteAppUtil.getSharedRemoteAppForDomainAuthentication (with calculated AccessType) -> No remote app rows exist");
				return remoteAppModel;			
			}
			
			// Resource user level. A row type other than readonly ends the walk with that type,
			// and readonly without a mapping gives plain readonly. Otherwise the row's list is
			// applied.
			if(RU_Row != null){
				
				String accessType = hasPreCalculatedAccessType ? calculatedAccessType
						: (String)RU_Row.get("ACCESSTYPE");
				if(!"readonly".equals(accessType)){
					logger.log(Level.FINE, "[DEBUG] RemoteAppUtil.getSharedRemoteAppForDomainAuthentication -> readwrite / complete in RU level");
					remoteAppModel.put("IS_REMOTE_APP_ONLY", false);
					remoteAppModel.remove("REMOTE_APP_LIST");
					remoteAppModel.put("ACCESS_TYPE", accessType);
					return remoteAppModel;
				}
				else if(RU_RA_ROW == null){
					logger.log(Level.FINE, "[DEBUG] RemoteAppUtil.getSharedRemoteAppForDomainAuthentication -> readonly in RU level");
					remoteAppModel.put("IS_REMOTE_APP_ONLY", false);
					remoteAppModel.put("ACCESS_TYPE", accessType);
					return remoteAppModel;
				}
				logger.log(Level.FINE, "[DEBUG] RemoteAppUtil.getSharedRemoteAppForDomainAuthentication -> Trying to assign remoteApp in RU level");
				assignSharedRemoteApps(RU_Row, RU_RA_ROW, "ACCESSTYPE", "SHARED_REMOTE_APP_LIST_ID", remoteAppModel);
				// An empty list leaves plain readonly. A non-empty one sets remote-app-only, and
				// the resource group level may still widen or extend it.
				if(!remoteAppModel.getBoolean("IS_REMOTE_APP_ONLY")){
					logger.log(Level.FINE, "[DEBUG] RemoteAppUtil.getSharedRemoteAppForDomainAuthentication -> readonly in RU level (remoteApp list empty)");
					remoteAppModel.put("IS_REMOTE_APP_ONLY", false);
					remoteAppModel.put("ACCESS_TYPE", accessType);
					return remoteAppModel;
				}
			}
			
			// Resource group level: counts the user's group shares on the resource by access type,
			// then takes complete, readonly and readwrite in that order.
			Iterator<Row> resourceUserGroupRowItr = dobj.containsTable("Ptrx_ResUserGroup") ? dobj.getRows("Ptrx_ResUserGroup") : null;
			ArrayList<Long> userGroupIds = getUserGroupIds(resourceUserGroupRowItr, "USERGROUPID");
			HashMap<String, Long> RUGShareCount = getUserGroupShareCount("Ptrx_ResUserGroup", "RESOURCEID", userGroupIds, resourceId);
			
			if(RUGShareCount.containsKey("complete")){
				logger.log(Level.FINE, "[DEBUG] RemoteAppUtil.getSharedRemoteAppForDomainAuthentication -> complete / readwrite in RUG level");
				remoteAppModel.put("IS_REMOTE_APP_ONLY", false);
				remoteAppModel.remove("REMOTE_APP_LIST");
				remoteAppModel.put("ACCESS_TYPE", "complete");
				return remoteAppModel;
			 }
			else if(RUGShareCount.containsKey("readonly")){
				// Collects the list ids of every resource group mapping row; they are merged into
				// REMOTE_APP_LIST together.
				Iterator<Row> remAppItr = dobj.getRows("AMP_RESOURCE_USERGROUP_REMOTE_APP_MAPPING");
				ArrayList<Long> sharedRemoteAppIds = new ArrayList<>();
				while(remAppItr.hasNext()){
					Row currRow = remAppItr.next();
					sharedRemoteAppIds.add((Long)currRow.get("SHARED_REMOTE_APP_LIST_ID"));
				}
				if(remoteAppModel.getBoolean("IS_REMOTE_APP_ONLY")){
					getSharedRemoteAppList(sharedRemoteAppIds, remoteAppModel);
				}
				else if(sharedRemoteAppIds != null && sharedRemoteAppIds.size() > 0){
					getSharedRemoteAppList(sharedRemoteAppIds, remoteAppModel);
					if(!remoteAppModel.getBoolean("IS_REMOTE_APP_ONLY")){
						logger.log(Level.FINE, "[DEBUG] RemoteAppUtil.getSharedRemoteAppForDomainAuthentication -> readonly in RUG level (RemoteApp list is empty)");
						remoteAppModel.put("ACCESS_TYPE", "readonly");
						return remoteAppModel;
					}
				}
				else{
					logger.log(Level.FINE, "[DEBUG] RemoteAppUtil.getSharedRemoteAppForDomainAuthentication -> readonly in RUG level (remoteApp list empty)");
					remoteAppModel.put("ACCESS_TYPE", "readonly");
					remoteAppModel.put("IS_REMOTE_APP_ONLY", false);
					return remoteAppModel;
				}
			}
			else if(!remoteAppModel.getBoolean("IS_REMOTE_APP_ONLY") && RUGShareCount.containsKey("readwrite")){
				logger.log(Level.FINE, "[DEBUG] RemoteAppUtil.getSharedRemoteApp readwrite accessType -> RUG level");
				remoteAppModel.remove("REMOTE_APP_LIST");
				remoteAppModel.put("IS_REMOTE_APP_ONLY", false);
				remoteAppModel.put("ACCESS_TYPE", "readwrite");
				return remoteAppModel;
			}
		}

		// Resource groups are searched only when no type was precalculated, and any match yields
		// "accessible".
		if(!hasPreCalculatedAccessType){
			logger.log(Level.FINE, "[DEBUG] get ResGroupId for ResId " + resourceId
					+ " - Starts");
			// Ids of the resource groups containing this resource, read from PMPNotificationUtils.
			ArrayList<Long> resourceGroupIds = PMPNotificationUtils
					.getResGrpsOfRes(resourceId);
			logger.log(Level.FINE, "[DEBUG] get ResGroupId - Ends");
			if (resourceGroupIds != null
					&& resourceGroupIds.size() > 0) {
				Criteria crit = new Criteria(Column.getColumn(
						"Ptrx_ResGrpUser", "GROUPID"),
						resourceGroupIds.toArray(new Long[0]),
						QueryConstants.IN);
				crit = crit.and(new Criteria(Column.getColumn(
						"Ptrx_ResGrpUser", "SHAREDUSERID"),
						userId, QueryConstants.EQUAL));
	
				DataObject rguShareDO = PersistenceHandler.persistence
						.get("Ptrx_ResGrpUser", crit);
				Row completeShareRow = rguShareDO.getRow(
						"Ptrx_ResGrpUser", new Criteria(Column
								.getColumn("Ptrx_ResGrpUser",
										"ACCESSTYPE"), "complete",
								QueryConstants.EQUAL));
				// Same rule as for accounts: a complete share always ends the walk, any other
				// share only while no remote app list exists.
				if (completeShareRow != null || (!remoteAppModel.getBoolean("IS_REMOTE_APP_ONLY") 
						&& rguShareDO.containsTable("Ptrx_ResGrpUser"))) {
					remoteAppModel.put("IS_REMOTE_APP_ONLY",
							false);
					remoteAppModel.put("ACCESS_TYPE",
							"accessible");
					remoteAppModel.remove("REMOTE_APP_LIST");
					logger.log(Level.FINEST,
							"RemoteAppUtil.getSharedRemoteAppForDomainAuthentication -> complete/RO/RW in RGU level");
					return remoteAppModel;
				}
	
	
				crit = new Criteria(Column.getColumn(
						"Ptrx_ResGrpUserGroup", "GROUPID"),
						resourceGroupIds.toArray(new Long[0]),
						QueryConstants.IN);
				
				// The user's group ids restrict the group shares on the resource groups.
				ArrayList<Long> userGroupIdsForRG = PMPUtils.getUserGroupId(userId);
				crit = crit.and(new Criteria(Column.getColumn(
						"Ptrx_ResGrpUserGroup", "USERGROUPID"),
						userGroupIdsForRG.toArray(new Long[0]),
						QueryConstants.IN));
				
				DataObject rgugShareDO = PersistenceHandler.persistence
						.get("Ptrx_ResGrpUserGroup", crit);
				completeShareRow = rgugShareDO.getRow(
						"Ptrx_ResGrpUserGroup", new Criteria(Column
								.getColumn("Ptrx_ResGrpUserGroup",
										"ACCESSTYPE"), "complete",
								QueryConstants.EQUAL));
				if (completeShareRow != null || (!remoteAppModel.getBoolean("IS_REMOTE_APP_ONLY") 
						&& rgugShareDO.containsTable("Ptrx_ResGrpUserGroup"))) {
					remoteAppModel.put("IS_REMOTE_APP_ONLY",
							false);
					remoteAppModel.put("ACCESS_TYPE",
							"accessible");
					remoteAppModel.remove("REMOTE_APP_LIST");
					logger.log(Level.FINE,
							"[DEBUG] RemoteAppUtil.getSharedRemoteAppForDomainAuthentication -> complete/RO/RW in RGUG level");
					return remoteAppModel;
				}
			}
		}
		
		// Fallthrough path: ACCESS_TYPE is absent here, and the result holds IS_REMOTE_APP_ONLY
		// and, when that is true, the collected REMOTE_APP_LIST.
		logger.log(Level.FINE,
				"[DEBUG] RemoteAppUtil.getSharedRemoteAppForDomainAuthentication -> calculatedAccessType level returned");
		logger.log(Level.FINE,
				"[DEBUG] RemoteAppUtil.getSharedRemoteAppForDomainAuthentication -> remoteAppModel - " + remoteAppModel.toString());
		return remoteAppModel;
	}


	/**
	 * Merges the apps of all given shared lists into REMOTE_APP_LIST and sets IS_REMOTE_APP_ONLY
	 * true when the merged map has any entry. A null or empty id list leaves the model unchanged.
	 * Example: lists 5 {3:"A", 7:"B"} and 6 {3:"A"} give {"3":"A", "7":"B"}, since keys are app id
	 * strings and repeats collapse.
	 */
	private static void getSharedRemoteAppList(ArrayList<Long> sharedRemoteApp, JSONObject remoteAppModel) throws Exception {

		if(sharedRemoteApp == null || sharedRemoteApp.isEmpty()) {
			return;
		}
		else {

			SelectQuery select = new SelectQueryImpl(Table.getTable("AMP_SHARED_REMOTE_APP_MAPPING"));
			select.addSelectColumn(Column.getColumn("AMP_SHARED_REMOTE_APP_MAPPING", "*"));
			select.addSelectColumn(Column.getColumn("AMP_REMOTE_APPLICATIONS", "*"));
			select.addJoin(new Join("AMP_SHARED_REMOTE_APP_MAPPING", "AMP_REMOTE_APPLICATIONS", 
					new String[] { "REMOTE_APP_ID" }, 
					new String[] { "APPLICATION_ID" }, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("AMP_SHARED_REMOTE_APP_MAPPING", "SHARED_REMOTE_APP_LIST_ID"), sharedRemoteApp.toArray(), QueryConstants.IN);
			select.setCriteria(criteria);
			DataObject dobj = PersistenceHandler.persistence.get(select);
			
			if(dobj.containsTable("AMP_REMOTE_APPLICATIONS")) {

				Iterator<Row> itr =  dobj.getRows("AMP_REMOTE_APPLICATIONS");

				// Reuses any existing map so that apps collected at earlier levels stay in the
				// union.
				JSONObject remoteAppMap = remoteAppModel.has("REMOTE_APP_LIST") ? remoteAppModel.getJSONObject("REMOTE_APP_LIST") : new JSONObject();
				
				while(itr.hasNext()) {

					Row row = itr.next();
					Long remoteAppId = (Long) row.get("APPLICATION_ID");
					String remoteAppName = (String) row.get("REMOTE_NAME");
					remoteAppMap.put(String.valueOf(remoteAppId), remoteAppName);
				}

				// When nothing was added and no earlier map exists, the flag is left as it was,
				// which is how callers see that the lists held no apps.
				if(remoteAppMap.length() > 0) {

					remoteAppModel.put("IS_REMOTE_APP_ONLY", true);
					remoteAppModel.put("REMOTE_APP_LIST", remoteAppMap);
				}
			}
		}
	}


	/**
	 * Adds the remote apps of one share's list to the model, but only when the share row's own
	 * access type column is "readonly" and a mapping row exists. A null share row does nothing.
	 * Apps are merged into any existing REMOTE_APP_LIST, and a non-empty list sets
	 * IS_REMOTE_APP_ONLY true.
	 */
	private static void assignSharedRemoteApps(Row shareRow, Row rAShareRow, String accessTypeColumnName, String rAListColumnName,
			JSONObject remoteAppModel) throws Exception {

		if(shareRow != null) {

			String accessType = (String) shareRow.get(accessTypeColumnName);

			if("readonly".equals(accessType) && rAShareRow != null) {

				Long sharedRemoteAppListId = (Long) rAShareRow.get(rAListColumnName);
				JSONObject remoteAppMap = getSharedRemoteAppList(sharedRemoteAppListId);

				if(remoteAppMap.length() > 0) {

					remoteAppModel.put("IS_REMOTE_APP_ONLY", true);

					JSONObject oldRemoteAppObject = 
							remoteAppModel.has("REMOTE_APP_LIST") ? remoteAppModel.getJSONObject("REMOTE_APP_LIST") : null;

							// Merging copies each new key into the existing map, so an app already
							// present keeps its key and takes the newer name.
							if(oldRemoteAppObject != null) {

								Iterator<String> keys = remoteAppMap.keys();

								while(keys.hasNext()) {

									String key = keys.next();

									oldRemoteAppObject.put(key, remoteAppMap.getString(key));
								}
							}
							else {

								oldRemoteAppObject = remoteAppMap;
							}

					remoteAppModel.put("REMOTE_APP_LIST", oldRemoteAppObject);
				}
			}
		}
	}



	/**
	 * Returns a map from app id string to display name for one shared list, read through
	 * cachedPersistence. An unknown or empty list gives an empty map.
	 */
	public static JSONObject getSharedRemoteAppList(Long sharedRemoteAppListId) throws Exception {

		JSONObject remoteAppMap = new JSONObject();
		SelectQuery select = new SelectQueryImpl(Table.getTable("AMP_SHARED_REMOTE_APP_MAPPING"));
		select.addSelectColumn(Column.getColumn("AMP_SHARED_REMOTE_APP_MAPPING", "*"));
		select.addSelectColumn(Column.getColumn("AMP_REMOTE_APPLICATIONS", "*"));
		// The inner join drops list rows whose app has no AMP_REMOTE_APPLICATIONS row.
		select.addJoin(new Join("AMP_SHARED_REMOTE_APP_MAPPING", "AMP_REMOTE_APPLICATIONS", 
				new String[] { "REMOTE_APP_ID" }, 
				new String[] { "APPLICATION_ID" }, Join.INNER_JOIN));
		Criteria criteria = new Criteria(Column.getColumn("AMP_SHARED_REMOTE_APP_MAPPING", "SHARED_REMOTE_APP_LIST_ID"), sharedRemoteAppListId, QueryConstants.EQUAL);
		select.setCriteria(criteria);
		DataObject dobj = PersistenceHandler.cachedPersistence.get(select);

		if(!dobj.isEmpty()) {
				
			Iterator<Row> remoteAppRowItr = dobj.getRows("AMP_REMOTE_APPLICATIONS");

			while(remoteAppRowItr.hasNext()) {

				Row remoteAppRow = remoteAppRowItr.next();
				String remoteAppName = (String) remoteAppRow.get("REMOTE_NAME");
				Long remoteAppId = (Long) remoteAppRow.get("APPLICATION_ID");
				remoteAppMap.put(String.valueOf(remoteAppId), remoteAppName);
			}
		}

		return remoteAppMap;
	}


	/**
	 * Combines the access types of all the user's groups that share the account using
	 * calculateAccessType, and collects remote app list ids while the combined type is readonly.
	 * It returns "noaccess" with no list key when the user is in no group. The list key appears
	 * only when the account has some group share.
	 */
	public static JSONObject getAccountUserGroupAccessType(Long userId, Long accountId) throws Exception{

		JSONObject accessTypeObject = new JSONObject();
		accessTypeObject.put("ACCOUNT_USER_GROUP", "noaccess");
		List<Long> UserGroupList = new ArrayList<>();

		DataObject userGroupDO = PersistenceHandler.getObjects("Ptrx_UserGroupMembers",
				new Criteria( Column.getColumn("Ptrx_UserGroupMembers", "USERID"),
						userId, QueryConstants.EQUAL ));

						if (!userGroupDO.isEmpty()){

							Iterator<Row> itr = userGroupDO.getRows("Ptrx_UserGroupMembers");
							while(itr.hasNext()){

								UserGroupList.add((Long)itr.next().get("USERGROUPID"));
							}
						}

						else{
							return accessTypeObject;
						}

						if(!UserGroupList.isEmpty()){

							SelectQuery select = new SelectQueryImpl(Table.getTable("Ptrx_Account"));
							select.addSelectColumn(Column.getColumn("Ptrx_Account", "*"));
							select.addSelectColumn(Column.getColumn("Ptrx_AccountUserGroup", "*"));
							select.addSelectColumn(Column.getColumn("AMP_ACCOUNT_USERGROUP_REMOTE_APP_MAPPING", "*"));
							select.addJoin(new Join("Ptrx_Account", "Ptrx_AccountUserGroup", 
									new String[] { "ACCOUNTID" }, 
									new String[] { "ACCOUNTID" }, Join.LEFT_JOIN));
							select.addJoin(new Join("Ptrx_Account", "AMP_ACCOUNT_USERGROUP_REMOTE_APP_MAPPING", 
									new String[] { "ACCOUNTID" }, 
									new String[] { "ACCOUNT_ID" }, Join.LEFT_JOIN));
							Criteria criteria = new Criteria(Column.getColumn("Ptrx_Account", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
							select.setCriteria(criteria);
							DataObject shareDO = PersistenceHandler.persistence.get(select);

							if(shareDO.containsTable("Ptrx_AccountUserGroup")) {

								// Only shares to the user's own groups are read, filtered in
								// memory from the loaded rows.
								Iterator<Row> itr = shareDO.getRows("Ptrx_AccountUserGroup", new Criteria(Column.getColumn("Ptrx_AccountUserGroup", "USERGROUPID"), UserGroupList.toArray(new Long[0]), QueryConstants.IN));
								String oldAccessType = "noaccess";
								Set<Long> sharedRemoteAppList = new HashSet<>();

								while(itr.hasNext()) {

									Row row = itr.next();
									String accessType = (String)row.get("ACCESSTYPE");
									Long userGroupId = (Long)row.get("USERGROUPID");
									oldAccessType = calculateAccessType(oldAccessType, accessType);

									// The check uses the running combined type, so once it is
									// readonly, every later group has its mapping row looked up
									// whatever its own type. Example: group 11 readonly with list
									// 5, then group 12 readwrite with list 6, give readonly and
									// {5, 6}.
									if("readonly".equals(oldAccessType)) {

										Criteria crit = new Criteria(Column.getColumn("AMP_ACCOUNT_USERGROUP_REMOTE_APP_MAPPING", "USER_GROUP_ID"), userGroupId, QueryConstants.EQUAL);

										Row raRow = shareDO.getRow("AMP_ACCOUNT_USERGROUP_REMOTE_APP_MAPPING", crit);

										if(raRow != null) {

											sharedRemoteAppList.add((Long) raRow.get("SHARED_REMOTE_APP_LIST_ID"));
										}
									}

									// Nothing outranks complete, so the loop stops here; lists
									// gathered before are still returned.
									if("complete".equals(oldAccessType)) {

										break;
									}
								}

								accessTypeObject.put("ACCOUNT_USER_GROUP", oldAccessType);
								accessTypeObject.put("ACCOUNT_USERGROUP_REMOTE_APP_LIST", new JSONArray(sharedRemoteAppList));
							}
						}

						return accessTypeObject;
	}



	/**
	 * Same calculation as getAccountUserGroupAccessType, but for group shares on the account's
	 * resource. Results are reported under RESOURCE_USER_GROUP and
	 * RESOURCE_USERGROUP_REMOTE_APP_LIST.
	 */
	public static JSONObject getResourceUserGroupAccessType(Long userId, Long accountId) throws Exception{

		JSONObject accessTypeObject = new JSONObject();
		accessTypeObject.put("RESOURCE_USER_GROUP", "noaccess");
		List<Long> UserGroupList = new ArrayList<>();

		DataObject userGroupDO = PersistenceHandler.getObjects("Ptrx_UserGroupMembers",
				new Criteria( Column.getColumn("Ptrx_UserGroupMembers", "USERID"),
						userId, QueryConstants.EQUAL ));

						if (!userGroupDO.isEmpty()){

							Iterator<Row> itr = userGroupDO.getRows("Ptrx_UserGroupMembers");
							while(itr.hasNext()){

								UserGroupList.add((Long)itr.next().get("USERGROUPID"));
							}
						}

						else{
							return accessTypeObject;
						}

						if(!UserGroupList.isEmpty()){

							SelectQuery select = new SelectQueryImpl(Table.getTable("Ptrx_Account"));
							select.addSelectColumn(Column.getColumn("Ptrx_Account", "*"));
							select.addSelectColumn(Column.getColumn("Ptrx_ResUserGroup", "*"));
							select.addSelectColumn(Column.getColumn("AMP_RESOURCE_USERGROUP_REMOTE_APP_MAPPING", "*"));
							// Both share tables are joined on the account's RESOURCEID.
							select.addJoin(new Join("Ptrx_Account", "Ptrx_ResUserGroup",
									new String[] { "RESOURCEID" }, 
									new String[] { "RESOURCEID" }, Join.LEFT_JOIN));
							select.addJoin(new Join("Ptrx_Account", "AMP_RESOURCE_USERGROUP_REMOTE_APP_MAPPING", 
									new String[] { "RESOURCEID" }, 
									new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
							Criteria criteria = new Criteria(Column.getColumn("Ptrx_Account", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
							select.setCriteria(criteria);
							DataObject shareDO = PersistenceHandler.persistence.get(select);

							if(shareDO.containsTable("Ptrx_ResUserGroup")) {

								Iterator<Row> itr = shareDO.getRows("Ptrx_ResUserGroup", new Criteria(Column.getColumn("Ptrx_ResUserGroup", "USERGROUPID"), UserGroupList.toArray(new Long[0]), QueryConstants.IN));
								String oldAccessType = "noaccess";
								Set<Long> sharedRemoteAppList = new HashSet<>();

								while(itr.hasNext()) {

									Row row = itr.next();
									String accessType = (String)row.get("ACCESSTYPE");
									Long userGroupId = (Long)row.get("USERGROUPID");
									oldAccessType = calculateAccessType(oldAccessType, accessType);

									if("readonly".equals(oldAccessType)) {

										Criteria crit = new Criteria(Column.getColumn("AMP_RESOURCE_USERGROUP_REMOTE_APP_MAPPING", "USER_GROUP_ID"), userGroupId, QueryConstants.EQUAL);

										Row raRow = shareDO.getRow("AMP_RESOURCE_USERGROUP_REMOTE_APP_MAPPING", crit);

										if(raRow != null) {

											sharedRemoteAppList.add((Long) raRow.get("SHARED_REMOTE_APP_LIST_ID"));
										}
									}

									if("complete".equals(oldAccessType)) {

										break;
									}
								}

								accessTypeObject.put("RESOURCE_USER_GROUP", oldAccessType);
								accessTypeObject.put("RESOURCE_USERGROUP_REMOTE_APP_LIST", new JSONArray(sharedRemoteAppList));
							}
						}

						return accessTypeObject;
	}




	/**
	 * Resource-id form of getResourceUserGroupAccessType, with one extra rule: a readonly group
	 * share without a remote app mapping empties the collected list.
	 */
	public static JSONObject getUserGroupAccessTypeForResource(Long userId, Long resourceId) throws Exception{

		JSONObject accessTypeObject = new JSONObject();
		accessTypeObject.put("RESOURCE_USER_GROUP", "noaccess");
		List<Long> UserGroupList = new ArrayList<>();

		DataObject userGroupDO = PersistenceHandler.getObjects("Ptrx_UserGroupMembers",
				new Criteria( Column.getColumn("Ptrx_UserGroupMembers", "USERID"),
						userId, QueryConstants.EQUAL ));

						if (!userGroupDO.isEmpty()){

							Iterator<Row> itr = userGroupDO.getRows("Ptrx_UserGroupMembers");
							while(itr.hasNext()){

								UserGroupList.add((Long)itr.next().get("USERGROUPID"));
							}
						}

						else{
							return accessTypeObject;
						}

						if(!UserGroupList.isEmpty()){

							SelectQuery select = new SelectQueryImpl(Table.getTable("Ptrx_Resource"));
							select.addSelectColumn(Column.getColumn("Ptrx_Resource", "*"));
							select.addSelectColumn(Column.getColumn("Ptrx_ResUserGroup", "*"));
							select.addSelectColumn(Column.getColumn("AMP_RESOURCE_USERGROUP_REMOTE_APP_MAPPING", "*"));
							select.addJoin(new Join("Ptrx_Resource", "Ptrx_ResUserGroup",
									new String[] { "RESOURCEID" }, 
									new String[] { "RESOURCEID" }, Join.LEFT_JOIN));
							select.addJoin(new Join("Ptrx_Resource", "AMP_RESOURCE_USERGROUP_REMOTE_APP_MAPPING", 
									new String[] { "RESOURCEID" }, 
									new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
							Criteria criteria = new Criteria(Column.getColumn("Ptrx_Resource", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
							select.setCriteria(criteria);
							DataObject shareDO = PersistenceHandler.persistence.get(select);

							if(shareDO.containsTable("Ptrx_ResUserGroup")) {

								Iterator<Row> itr = shareDO.getRows("Ptrx_ResUserGroup", new Criteria(Column.getColumn("Ptrx_ResUserGroup", "USERGROUPID"), UserGroupList.toArray(new Long[0]), QueryConstants.IN));
								String oldAccessType = "noaccess";
								Set<Long> sharedRemoteAppList = new HashSet<>();
								// Example: group 11 is readonly with list 5, then group 12 is
								// readonly without a mapping. The flag is set at group 12, later
								// lookups stop, and the result is readonly with an empty list.
								boolean isReadOnlyShare = false;

								while(itr.hasNext()) {

									Row row = itr.next();
									String accessType = (String)row.get("ACCESSTYPE");
									Long userGroupId = (Long)row.get("USERGROUPID");
									oldAccessType = calculateAccessType(oldAccessType, accessType);

									if("readonly".equals(oldAccessType) && !isReadOnlyShare) {

										Criteria crit = new Criteria(Column.getColumn("AMP_RESOURCE_USERGROUP_REMOTE_APP_MAPPING", "USER_GROUP_ID"), userGroupId, QueryConstants.EQUAL);

										Row raRow = shareDO.getRow("AMP_RESOURCE_USERGROUP_REMOTE_APP_MAPPING", crit);

										if(raRow != null) {

											sharedRemoteAppList.add((Long) raRow.get("SHARED_REMOTE_APP_LIST_ID"));
										}
										else {

											// a plain readonly share without remote apps overrides the remote app lists
											isReadOnlyShare = true;
										}
									}

									if("complete".equals(oldAccessType)) {

										break;
									}
								}

								accessTypeObject.put("RESOURCE_USER_GROUP", oldAccessType);
								if(isReadOnlyShare) {

									// The combined access type is unaffected; only the list is
									// emptied.
									sharedRemoteAppList = new HashSet<>();
								}
								accessTypeObject.put("RESOURCE_USERGROUP_REMOTE_APP_LIST", new JSONArray(sharedRemoteAppList));
							}
						}

						return accessTypeObject;
	}


	/**
	 * Returns the stronger of two access types, ranked complete, readonly, readwrite, noaccess.
	 * Examples: ("readwrite", "readonly") gives "readonly", and ("readonly", "complete") gives
	 * "complete". Nulls or unknown strings on both sides give "noaccess".
	 */
	private static String calculateAccessType(String oldAccessType, String newAccessType) {

		if("complete".equals(oldAccessType) || "complete".equals(newAccessType)) {

			return "complete";
		}

		else if("readonly".equals(oldAccessType) || "readonly".equals(newAccessType)) {

			return "readonly";
		}

		else if("readwrite".equals(oldAccessType) || "readwrite".equals(newAccessType)) {

			return "readwrite";
		}

		else {

			return "noaccess";
		}
	}
	
	/**
	 * Splits remote app associations by the sync type of their resource. App ids on windows or
	 * windowsdomain resources are returned, and every other association is deleted in one
	 * statement.
	 */
	public static ArrayList<Long> deleteIfResourceTypeChanged(Iterator<Row> remoteAppMapItr) {
		
		ArrayList<Long> associatedRemoteAppIdsList = new ArrayList<>();
		
		Column appIdColumn = Column.getColumn("AMP_REMOTE_APPLICATIONS_MAPPING", "APPLICATION_ID");
		Column resIdColumn = Column.getColumn("AMP_REMOTE_APPLICATIONS_MAPPING", "RESOURCE_ID");
		Criteria deleteCriteria = null;
		
		while(remoteAppMapItr.hasNext()) {

			Row row = remoteAppMapItr.next();

			Long remoteAppId = (Long) row.get("APPLICATION_ID");
			Long resourceId = (Long) row.get("RESOURCE_ID");

			try {

				// A failing lookup, or a null sync type throwing on equalsIgnoreCase, is printed
				// and skips the row, so that row is neither returned nor deleted.
				String syncType = PersistenceHandler.getSyncType(resourceId);
				if(syncType.equalsIgnoreCase("windows") || syncType.equalsIgnoreCase("windowsdomain")) {
					associatedRemoteAppIdsList.add(remoteAppId);
				}
				else {

					Criteria crit = new Criteria(appIdColumn, remoteAppId, QueryConstants.EQUAL);
					crit = crit.and(new Criteria(resIdColumn, resourceId, QueryConstants.EQUAL));
					// The conditions are OR-ed. Rows (app 3, resource 10) and (app 7, resource 11)
					// give (APPLICATION_ID = 3 AND RESOURCE_ID = 10) OR (APPLICATION_ID = 7 AND
					// RESOURCE_ID = 11).
					deleteCriteria = deleteCriteria == null ? crit : deleteCriteria.or(crit);

				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}

		if(deleteCriteria != null) {

			try {
				// A delete failure is only printed; the list of kept app ids is returned either
				// way.
				PersistenceHandler.persistence.delete(deleteCriteria);
			} catch (DataAccessException e) {
				e.printStackTrace();
			}
		}
		
		return associatedRemoteAppIdsList;
	}

	/**
	 * Returns the ids of resource groups holding the account's resource, followed by
	 * criteria-based groups matching the account; an id found both ways appears twice. Any failure
	 * is logged and rethrown wrapped in a new Exception.
	 */
	public static ArrayList getResGrpsOfAccount(Long accountId) throws Exception {
		try {
			Long resourceId = ResourceUtils
					.getResourceIdFromAccountId(accountId);
			// get ResGroupId 
			ArrayList resGrpId = new ArrayList();
			ArrayList resCriteriaGrpId = new ArrayList();
			ArrayList resAccountId = new ArrayList();
			resAccountId.add(accountId);
			resGrpId =  PMPNotificationUtils.getResGrpIds(resourceId);
			resCriteriaGrpId = PMPNotificationUtils.getResCriteriaGrpId(
					resAccountId, resourceId);
			// combining two resGrps array
			resGrpId.addAll(resCriteriaGrpId);
			return resGrpId;
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(),e);
			throw new Exception(e);
		}
	}
	
	
	public static boolean isRemoteAppFeatureUsed() throws Exception{

		// True when AMP_REMOTE_APPLICATIONS has at least one counted APPLICATION_ID. Both access
		// resolvers use it to skip all share queries when no remote app exists.
		int rowCount = PersistenceHandler.getRowCount("AMP_REMOTE_APPLICATIONS", "APPLICATION_ID");

		if(rowCount > 0){
			return true;
		}

		return false;
	}
	
	/**
	 * Returns access type mapped to the number of the given groups' shares on one entity. Example:
	 * groups 11 and 12 readonly and 13 complete give {readonly=2, complete=1}. entityId is a
	 * primitive, so a caller passing a null Long fails on unboxing.
	 */
	private static HashMap<String, Long> getUserGroupShareCount(String tableName, String columnName, ArrayList<Long> userGroupIds, long entityId) throws Exception{

		HashMap<String, Long> countMap = new HashMap<>();
		
		SelectQuery select = new SelectQueryImpl(Table.getTable(tableName));
		Column accessTypeColumn = Column.getColumn(tableName, "ACCESSTYPE");
		select.addSelectColumn(accessTypeColumn);
		// The aggregate is aliased COUNT so the loop below can read it by name from the DataSet.
		Column countColumn = accessTypeColumn.count();
		countColumn.setColumnAlias("COUNT");
		select.addSelectColumn(countColumn);
		List<GroupByColumn> groupByColumns = new ArrayList<>();
		groupByColumns.add(new GroupByColumn(accessTypeColumn, true));
		GroupByClause groupByClause = new GroupByClause(groupByColumns);
		select.setGroupByClause(groupByClause);
		Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), Long.valueOf(entityId), QueryConstants.EQUAL);
		// Only the given groups' rows on this one entity are counted.
		criteria = criteria.and(new Criteria(Column.getColumn(tableName,"USERGROUPID"), userGroupIds.toArray(), QueryConstants.IN));
		select.setCriteria(criteria);
		
		RelationalAPI relationalApi = RelationalAPI.getInstance();
		// The connection is closed by try-with-resources, and any failure is logged and rethrown
		// wrapped.
		try(Connection conn = relationalApi.getConnection()){
			DataSet dataSet = relationalApi.executeQuery(select, conn);
			while(dataSet.next()){
				String accessType = dataSet.getAsString("ACCESSTYPE");
				long rowCount = dataSet.getAsLong("COUNT");
				// One entry per distinct access type; the resolvers only test which keys are
				// present.
				countMap.put(accessType, rowCount);
			}
			dataSet.close();
		}
		catch(Exception ex){
			logger.log(Level.SEVERE, ex.getMessage(), ex);
			throw new Exception(ex);
		}
		return countMap;
	}
	
	/**
	 * Collects the named column from each row. A null iterator yields an empty list, which the
	 * resolvers pass straight to the share count.
	 */
	private static ArrayList<Long> getUserGroupIds(Iterator<Row> rowIterator, String columnName) throws Exception{
		
		ArrayList<Long> userGroupIds = new ArrayList<>();
		if(rowIterator != null){
			while(rowIterator.hasNext()){
				Row currRow = rowIterator.next();
				userGroupIds.add((Long)currRow.get(columnName));
			}
		}
		
		return userGroupIds;
	}
	
	/**
	 * Returns, as strings, those of the given ids that are remote apps associated with the
	 * resource. Example: ids ["3", "9"], where only app 3 is mapped to resource 10, give {"3"}.
	 */
	public static Set<String> getValidRemoteAppIds(String[] remoteAppIdsStringArray, Long resourceId) throws Exception {
		Set<String> validRemoteAppIds = new HashSet<>();
		SelectQuery selQuery = new SelectQueryImpl(Table.getTable("AMP_REMOTE_APPLICATIONS_MAPPING"));
		Criteria criteria = new Criteria(Column.getColumn("AMP_REMOTE_APPLICATIONS_MAPPING", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
		// A null table with "*" selects all columns of every joined table.
		selQuery.addSelectColumn(Column.getColumn(null, "*"));
		selQuery.addJoin(new Join("AMP_REMOTE_APPLICATIONS_MAPPING", "AMP_REMOTE_APPLICATIONS",
				  new String[] { "APPLICATION_ID" }, new String[] { "APPLICATION_ID" }, Join.LEFT_JOIN));
		// Because this filter is on the joined table, mapping rows without a matching app row
		// cannot pass it.
		criteria = criteria.and(new Criteria(Column.getColumn("AMP_REMOTE_APPLICATIONS", "APPLICATION_ID"), remoteAppIdsStringArray, QueryConstants.IN));
		selQuery.setCriteria(criteria);
		
		DataObject dObj = PersistenceHandler.persistence.get(selQuery);
		
		if(dObj.containsTable("AMP_REMOTE_APPLICATIONS")) {
			Iterator<Row> iterator = dObj.getRows("AMP_REMOTE_APPLICATIONS");
			while(iterator.hasNext()) {
				Row tempRow = iterator.next();
				validRemoteAppIds.add(String.valueOf(tempRow.getLong("APPLICATION_ID")));
			}
		}
		
		return validRemoteAppIds;
	}
}
