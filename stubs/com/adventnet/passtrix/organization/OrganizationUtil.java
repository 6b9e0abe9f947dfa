// Stand-in for the host's organisation helper: organisations from Ptrx_Organization (one, "default", by default).
package com.adventnet.passtrix.organization;

import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPThreadLocal;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.passtrix.utils.QueryUtil;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class OrganizationUtil {
	/** Ids of each organisation's rows come from its own block of this size: org n owns (n-1)*size+1 .. n*size. */
	private static final long ID_RANGE_SIZE = 1_000_000_000_000L;
	private static final OrganizationUtil INSTANCE = new OrganizationUtil();

	/** Work run once per organisation; it gets the organisation id. */
	@FunctionalInterface
	public interface OrgTask {
		Object run(Long orgId) throws Exception;
	}

	public static OrganizationUtil getInstance() {
		return INSTANCE;
	}

	/** Runs the task for each organisation in ORG_ID order with that organisation set on the thread; the thread's organisation is restored after. */
	public static void doThisForAllOrg(OrgTask task) throws Exception {
		String previous = PMPThreadLocal.getOrganization();
		try {
			for (Object orgId : QueryUtil.queryList("SELECT ORG_ID FROM Ptrx_Organization ORDER BY ORG_ID")) {
				Long id = ((Number) orgId).longValue();
				PMPThreadLocal.setOrganization(String.valueOf(id));
				task.run(id);
			}
		} finally {
			PMPThreadLocal.setOrganization(previous);
		}
	}

	/** The organisation's agent key (Ptrx_Organization.AGENT_KEY), made and stored on first use; null for an unknown organisation. */
	public static synchronized String getAgentKeyForOrgId(String orgId) {
		Long id = toLong(orgId);
		if (id == null || QueryUtil.queryValue("SELECT ORG_ID FROM Ptrx_Organization WHERE ORG_ID = ?", id) == null) {
			return null;
		}
		String key = QueryUtil.queryString("SELECT AGENT_KEY FROM Ptrx_Organization WHERE ORG_ID = ?", id);
		if (key == null || key.isEmpty()) {
			key = UUID.randomUUID().toString().replace("-", "");
			QueryUtil.execute("UPDATE Ptrx_Organization SET AGENT_KEY = ? WHERE ORG_ID = ?", key, id);
		}
		return key;
	}

	/** The numeric id of the organisation a cookie names by its agent key, its name or its id; null when none matches. */
	public static String getOrgId(String orgAlphaNumId) {
		Long id = QueryUtil.queryLong("SELECT ORG_ID FROM Ptrx_Organization WHERE AGENT_KEY = ? OR ORG_NAME = ? OR CAST(ORG_ID AS VARCHAR) = ? ORDER BY ORG_ID",
				orgAlphaNumId, orgAlphaNumId, orgAlphaNumId);
		return id == null ? null : String.valueOf(id);
	}

	/** The managing organisation of a multi-organisation install: the first one. */
	public static String getMSPOrgId() {
		Long id = QueryUtil.queryLong("SELECT MIN(ORG_ID) FROM Ptrx_Organization");
		return id == null ? null : String.valueOf(id);
	}

	/** With several organisations on, an admin-type user of the managing organisation manages them. */
	public static boolean isUserManagingAnyOrg(Long userId) {
		Long count = QueryUtil.queryLong("SELECT COUNT(*) FROM Ptrx_Organization");
		return MSPUtil.isMSPEnabled && count != null && count > 1 && PMPUserUtil.isUserWithAdminTypeRole(userId);
	}

	public static String getOrgDisplayName(String orgId) {
		Long id = toLong(orgId);
		return id == null ? null : QueryUtil.queryString("SELECT COALESCE(DISPLAY_NAME, ORG_NAME) FROM Ptrx_Organization WHERE ORG_ID = ?", id);
	}

	public static String getOrganizationName(Long orgId) {
		return QueryUtil.queryString("SELECT ORG_NAME FROM Ptrx_Organization WHERE ORG_ID = ?", orgId);
	}

	/** Users are not tied to an organisation in the host tables here: every user belongs to the first organisation. */
	public Long getOrganizationIdForUser(Long userId) {
		return QueryUtil.queryLong("SELECT MIN(ORG_ID) FROM Ptrx_Organization");
	}

	/** Each organisation's id block {first, last} (see ID_RANGE_SIZE). */
	public HashMap<Long, Long[]> getOrganizationIdRange() {
		HashMap<Long, Long[]> ranges = new HashMap<>();
		List<Object> ids = QueryUtil.queryList("SELECT ORG_ID FROM Ptrx_Organization ORDER BY ORG_ID");
		for (Object orgId : ids) {
			long id = ((Number) orgId).longValue();
			ranges.put(id, new Long[] { (id - 1) * ID_RANGE_SIZE + 1, id * ID_RANGE_SIZE });
		}
		return ranges;
	}

	private static Long toLong(String value) {
		return value != null && value.trim().matches("\\d+") ? Long.valueOf(value.trim()) : null;
	}
}
