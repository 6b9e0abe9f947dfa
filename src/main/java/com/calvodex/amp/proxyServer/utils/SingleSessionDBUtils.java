/*
 * Reads and writes the gateway's per-session rows in AMP_HTTPS_GATEWAY_SINGLE_SESSION_DETAILS.
 * Select queries are assembled from small function fields: a base select of the table's columns,
 * optional joins and a JSESSION_ID criterion. getFullConnectionDO adds the resource and
 * current-org joins supplied by AMPPAMConnector. Creating or reassigning a row sets FIRST_TIME to
 * true, and updateIsFirstTime changes that flag later by SESSION_ID. Read failures are logged at
 * INFO and return null instead of throwing.
 */
package com.calvodex.amp.proxyServer.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.amp.pam.AMPPAMConnector;

import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SingleSessionDBUtils {

    private static Logger logger = Logger.getLogger(SingleSessionDBUtils.class.getName());

    /**
     * A new query object is built on each get(), so joins and criteria added by one caller do not
     * leak into the next.
     */
    private static Supplier<SelectQueryImpl> getConnectionSelectQuery = () -> {
        SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("AMP_HTTPS_GATEWAY_SINGLE_SESSION_DETAILS"));
        queryImpl.addSelectColumn(new Column("AMP_HTTPS_GATEWAY_SINGLE_SESSION_DETAILS", "RESOURCE_ID"));
        queryImpl.addSelectColumn(new Column("AMP_HTTPS_GATEWAY_SINGLE_SESSION_DETAILS", "SESSION_ID"));
        queryImpl.addSelectColumn(new Column("AMP_HTTPS_GATEWAY_SINGLE_SESSION_DETAILS", "JSESSION_ID"));
        queryImpl.addSelectColumn(new Column("AMP_HTTPS_GATEWAY_SINGLE_SESSION_DETAILS", "FIRST_TIME"));
        queryImpl.addSelectColumn(new Column("AMP_HTTPS_GATEWAY_SINGLE_SESSION_DETAILS", "ACCOUNT_ID"));
        return queryImpl;
    };

    /**
     * A left join keeps gateway rows that have no matching WEB_SESSIONID mapping, with the mapping
     * columns empty.
     */
    private static Function<SelectQueryImpl, SelectQueryImpl> addAddonSessionJoin = selectQuery -> {

        selectQuery.addSelectColumn(new Column("Ptrx_SessionIdMapping", "WEB_SESSIONID"));
        selectQuery.addSelectColumn(new Column("Ptrx_SessionIdMapping", "ADDON_SESSIONID"));
        selectQuery.addJoin(new Join("AMP_HTTPS_GATEWAY_SINGLE_SESSION_DETAILS", "Ptrx_SessionIdMapping",
                new String[] { "JSESSION_ID" }, new String[] { "WEB_SESSIONID" }, Join.LEFT_JOIN));

        return selectQuery;
    };

    /**
     * Restricts the query to rows whose JSESSION_ID equals the given value.
     */
    private static BiFunction<SelectQueryImpl, Long, SelectQueryImpl> addCookieCriteria = (selectQueryObj, jSessionValue) -> {
        selectQueryObj.setCriteria(new Criteria(new Column("AMP_HTTPS_GATEWAY_SINGLE_SESSION_DETAILS", "JSESSION_ID"), jSessionValue, QueryConstants.EQUAL));
        return selectQueryObj;
    };

    /**
     * This method is used to get only DataObject of AMP_HTTPS_GATEWAY_SINGLE_SESSION_DETAILS table from DB based on jSession value
     */
    public static DataObject getConnectionDO(Long jSessionAAATableId) {
        try {
            SelectQueryImpl queryImpl = addCookieCriteria.apply(getConnectionSelectQuery.get(), jSessionAAATableId);
            return (PersistenceHandler.persistence.get(queryImpl));
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return null;
    }

    public static DataObject getFullConnectionDO(Long jsessionId){
        try {
            // Applied inside out: the base select, then the resource-details join, then the
            // current-org join, and last the JSESSION_ID criterion.
            SelectQueryImpl selectObj = addCookieCriteria.apply(
                    AMPPAMConnector.ampPamAccess.getCurrentOrgDetailsJoin().apply(
                            AMPPAMConnector.ampPamAccess.getResourceDetailsJoin().apply(getConnectionSelectQuery.get())),jsessionId);

            return PersistenceHandler.persistence.get(selectObj);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Expects connectionDO to already hold a row of this table, such as one returned by
     * getConnectionDO; only that first row is reassigned and marked first-time again.
     */
    public static void updateExistingSession(DataObject connectionDO, Long resourceId, Long accountId) throws DataAccessException {
        Row connectionRow = connectionDO.getFirstRow("AMP_HTTPS_GATEWAY_SINGLE_SESSION_DETAILS");
        connectionRow.set("RESOURCE_ID", resourceId);
        connectionRow.set("FIRST_TIME", true);
        connectionRow.set("ACCOUNT_ID", accountId);
        connectionDO.updateRow(connectionRow);
        PersistenceHandler.persistence.update(connectionDO);
    }

    /**
     * Adds a fresh first-time row to the given DataObject and persists the whole object in one
     * update call.
     */
    public static void createNewSession(DataObject connectionDO, Long resourceId, Long jSessionId, Long accountId) throws DataAccessException {
        Row connectionRow = new Row("AMP_HTTPS_GATEWAY_SINGLE_SESSION_DETAILS");
        connectionRow.set("RESOURCE_ID", resourceId);
        connectionRow.set("JSESSION_ID", jSessionId);
        connectionRow.set("FIRST_TIME", true);
        connectionRow.set("ACCOUNT_ID", accountId);
        connectionDO.addRow(connectionRow);
        PersistenceHandler.persistence.update(connectionDO);
    }

    /**
     * Updates by SESSION_ID directly, without reading the row first.
     */
    public static void updateIsFirstTime(Long sessionId, boolean isFirstTime) throws DataAccessException {
        UpdateQuery updateQryObj = new UpdateQueryImpl("AMP_HTTPS_GATEWAY_SINGLE_SESSION_DETAILS");
        updateQryObj.setUpdateColumn("FIRST_TIME", isFirstTime);
        updateQryObj.setCriteria(new Criteria(Column.getColumn("AMP_HTTPS_GATEWAY_SINGLE_SESSION_DETAILS", "SESSION_ID"), sessionId, QueryConstants.EQUAL));
        PersistenceHandler.persistence.update(updateQryObj);
    }


}
