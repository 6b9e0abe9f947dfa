/*
 * Builds JSON payloads for discovery-profile screens and resource connection pickers. Profile
 * lists come from the Ptrx_DiscoveryProfiles table through the persistence query API. Connection
 * lists come from a raw SQL string wrapped around the user's computed password query, with quoting
 * and grouping chosen per database. Methods are static and share only the logger. Three of them
 * catch their own exceptions and log them, returning empty, partial or, on one outer path, null
 * results instead of throwing.
 */
package com.calvodex.amp.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PasswordHandler;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.discovery.DiscoveryUtils;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.adventnet.passtrix.utils.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AMPDiscovery {
	private static Logger log = Logger.getLogger(AMPDiscovery.class.getName());

	/**
	 * Wraps the profile array for the given type under the key "profiles". Because the helper logs
	 * its own errors, a failed lookup yields {"profiles": []} rather than an exception.
	 */
	public static JSONObject getProfileList(int discoveryId) {
		JSONObject profiles = new JSONObject();
		try {
			profiles.put("profiles", getDiscoveryProfileDetails(discoveryId));
		} catch (Exception e) {
			log.log(Level.WARNING, e.getMessage());
		}
		return profiles;
	}

	/**
	 * Returns an empty object for any discoveryId other than 4. For 4 it carries the template
	 * name, a Linux flag and the user's connection list, which can be null if that lookup fails
	 * outside its inner block.
	 */
	public static JSONObject addNewProfile(int discoveryId, Long userId) throws Exception {
		JSONObject profiles = new JSONObject();
		if (discoveryId == 4) {
			profiles.put("templateName", "discovery-profile-template");
			profiles.put("isLinux", true);
			profiles.put("connections", getConnectionList(userId));
		}
		return profiles;
	}

	/**
	 * Unlike getProfileList, this lets lookup errors propagate, and it always marks the payload as
	 * an edit of a Linux profile.
	 */
	public static JSONObject getProfileData(Long profileId) throws Exception {
		JSONObject profileData = new JSONObject();
		profileData.put("profiles", DiscoveryUtils.getDiscoveryProfile(profileId));
		profileData.put("isLinux", true);
		profileData.put("isEdit", true);
		return profileData;
	}

	/**
	 * Returns id and name pairs for resources the user can reach, ordered by name, with one entry
	 * per distinct name. A failure in the inner block returns the entries gathered so far, while a
	 * failure outside it returns null, so callers must handle both.
	 */
	public static JSONArray getConnectionList(Long userId) {
		JSONArray jsonArray = new JSONArray();
		try {
			String query = "";
			QueryUtil quObj = new QueryUtil();
			ArrayList<Object> params = new ArrayList<Object>();
			ResultSet dataSet = null;
			ArrayList addedNames = new ArrayList();
			Hashtable h = new Hashtable();
			int i = 0;

			String scriteria = "1=1";
			String mspCriteria = "1=1";
			String criteria = null;
			if (criteria != null && !criteria.trim().equals("")) {
				scriteria = "PTRX_OSTYPE='" + criteria + "'";
				if(PersistenceHandler.isPGSQL) {
					scriteria = "\"PTRX_OSTYPE\"='" + criteria + "'";
				}
			}
			try {
				// In MSP mode, results are limited to resource ids inside the current
				// organization's id range, found from the thread-local org id. An org with no
				// range entry leaves idRange null, and the resulting exception ends in the inner
				// catch with an empty array.
				if (MSPUtil.isMSPEnabled) {
					Long orgId = null;
					orgId = Long.valueOf(MSPUtil.getOrgIdFromThreadLocal());
					HashMap<Long, Long[]> orgIdRangeMap = OrganizationUtil.getInstance().getOrganizationIdRange();
					Long[] idRange = orgIdRangeMap.get(orgId);
					Long startId = idRange[0];
					Long endId = idRange[1];
					mspCriteria = " PTRX_RID BETWEEN " + startId + " AND " + endId + " ";
					if(PersistenceHandler.isPGSQL) {
						mspCriteria = " \"PTRX_RID\" BETWEEN " + startId + " AND " + endId + " ";
					}
				}
				String optimizedQuery = null;
				String groupBy = null;
				// The PostgreSQL and SQL Server branches list every inner column in the GROUP BY,
				// with PostgreSQL quoting identifiers. Other databases group only on resource and
				// account id.
				if(PersistenceHandler.isPGSQL) {
					groupBy = " GROUP BY \"PTRX_RID\",\"PTRX_AID\",\"PTRX_RNAME\",\"PTRX_DESC\",\"DOMAINNAME\",\"PTRX_LNAME\",\"PTRX_PWD\",\"PTRX_ATYPE\",\"PTRX_DNSN\",\"PTRX_DEPT\",\"PTRX_LOTN\",\"PTRX_OSTYPE\",\"PTRX_RURL\",\"C1\",\"C2\",\"C3\",\"C4\",\"C5\",\"C6\",\"C7\",\"C8\",\"C9\",\"C10\",\"C11\",\"C12\",\"C13\",\"C14\",\"C15\",\"C16\",\"C17\",\"C18\",\"C19\",\"C20\",\"C21\",\"C22\",\"C23\",\"C24\"";
				} else if(PersistenceHandler.isMSSQL){
					groupBy = " GROUP BY PTRX_RID,PTRX_AID,PTRX_RNAME,PTRX_DESC,DOMAINNAME,PTRX_LNAME,PTRX_PWD,PTRX_ATYPE,PTRX_DNSN, PTRX_DEPT,PTRX_LOTN,PTRX_OSTYPE,PTRX_RURL,C1,C2,C3,C4,C5,C6,C7,C8,C9,C10,C11,C12,C13,C14,C15,C16,C17,C18,C19,C20,C21,C22,C23,C24";
				}else {
					groupBy = " GROUP BY PTRX_RID,PTRX_AID";
				}
				if (criteria != null && !criteria.trim().equals("")) {

					if(PersistenceHandler.isPGSQL) {
						scriteria = "\"PTRX_OSTYPE\"=?";
					}else {
						scriteria = "PTRX_OSTYPE=?";
					}
					params.add(criteria);
				}
				optimizedQuery = PasswordHandler.getComputedQuery(userId,true);
	            // The inner query drops rows without an account and groups per resource and
	            // account. The outer query collapses those groups to one row per resource and
	            // orders the rows by name.
	            query = "select PTRX_RID,PTRX_RNAME,PTRX_DESC,PTRX_OSTYPE from ( "+optimizedQuery+" WHERE "+scriteria+" AND "+mspCriteria+" AND PTRX_AID IS NOT NULL "+groupBy+")  AS GROUPPASSWORDS GROUP BY PTRX_RID,PTRX_RNAME,PTRX_DESC,PTRX_OSTYPE ORDER BY PTRX_RNAME ASC";
	            if(PersistenceHandler.isPGSQL) {
	           	   query = "SELECT \"PTRX_RID\",\"PTRX_RNAME\",\"PTRX_DESC\",\"PTRX_OSTYPE\"  from ("+optimizedQuery+" WHERE "+scriteria+" AND "+mspCriteria+" AND \"PTRX_AID\" IS NOT NULL "+groupBy+")  AS GROUPPASSWORDS GROUP BY \"PTRX_RID\",\"PTRX_RNAME\",\"PTRX_DESC\",\"PTRX_OSTYPE\" ORDER BY \"PTRX_RNAME\" ASC";
	            }
	            dataSet = quObj.executeQuery(query, params);
	            while (dataSet.next()) {
		               String resName = "";
		               Long resId = null;
		               // A null id column becomes the text "null", which fails to parse and lands
		               // in the catch below with a partial array.
		               resName = String.valueOf(dataSet.getString(2));
		               resId = Long.parseLong(String.valueOf(dataSet.getString(1)));
		               // Names are deduplicated and the first row seen is kept. For example, two
		               // resources both named db01, with ids 5 and 9, yield one entry with
		               // whichever id the ordered result returns first.
		               if (!addedNames.contains(resName)) {
		                  JSONObject json = new JSONObject();
		                  addedNames.add(resName);
		                  json.put("resName", resName);
		                  json.put("resId", resId);
		                  jsonArray.put(json);
		                  i++;
		               }
	            }
			} catch (Exception exc) {
				log.log(Level.INFO, exc.getMessage());
				log.log(Level.FINEST, exc.getMessage(), exc);
				return jsonArray;
			}
			finally
            {
               // Runs both on normal completion and on the early return in the catch, so the
               // result set is closed either way.
               quObj.safeClose(dataSet);
            }
		} catch (Exception e) {
			log.log(Level.INFO, e.getMessage());
			log.log(Level.FINEST, e.getMessage(), e);
			return null;
		}
		return jsonArray;
	}

	private static JSONArray getDiscoveryProfileDetails(int profileType) throws Exception {
		JSONArray jsonArray = new JSONArray();
		try {
			SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("Ptrx_DiscoveryProfiles"));
			Column column = new Column("Ptrx_DiscoveryProfiles", "PROFILEID");
			queryImpl.addSelectColumn(column);
			column = new Column("Ptrx_DiscoveryProfiles", "NAME");
			queryImpl.addSelectColumn(column);
			// The sort applies to NAME because column still refers to that column here. The
			// DESCRIPTION column added next is not sorted.
			SortColumn sortConfNames = new SortColumn(column, true);
			queryImpl.addSortColumn(sortConfNames);
			column = new Column("Ptrx_DiscoveryProfiles", "DESCRIPTION");
			queryImpl.addSelectColumn(column);
			
			Criteria profType = new Criteria(new Column("Ptrx_DiscoveryProfiles", "PROFILETYPE"), profileType, QueryConstants.EQUAL);
			queryImpl.setCriteria(profType);
			DataObject dob = PersistenceHandler.persistence.get(queryImpl);
			Iterator it = dob.getRows("Ptrx_DiscoveryProfiles");
			while (it.hasNext()) {
				Row rw = (Row) it.next();
				String profile = (String) rw.get("NAME");
				Long profileId = (Long) rw.get("PROFILEID");
				String profDesc = (String) rw.get("DESCRIPTION");
				// The named placeholder profile is kept out of listings. A row with a null NAME
				// would throw here and end the loop, returning only the earlier rows.
				if (!profile.equals("Dummy_Linux_Discovery_Profile")) {
					JSONObject json = new JSONObject();
					json.put("PROFILEID", profileId);
					json.put("NAME", profile);
					json.put("DESCRIPTION", profDesc);
					jsonArray.put(json);
				}
			}
		} catch (Exception ex) {
			log.log(Level.WARNING, ex.getMessage(), ex);
		}
		return jsonArray;
	}
}
