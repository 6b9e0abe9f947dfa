/*
 * Answers role and licensing questions about connection users, meaning users whose
 * normal-user-privilege role implies one of the five feature roles listed by
 * getConnectionUserRoles. The queries join the AAA login, account and role tables to Ptrx_Role and
 * AaaImpliedRole, and a subquery turns feature role names into ROLE_IDs.
 * getAllowedConnectionUserCount subtracts the counted connection users from the licensed count
 * read from module properties. getUsersInConnectionRole checks given users against the map built
 * by isConnectionTypeRoleMap. Most methods log failures and return false, zero or an empty map,
 * but getUsersInConnectionRole lets lookup exceptions propagate.
 */
package com.calvodex.amp.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.edition.FeatureEditionMapper;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.role.util.PMPRoleUtil;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.passtrix.role.util.RoleUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.passtrix.framework.license.LicenseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AMPUserUtil {

	public static final Logger LOG = Logger.getLogger(AMPUserUtil.class.getName());

	/**
	 * Returns true when the user holds a normal-user-privilege role that implies any of the named
	 * feature roles, matched through AaaImpliedRole.IMPLIEDROLE_ID.
	 */
	public static boolean isUserWithFeatureRoles(Long userId, ArrayList<String> featureRoleName) {

		// A null or empty name list returns false before any query is built.
		if(featureRoleName == null || featureRoleName.isEmpty()) {
			return false;
		}
		try {
			// Subquery of the ROLE_IDs whose NAME is in the list, used below as the right-hand
			// side of an IN criterion.
			SelectQuery aaaCrit = new SelectQueryImpl(Table.getTable("AaaRole"));
			aaaCrit.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
			aaaCrit.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), featureRoleName.toArray(new String[0]), QueryConstants.IN));

			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaRole"));
			// Joins one to three link the role to the user through authorized role, account and
			// login, so the filter on AaaLogin.USER_ID only matches roles the user actually holds.
			Join join1 = new Join("AaaRole", "AaaAuthorizedRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN);
			Join join2 = new Join("AaaAuthorizedRole", "AaaAccount", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.INNER_JOIN);
			Join join3 = new Join("AaaAccount", "AaaLogin", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN);

			// AaaImpliedRole rows of the held role carry the implied feature role ids, and
			// Ptrx_Role supplies the ROLETYPE privilege filter.
			Join join4 = new Join("AaaRole", "AaaImpliedRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN);

			Join join5 = new Join("AaaRole", "Ptrx_Role", new String[]{"ROLE_ID"}, new String[]{"AAAROLE_ROLEID"}, Join.INNER_JOIN);

			Criteria crit = new Criteria(Column.getColumn("AaaLogin", "USER_ID"),userId, QueryConstants.EQUAL).and(
			new Criteria(Column.getColumn("AaaImpliedRole", "IMPLIEDROLE_ID"),new DerivedColumn("ROLE_ID",aaaCrit), QueryConstants.IN));
			crit = crit.and(new Criteria(Column.getColumn("Ptrx_Role", "ROLETYPE"), Roles.Privilege.NORMAL_USER.privilegeValue, QueryConstants.EQUAL));
			sq.addJoin(join1);
			sq.addJoin(join2);
			sq.addJoin(join3);
			sq.addJoin(join4);
			sq.addJoin(join5);
			sq.setCriteria(crit);
			sq.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));

			DataObject roleDO = PersistenceHandler.getObjectsSkipMSPCriteria(sq);
			// Any size other than -1 counts as a match.
			return roleDO.size("AaaRole") != -1;
		} catch (Exception e) {
			// Query errors are logged at INFO and reported as false.
			LOG.log(Level.INFO, e.getMessage());
			return false;
		}
	}

	/**
	 * Counts AaaLogin rows reachable from a normal-user Ptrx_Role whose implied roles include a
	 * connection feature role, following the same chain as isUserWithFeatureRoles but starting
	 * from the login side and with no user filter.
	 */
	public static Long getConnectionUserCount() {
		try {
			ArrayList<String> connectionUserRoles = getConnectionUserRoles();
			SelectQuery aaaCrit = new SelectQueryImpl(Table.getTable("AaaRole"));
			aaaCrit.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
			aaaCrit.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), connectionUserRoles.toArray(new String[0]), QueryConstants.IN));

			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
			Join join1 = new Join("AaaLogin", "AaaAccount", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN);
			Join join2 = new Join("AaaAccount", "AaaAuthorizedRole", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.INNER_JOIN);
			Join join3 = new Join("AaaAuthorizedRole", "Ptrx_Role", new String[] {"ROLE_ID"}, new String[] {"AAAROLE_ROLEID"}, Join.INNER_JOIN);
			Join join4 = new Join("Ptrx_Role", "AaaImpliedRole", new String[] {"AAAROLE_ROLEID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN);

			Criteria crit = new Criteria(Column.getColumn("AaaImpliedRole", "IMPLIEDROLE_ID"), new DerivedColumn("ROLE_ID",aaaCrit), QueryConstants.IN);
			crit = crit.and(new Criteria(Column.getColumn("Ptrx_Role", "ROLETYPE"), Roles.Privilege.NORMAL_USER.privilegeValue, QueryConstants.EQUAL));

			sq.addJoin(join1);
			sq.addJoin(join2);
			sq.addJoin(join3);
			sq.addJoin(join4);
			sq.setCriteria(crit);
			sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));

			DataObject roleDO = PersistenceHandler.getObjectsSkipMSPCriteria(sq);
			// A size of -1 becomes 0, as does any exception below.
			return roleDO.size("AaaLogin")!= -1 ? roleDO.size("AaaLogin") : 0L;
		} catch (Exception e) {
			LOG.log(Level.INFO, e.getMessage());
			return 0L;
		}
	}

	/**
	 * Reads the licensed connection-user count from the RAM component's module properties, and
	 * returns 0 when there are no properties.
	 */
	public static int getLicenseConnectionUserCount() {
		int count = 0;
		Properties prop = LicenseManager.getModuleProp((String)FeatureEditionMapper.ProductComponent.RAM.mainComponentName.get("ComponentName"));
		if(prop != null)
		{
			count = new Integer(prop.getProperty((String)FeatureEditionMapper.ProductComponent.RAM.mainComponentName.get("ComponentProperty")));	
		}        
		return count;
	}

	/**
	 * Licensed minus existing connection users, so 10 licensed and 4 existing gives 6. A negative
	 * license count or result is logged at SEVERE through the caught exception, and the difference
	 * is returned either way.
	 */
	public static Long getAllowedConnectionUserCount() {
		Long allowedCount = 0L;
		try {
			Long licenseConnectionUserCount = new Long(getLicenseConnectionUserCount());
			Long existingConnectionUserCount = getConnectionUserCount();
			allowedCount = licenseConnectionUserCount - existingConnectionUserCount;
			if (licenseConnectionUserCount < 0L || allowedCount < 0L) {
				throw new Exception("Invalid license count");
			}
		} catch (Exception e) {
			LOG.log(Level.SEVERE,e.getMessage(),e);
		}
		return allowedCount;
	}

	/**
	 * Maps the Ptrx_Role ROLEID of each normal-user role that implies a connection feature role.
	 * An absent key means the role is not a connection role, and an error leaves the map empty or
	 * partly filled.
	 */
	public static HashMap<Long, Boolean> isConnectionTypeRoleMap() {
		HashMap<Long, Boolean> userTypeMap = new HashMap<Long, Boolean>();

		try {
			ArrayList<String> connectionUserRoles = getConnectionUserRoles();
			SelectQuery select = new SelectQueryImpl(Table.getTable("Ptrx_Role"));
			select.addSelectColumn(Column.getColumn("Ptrx_Role", "*"));
			select.addJoin(new Join("Ptrx_Role","AaaImpliedRole", new String[] {"AAAROLE_ROLEID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
			select.addJoin(new Join("AaaImpliedRole","AaaRole", new String[] {"IMPLIEDROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
			Criteria cri = new Criteria(Column.getColumn("AaaRole", "NAME"), connectionUserRoles.toArray(new String[0]), QueryConstants.IN);
			cri = cri.and(new Criteria(Column.getColumn("Ptrx_Role", "ROLETYPE"), Roles.Privilege.NORMAL_USER.privilegeValue, QueryConstants.EQUAL));
			select.setCriteria(cri);
			DataObject dobj = PersistenceHandler.persistence.get(select);
			if (dobj != null && dobj.containsTable("Ptrx_Role")) {
				
			    Iterator<Row> itr = dobj.getRows("Ptrx_Role");
			    while (itr.hasNext()) {
			        Row roleRow = itr.next();
			        // Only the key matters, because every stored value is true.
			        userTypeMap.put( (Long) roleRow.get("ROLEID"), true);
			    }
			}

		} catch (Exception e) {
			LOG.log(Level.SEVERE,e.getMessage(),e);
		}
		return userTypeMap;
	}

	/**
	 * True when the role is not an admin type and PMPRoleUtil reports that the Ptrx role contains
	 * any connection feature role. Errors give false.
	 */
	public static boolean isConnectionTypeRole(Long roleId) {
		try {
			ArrayList<String> connectionUserRoles = getConnectionUserRoles();
			return !RoleUtil.isRoleAdminType(roleId) && PMPRoleUtil.doesRoleContainFeatureRoleGivenPtrxRoleId(roleId, connectionUserRoles.toArray(new String[0]));
		} catch (Exception e) {
			LOG.log(Level.SEVERE,e.getMessage(),e);
			return false;
		}
	}

	/**
	 * Builds a new four-element array on each call, so a caller that changes it does not affect
	 * later calls.
	 */
	public static String[] getConnectionTypeRoleCategoryName() {
		String[] categoryNames = new String[] {"REMOTE_APP", "REMOTE_FILE_TRANSFER", "COMMAND_CONTROL_USER", "ACCESS_HTTPS_PROXY_CONNECTION"};
		return categoryNames;
	}

	/**
	 * Looks up the five connection feature roles by key on every call and returns a new list,
	 * which the queries turn into IN criteria.
	 */
	private static ArrayList<String> getConnectionUserRoles(){
		ArrayList<String> connectionUserRoles = new ArrayList<String>();
		connectionUserRoles.add(Roles.FeatureRole.get("RemoteSession_FileTransfer").roleName);
		connectionUserRoles.add(Roles.FeatureRole.get("ConnectRemoteApp").roleName);
		connectionUserRoles.add(Roles.FeatureRole.get("ConnectionSetting").roleName);
		connectionUserRoles.add(Roles.FeatureRole.get("CommandControlUser").roleName);
		connectionUserRoles.add(Roles.FeatureRole.get("HttpsProxyConnection").roleName);
		return connectionUserRoles;
	}

	public static boolean isRemoteAppAllowed(Long userId) {
		return PMPUserUtil.isUserWithFeatureRole(userId, Roles.FeatureRole.get("ConnectRemoteApp").roleName);
	}

	/**
	 * Counts the given users whose role's Ptrx id is a key of the connection-role map, which is
	 * built once before the loop. Users with roles 5, 7 and 5 against a map holding only 5 give 2,
	 * because repeated ids are counted each time.
	 */
	public static Long getUsersInConnectionRole(Long[] userIdsLong) throws Exception {
		Long userIdsTochange = 0l;
		HashMap<Long, Boolean> isConnTypeUserMap = isConnectionTypeRoleMap();
		for(Long userId : userIdsLong) {
			String roleName = PMPUserUtil.getUserRole(userId);
			Long roleId = PMPRoleUtil.getPtrxRoleId(roleName);
			if(isConnTypeUserMap.containsKey(roleId)) {
				userIdsTochange++;
			}
		}
		return userIdsTochange;
	}

}
