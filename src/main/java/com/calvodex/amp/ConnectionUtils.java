package com.calvodex.amp;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.AMPPMPIntegUtil;
import com.adventnet.passtrix.AccessControlUtils;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.PMPNotificationUtils;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.passtrix.role.util.RoleUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.passtrix.utils.LandingServerUtils;
import com.adventnet.passtrix.utils.PasswordUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.calvodex.amp.audit.AMPAuditConstants;
import com.calvodex.amp.audit.AMPAuditUtils;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConnectionUtils {
    /**
     * Shared by the lookups that log a failure at SEVERE and by the tile query that logs its
     * generated SQL at FINE.
     */
    private static Logger logger = Logger.getLogger(ConnectionUtils.class.getName());

    /**
     * Returns one object with three keys for every account the login user may see. ALL_CONNECTIONS
     * is an array of tile objects in ascending resource-name order. CONNECTION_MAP holds the same
     * tile objects keyed by the account id as a string. ACCOUNTID_VS_INDEX_MODEL maps each account
     * id string to its array position as a string. For example, if accounts 501 and 77 sort first
     * and second, the index model is {"501":"0","77":"1"}.
     */
    public static JSONObject fetchAccounts() throws Exception {
        JSONArray allAccounts = new JSONArray();
        JSONObject connectionObject = new JSONObject();
        JSONObject connectionMap = new JSONObject();

        // Name and email are looked up once, outside the loop; the email is copied into every tile
        // as CONNECTION_REQUESTER_EMAILID.
        Long userId = PasstrixliteUtil.getUserId();
        String userName = PersistenceHandler.getUserName(userId);
        String emailId = PersistenceHandler.getEmail(userId);

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Ptrx_Account"));

        // Select Columns
        selectQuery.addSelectColumn(Column.getColumn("Ptrx_Account", "ACCOUNTID"));
        // The loop below reads each of these tables back through accountData.getRow, so the
        // columns selected here and the joins added further down must be changed together.
        selectQuery.addSelectColumn(Column.getColumn("Ptrx_Account", "RESOURCEID"));
        selectQuery.addSelectColumn(Column.getColumn("Ptrx_Account", "PASSWDID"));
        selectQuery.addSelectColumn(Column.getColumn("Ptrx_Account", "LOGINNAME"));
        selectQuery.addSelectColumn(Column.getColumn("Ptrx_Resource", "RESOURCEID"));
        selectQuery.addSelectColumn(Column.getColumn("Ptrx_Resource", "RESOURCENAME"));
        selectQuery.addSelectColumn(Column.getColumn("Ptrx_Resource", "IPADDRESS"));
        selectQuery.addSelectColumn(Column.getColumn("Ptrx_FavouritePasswords", "ACCOUNTID"));
        selectQuery.addSelectColumn(Column.getColumn("Ptrx_FavouritePasswords", "USERID"));
        selectQuery.addSelectColumn(Column.getColumn("AMP_CONNECTION_DETAILS", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("AMP_CONNECTION_DETAILS", "CONNECTION_TYPE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Ptrx_Owner", "RESOURCEID"));
        selectQuery.addSelectColumn(Column.getColumn("Ptrx_Owner", "USERID"));
        selectQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("AaaUser", "MIDDLE_NAME"));
        // Adds the Ptrx_AccessControl and Ptrx_RequestRelease columns and left joins that
        // addAccessControlStateModel later reads out of the same DataObject.
        addAccessControlSelectQuery(selectQuery);

        String roleName = PMPUserUtil.getUserRole(userId);
        // Admin roles see every connection type. Any other role gets an IN restriction on
        // CONNECTION_TYPE_ID, ANDed into the query criteria.
        if (!RoleUtil.isAdminRole(roleName)) {
            addConnectionTypeUserMapSelectQuery(selectQuery, userId);
        }

        // The ascending sort on resource name fixes the order of ALL_CONNECTIONS, and with it the
        // positions written to the index model.
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("Ptrx_Resource", "RESOURCENAME"), true));
        // An inner join, so an account whose resource row does not match is left out of the
        // result.
        selectQuery.addJoin(new Join("Ptrx_Account", "Ptrx_Resource", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
        // A left join on account id alone brings back the favourite rows of every user. The loop
        // picks out the current user's row with a user-and-account criterion.
        selectQuery.addJoin(new Join("Ptrx_Account", "Ptrx_FavouritePasswords", new String[]{"ACCOUNTID"}, new String[]{"ACCOUNTID"}, Join.LEFT_JOIN));
        // An inner join, so only accounts whose resource has an AMP_CONNECTION_DETAILS row appear.
        // That is why the loop reads CONNECTION_TYPE_ID from connectionDetailsRow without a null
        // check.
        selectQuery.addJoin(new Join("Ptrx_Account", "AMP_CONNECTION_DETAILS", new String[]{"RESOURCEID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("Ptrx_Account", "Ptrx_Owner", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
        // The owner's AaaUser row supplies MIDDLE_NAME, which the tile shows as the approver of
        // connection requests.
        selectQuery.addJoin(new Join("Ptrx_Owner", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        DataObject accountData = PersistenceHandler.persistence.get(selectQuery);

        // Every remote-application mapping is loaded once, together with its application row.
        // addRemoteAppModel then filters it in memory for each tile by resource id, instead of
        // running one query per account.
        SelectQuery remoteAppSelectQuery = new SelectQueryImpl(Table.getTable("AMP_REMOTE_APPLICATIONS_MAPPING"));
        addRemoteAppSelectQuery(remoteAppSelectQuery);
        DataObject remoteAppData = PersistenceHandler.persistence.get(remoteAppSelectQuery);

        Iterator<Row> accountIterator = accountData.getRows("Ptrx_Account");
        JSONObject idVsIndexModel = new JSONObject();
        // Post-incremented for each row, so the first account gets "0", the second "1", and so on,
        // matching its place in allAccounts.
        Long index = 0L;
        // The HELPDESKCONF setting is read once and applied to every tile's HELPDESK_APPROVE flag.
        boolean isHelpDeskConfEnabled = PMPUtils.isSettingEnabled("HELPDESKCONF");
        while (accountIterator.hasNext()) {
            Row accountRow = accountIterator.next();
            Long accountId = (Long) accountRow.get("ACCOUNTID");
            Long passwordId = (Long) accountRow.get("PASSWDID");
            Row resourceRow = accountData.getRow("Ptrx_Resource", accountRow);
            // Because the favourites join matched only on account id, this criterion adds the user
            // id. Without it, another user's favourite would mark the tile as a favourite.
            Criteria favouriteCriteria = new Criteria(Column.getColumn("Ptrx_FavouritePasswords", "USERID"), userId, QueryConstants.EQUAL);
            favouriteCriteria = favouriteCriteria.and(new Criteria(Column.getColumn("Ptrx_FavouritePasswords", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
            Row favouriteRow = accountData.getRow("Ptrx_FavouritePasswords", favouriteCriteria);

            Row connectionDetailsRow = accountData.getRow("AMP_CONNECTION_DETAILS", accountRow);
            Row accessControlRow = accountData.getRow("Ptrx_AccessControl", accountRow);

            Row ownerRow = accountData.getRow("Ptrx_Owner", accountRow);
            Row ownerNameRow = accountData.getRow("AaaUser", ownerRow);

            Long resourceId = (Long) accountRow.get("RESOURCEID");
            String resourceName = (String) resourceRow.get("RESOURCENAME");
            String accountName = (String) accountRow.get("LOGINNAME");
            String dns = (String) resourceRow.get("IPADDRESS");
            String ownerName = (String) ownerNameRow.get("MIDDLE_NAME");

            // A null row means the user has not marked this account, which
            // getFavouriteCssClassName turns into the unfilled icon class.
            boolean isFavourite = favouriteRow != null;
            String favouriteClassName = getFavouriteCssClassName(isFavourite);

            Long connectionTypeId = (Long) connectionDetailsRow.get("CONNECTION_TYPE_ID");
            // The connection type id is turned into a protocol name through AMPUtils.
            // setIconAndProtocol throws if that name is null, which aborts the whole listing.
            String protocol = getProtocol(connectionTypeId);

            // True only when an access-control row exists and both its HELPDESK_APPROVAL and
            // STATUS are true; with no row the result is false.
            boolean isHelpDeskApprove = accessControlRow == null ? false : (Boolean) accessControlRow.get("HELPDESK_APPROVAL") && (Boolean) accessControlRow.get("STATUS");
            // The global setting acts as a final gate. For example, HELPDESK_APPROVAL true and
            // STATUS true with HELPDESKCONF disabled still gives false.
            isHelpDeskApprove = isHelpDeskApprove & isHelpDeskConfEnabled;

            JSONObject account = new JSONObject();
            account.put("ACCOUNT_ID", accountId);
            account.put("RESOURCE_ID", resourceId);
            account.put("PASSWORD_ID", passwordId);
            account.put("CONNECTION_NAME", resourceName);
            account.put("ACCOUNT_NAME", accountName);
            account.put("FAVOURITE_CLASS", favouriteClassName);
            account.put("DOMAIN_NAME", dns);
            account.put("HELPDESK_APPROVE", isHelpDeskApprove);
            account.put("CONNECTION_REQUEST_APPROVER_NAME", ownerName);
            account.put("CONNECTION_REQUESTER_EMAILID", emailId);
            // Must run after the other puts, because it adds ICON, PROTOCOL and the
            // upload/download flags to the same object.
            setIconAndProtocol(protocol, account);

            // Adds CONNECTION_STATUS, PASSWORD_REQUEST_VALUE, access_control_state and
            // is_access_control_enabled, worked out for the login user.
            addAccessControlStateModel(accountRow, resourceRow, accountData, account, userName);

            // Get remote applications associated with account
            addRemoteAppModel(remoteAppData, account, accountId);

            // The same JSONObject instance goes into both the array and the map, so a later change
            // through one is seen through the other.
            allAccounts.put(account);
            connectionMap.put(String.valueOf(accountId), account);
            idVsIndexModel.put(String.valueOf(accountId), String.valueOf(index++));
        }
        connectionObject.put("ALL_CONNECTIONS", allAccounts);
        connectionObject.put("CONNECTION_MAP", connectionMap);
        connectionObject.put("ACCOUNTID_VS_INDEX_MODEL", idVsIndexModel);
        return connectionObject;
    }

    /**
     * Json object of connection tile
     * @param accountId
     * @param userId
     * @return connectionTileModel
     * @throws Exception
     */
    public static JSONObject getConnectionTileModelForAccount(Long accountId, Long userId) throws Exception {
        // Builds a single tile with the same keys as one entry of fetchAccounts, for the given
        // account and user. It returns the bare tile object, without the array, map or index
        // wrapper.
        JSONObject connectionTileModel = new JSONObject();
        String userName = PersistenceHandler.getUserName(userId);
        String emailId = PersistenceHandler.getEmail(userId);

        SelectQuery selectQuery = new SelectQueryImpl(new Table("Ptrx_Account"));

        // Select Columns
        selectQuery.addSelectColumn(Column.getColumn("Ptrx_Account", "ACCOUNTID"));
        selectQuery.addSelectColumn(Column.getColumn("Ptrx_Account", "RESOURCEID"));
        selectQuery.addSelectColumn(Column.getColumn("Ptrx_Account", "PASSWDID"));
        selectQuery.addSelectColumn(Column.getColumn("Ptrx_Account", "LOGINNAME"));
        selectQuery.addSelectColumn(Column.getColumn("Ptrx_Resource", "RESOURCEID"));
        selectQuery.addSelectColumn(Column.getColumn("Ptrx_Resource", "RESOURCENAME"));
        selectQuery.addSelectColumn(Column.getColumn("Ptrx_Resource", "IPADDRESS"));
        selectQuery.addSelectColumn(Column.getColumn("Ptrx_FavouritePasswords", "ACCOUNTID"));
        selectQuery.addSelectColumn(Column.getColumn("Ptrx_FavouritePasswords", "USERID"));
        selectQuery.addSelectColumn(Column.getColumn("AMP_CONNECTION_DETAILS", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("AMP_CONNECTION_DETAILS", "CONNECTION_TYPE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Ptrx_Owner", "RESOURCEID"));
        selectQuery.addSelectColumn(Column.getColumn("Ptrx_Owner", "USERID"));
        selectQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("AaaUser", "MIDDLE_NAME"));
        addAccessControlSelectQuery(selectQuery);

        String roleName = PMPUserUtil.getUserRole(userId);
        if (!RoleUtil.isAdminRole(roleName)) {
            addConnectionTypeUserMapSelectQuery(selectQuery, userId);
        }

        selectQuery.addSortColumn(new SortColumn(Column.getColumn("Ptrx_Resource", "RESOURCENAME"), true));
        selectQuery.addJoin(new Join("Ptrx_Account", "Ptrx_Resource", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));

        // This favourite join carries its own criterion on account and user, so only the requested
        // user's favourite row for this account can join. That lets getRow by accountRow stand in
        // for the per-user filter used in fetchAccounts.
        Criteria favouriteCriteria = new Criteria(Column.getColumn("Ptrx_FavouritePasswords", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
        favouriteCriteria = favouriteCriteria.and(new Criteria(Column.getColumn("Ptrx_FavouritePasswords", "USERID"), userId, QueryConstants.EQUAL));
        selectQuery.addJoin(new Join("Ptrx_Account", "Ptrx_FavouritePasswords", favouriteCriteria, Join.LEFT_JOIN));

        selectQuery.addJoin(new Join("Ptrx_Account", "AMP_CONNECTION_DETAILS", new String[]{"RESOURCEID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("Ptrx_Account", "Ptrx_Owner", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("Ptrx_Owner", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));

        // Restricts the query to the one requested account. setCriteria replaces whatever criteria
        // the query already held.
        Criteria accountIdCriteria = new Criteria(Column.getColumn("Ptrx_Account", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
        selectQuery.setCriteria(accountIdCriteria);

        // Logs the SQL generated from this query at FINE level for tracing the tile lookup.
        logger.log(Level.FINE, "ConnectionUtil.getConnectionTileModelForAccount - SelectQuery - " + RelationalAPI.getInstance().getSelectSQL(selectQuery));
        DataObject accountData = PersistenceHandler.persistence.get(selectQuery);


        // Loads the full remote-app mapping even for one tile, because addRemoteAppModel expects
        // the same DataObject shape it gets from the listing methods.
        SelectQuery remoteAppSelectQuery = new SelectQueryImpl(Table.getTable("AMP_REMOTE_APPLICATIONS_MAPPING"));
        addRemoteAppSelectQuery(remoteAppSelectQuery);
        DataObject remoteAppData = PersistenceHandler.persistence.get(remoteAppSelectQuery);

        boolean isHelpDeskConfEnabled = PMPUtils.isSettingEnabled("HELPDESKCONF");
        // Extract the information from the account Do.
        Row accountRow = accountData.getFirstRow("Ptrx_Account");
        Row resourceRow = accountData.getRow("Ptrx_Resource", accountRow);
        Row favouriteRow = accountData.getRow("Ptrx_FavouritePasswords", accountRow);
        Row connectionDetailsRow = accountData.getRow("AMP_CONNECTION_DETAILS", accountRow);
        Row accessControlRow = accountData.getRow("Ptrx_AccessControl", accountRow);
        Row ownerRow = accountData.getRow("Ptrx_Owner", accountRow);
        Row ownerNameRow = accountData.getRow("AaaUser", ownerRow);
        Long passwordId = (Long) accountRow.get("PASSWDID");
        Long resourceId = (Long) accountRow.get("RESOURCEID");
        String resourceName = (String) resourceRow.get("RESOURCENAME");
        String accountName = (String) accountRow.get("LOGINNAME");
        String ownerName = (String) ownerNameRow.get("MIDDLE_NAME");
        String dns = (String) resourceRow.get("IPADDRESS");
        boolean isFavourite = favouriteRow != null;
        String favouriteClassName = getFavouriteCssClassName(isFavourite);
        Long connectionTypeId = (Long) connectionDetailsRow.get("CONNECTION_TYPE_ID");
        String protocol = getProtocol(connectionTypeId);
        // The same help-desk rule as in fetchAccounts: an access-control row with approval and
        // status both true, and the HELPDESKCONF setting enabled.
        boolean isHelpDeskApprove = accessControlRow == null ? false : (Boolean) accessControlRow.get("HELPDESK_APPROVAL") && (Boolean) accessControlRow.get("STATUS");
        isHelpDeskApprove = isHelpDeskApprove & isHelpDeskConfEnabled;

        // Construct the Model


        connectionTileModel.put("ACCOUNT_ID", accountId);
        connectionTileModel.put("RESOURCE_ID", resourceId);
        connectionTileModel.put("PASSWORD_ID", passwordId);
        connectionTileModel.put("CONNECTION_NAME", resourceName);
        connectionTileModel.put("ACCOUNT_NAME", accountName);
        connectionTileModel.put("FAVOURITE_CLASS", favouriteClassName);
        connectionTileModel.put("DOMAIN_NAME", dns);
        connectionTileModel.put("HELPDESK_APPROVE", isHelpDeskApprove);
        connectionTileModel.put("CONNECTION_REQUEST_APPROVER_NAME", ownerName);
        connectionTileModel.put("CONNECTION_REQUESTER_EMAILID", emailId);
        setIconAndProtocol(protocol, connectionTileModel);

        // Both helpers read RESOURCE_ID and PASSWDID values already present in the row or the
        // model, so they are called after the puts above.
        addAccessControlStateModel(accountRow, resourceRow, accountData, connectionTileModel, userName);
        addRemoteAppModel(remoteAppData, connectionTileModel, accountId);
        return connectionTileModel;
    }

    /**
     * Uses the current login user as the user for the tile.
     */
    public static JSONObject getConnectionTileModelForAccount(Long accountId) throws Exception {
        Long userId = PasstrixliteUtil.getUserId();
        return getConnectionTileModelForAccount(accountId, userId);
    }

    /**
     * Lists only the accounts the given user has marked as favourites. It returns {"MODEL":
     * {ALL_CONNECTIONS, CONNECTION_MAP, ACCOUNTID_VS_INDEX_MODEL}}, with the same inner shape as
     * fetchAccounts.
     */
    public static JSONObject getFavouriteConnections(Long userId) throws Exception {
        JSONObject favourite = new JSONObject();
        JSONObject connectionMap = new JSONObject();
        String userName = PersistenceHandler.getUserName(userId);
        String emailId = PersistenceHandler.getEmail(userId);
        // Every row returned here is a favourite, so the filled icon class is fixed rather than
        // derived through getFavouriteCssClassName.
        String favIconClass = "icon-favorite-fill filled";
        JSONArray connectionsArray = new JSONArray();

        SelectQuery selectQuery = new SelectQueryImpl(new Table("Ptrx_Account"));
        selectQuery.addSelectColumn(Column.getColumn("Ptrx_Account", "ACCOUNTID"));
        selectQuery.addSelectColumn(Column.getColumn("Ptrx_Account", "RESOURCEID"));
        selectQuery.addSelectColumn(Column.getColumn("Ptrx_Account", "PASSWDID"));
        selectQuery.addSelectColumn(Column.getColumn("Ptrx_Account", "LOGINNAME"));
        selectQuery.addSelectColumn(Column.getColumn("Ptrx_Resource", "RESOURCEID"));
        selectQuery.addSelectColumn(Column.getColumn("Ptrx_Resource", "RESOURCENAME"));
        selectQuery.addSelectColumn(Column.getColumn("Ptrx_FavouritePasswords", "ACCOUNTID"));
        selectQuery.addSelectColumn(Column.getColumn("Ptrx_FavouritePasswords", "USERID"));
        selectQuery.addSelectColumn(Column.getColumn("AMP_CONNECTION_DETAILS", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("AMP_CONNECTION_DETAILS", "CONNECTION_TYPE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Ptrx_Owner", "RESOURCEID"));
        selectQuery.addSelectColumn(Column.getColumn("Ptrx_Owner", "USERID"));
        selectQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("AaaUser", "MIDDLE_NAME"));

        addAccessControlSelectQuery(selectQuery);

        String roleName = PMPUserUtil.getUserRole(userId);
        if (!RoleUtil.isAdminRole(roleName)) {
            addConnectionTypeUserMapSelectQuery(selectQuery, userId);
        }
        // Selecting IPADDRESS after the restriction is added still places it in the same select
        // list as the other columns.
        selectQuery.addSelectColumn(Column.getColumn("Ptrx_Resource", "IPADDRESS"));
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("Ptrx_Resource", "RESOURCENAME"), true));
        selectQuery.addJoin(new Join("Ptrx_Account", "Ptrx_Resource", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
        // An inner join, unlike the left join in fetchAccounts, so accounts nobody has marked as a
        // favourite are dropped at query time.
        selectQuery.addJoin(new Join("Ptrx_Account", "Ptrx_FavouritePasswords", new String[]{"ACCOUNTID"}, new String[]{"ACCOUNTID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("Ptrx_Account", "AMP_CONNECTION_DETAILS", new String[]{"RESOURCEID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("Ptrx_Account", "Ptrx_Owner", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("Ptrx_Owner", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));


        // Keep the connection type restriction added above
        selectQuery.setCriteria(new Criteria(new Column("Ptrx_FavouritePasswords", "USERID"), userId, QueryConstants.EQUAL).and(selectQuery.getCriteria()));

        DataObject connectionDO = PersistenceHandler.persistence.get(selectQuery);

        SelectQuery remoteAppSelect = new SelectQueryImpl(Table.getTable("AMP_REMOTE_APPLICATIONS_MAPPING"));
        addRemoteAppSelectQuery(remoteAppSelect);
        DataObject remoteAppDO = PersistenceHandler.persistence.get(remoteAppSelect);

        JSONObject idVsIndexModel = new JSONObject();
        Long index = 0L;
        boolean isHelpDeskConfEnabled = PMPUtils.isSettingEnabled("HELPDESKCONF");
        // If the DataObject is null or has no account table, the loop is skipped. The arrays and
        // maps are returned empty instead of failing.
        if (connectionDO != null && connectionDO.containsTable("Ptrx_Account")) {
            Iterator<Row> iterator = connectionDO.getRows("Ptrx_Account");
            while (iterator.hasNext()) {
                Row accountRow = iterator.next();
                Row resourceRow = connectionDO.getRow("Ptrx_Resource", accountRow);

                Row connectionDetailsRow = connectionDO.getRow("AMP_CONNECTION_DETAILS", accountRow);
                Row accessControlRow = connectionDO.getRow("Ptrx_AccessControl", accountRow);

                Row ownerRow = connectionDO.getRow("Ptrx_Owner", accountRow);
                Row ownerNameRow = connectionDO.getRow("AaaUser", ownerRow);

                Long accountId = (Long) accountRow.get("ACCOUNTID");
                Long passwordId = (Long) accountRow.get("PASSWDID");
                String connectionName = (String) resourceRow.get("RESOURCENAME");
                String accountName = (String) accountRow.get("LOGINNAME");
                String ownerName = (String) ownerNameRow.get("MIDDLE_NAME");
                long resourceId = (Long) resourceRow.get("RESOURCEID");
                String dns = (String) resourceRow.get("IPADDRESS");

                Long connectionTypeId = (Long) connectionDetailsRow.get("CONNECTION_TYPE_ID");
                String protocol = getProtocol(connectionTypeId);


                // The same help-desk rule as the other tile builders: approval and status both
                // true on an existing access-control row, and the setting enabled.
                boolean isHelpDeskApprove = accessControlRow == null ? false : (Boolean) accessControlRow.get("HELPDESK_APPROVAL") && (Boolean) accessControlRow.get("STATUS");
                isHelpDeskApprove = isHelpDeskApprove & isHelpDeskConfEnabled;

                JSONObject connections = new JSONObject();
                connections.put("ACCOUNT_ID", accountId);
                connections.put("RESOURCE_ID", resourceId);
                connections.put("PASSWORD_ID", passwordId);
                connections.put("CONNECTION_NAME", connectionName);
                connections.put("ACCOUNT_NAME", accountName);
                connections.put("FAVOURITE_CLASS", favIconClass);
                connections.put("DOMAIN_NAME", dns);
                connections.put("HELPDESK_APPROVE", isHelpDeskApprove);
                connections.put("CONNECTION_REQUEST_APPROVER_NAME", ownerName);
                connections.put("CONNECTION_REQUESTER_EMAILID", emailId);

                // The index is recorded in loop order, which follows the resource-name sort, so it
                // matches each tile's position in connectionsArray.
                idVsIndexModel.put(String.valueOf(accountId), String.valueOf(index++));

                setIconAndProtocol(protocol, connections);

                addAccessControlStateModel(accountRow, resourceRow, connectionDO, connections, userName);
                addRemoteAppModel(remoteAppDO, connections, accountId);

                connectionsArray.put(connections);
                connectionMap.put(accountId.toString(), connections);
            }


        }
        JSONObject favConnectionObject = new JSONObject();
        favConnectionObject.put("ALL_CONNECTIONS", connectionsArray);
        favConnectionObject.put("CONNECTION_MAP", connectionMap);
        favConnectionObject.put("ACCOUNTID_VS_INDEX_MODEL", idVsIndexModel);
        // org.json's put returns the object it was called on, so this returns favourite holding
        // the model under "MODEL".
        return favourite.put("MODEL", favConnectionObject);
    }

    /**
     * Requires Ptrx_Account to be in the query already, since both joins start from it. Left joins
     * keep accounts that have no access-control row and no request. The request-release rows of
     * every user come back, and addAccessControlStateModel picks out the rows it needs by
     * criteria.
     */
    public static void addAccessControlSelectQuery(SelectQuery selectQuery) {
        selectQuery.addSelectColumn(new Column("Ptrx_AccessControl", "RESOURCEID"));
        selectQuery.addSelectColumn(new Column("Ptrx_AccessControl", "STATUS"));
        selectQuery.addSelectColumn(new Column("Ptrx_AccessControl", "HELPDESK_APPROVAL"));
        selectQuery.addSelectColumn(new Column("Ptrx_RequestRelease", "PASSWDID"));
        selectQuery.addSelectColumn(new Column("Ptrx_RequestRelease", "STATUS"));
        selectQuery.addSelectColumn(new Column("Ptrx_RequestRelease", "USER_ID"));

        selectQuery.addJoin(new Join("Ptrx_Account", "Ptrx_AccessControl", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("Ptrx_Account", "Ptrx_RequestRelease", new String[]{"PASSWDID"}, new String[]{"PASSWDID"}, Join.LEFT_JOIN));
    }

    /**
     * Adds every column of the mapping table and of the application table. An inner join on
     * APPLICATION_ID drops mappings whose application row does not match. No criteria are set, so
     * all mappings are fetched.
     */
    public static void addRemoteAppSelectQuery(SelectQuery selectQuery) {
        selectQuery.addSelectColumn(Column.getColumn("AMP_REMOTE_APPLICATIONS_MAPPING", "*"));
        selectQuery.addSelectColumn(Column.getColumn("AMP_REMOTE_APPLICATIONS", "*"));
        selectQuery.addJoin(new Join("AMP_REMOTE_APPLICATIONS_MAPPING", "AMP_REMOTE_APPLICATIONS", new String[]{"APPLICATION_ID"}, new String[]{"APPLICATION_ID"}, Join.INNER_JOIN));
    }

    /**
     * Restricts the query to the connection types the user can view
     * @param selectQuery query to which the restriction is added
     * @param userID to get for which user
     * @throws Exception
     */
    public static void addConnectionTypeUserMapSelectQuery(SelectQuery selectQuery, Long userID) throws Exception {
        // Delegates with Ptrx_Account and RESOURCEID as the base table and column used by the tile
        // queries.
        addConnectionTypeUserMapSelectQuery(selectQuery, userID, "Ptrx_Account", "RESOURCEID");
    }

    /* Restricts the query to the connection types the user can view
     * @param selectQuery query to which the restriction is added
     * @param userID to get for which user 
     * @param baseTablename to get base tablename for selectQuery
     * @param columnName to get the base table column name for selectQuery
     * @throws Exception */
    public static void addConnectionTypeUserMapSelectQuery(SelectQuery selectQuery, Long userID, String baseTablename, String columnName) throws Exception {
        // The values returned by AMPUtils.getUserBasedConnectionTypesNames(userID, false) become
        // the IN list compared against AMP_CONNECTION_DETAILS.CONNECTION_TYPE_ID, so the query
        // must join that table.
        Object[] connectionTypeId = AMPUtils.getUserBasedConnectionTypesNames(userID, false).toArray();
        Criteria criteria = new Criteria(Column.getColumn("AMP_CONNECTION_DETAILS", "CONNECTION_TYPE_ID"), connectionTypeId, QueryConstants.IN);

        // The new IN criterion is ANDed with any criteria the query already has. A caller that
        // later calls setCriteria has to AND with getCriteria() again to keep it.
        selectQuery.setCriteria(criteria.and(selectQuery.getCriteria()));
    }

    /**
     * AccessControl and request realeses properties for connection
     * @param accountRow
     * @param resourceRow
     * @param accountDataObject
     * @param connectionObject
     * @param userName
     * @throws Exception
     */
    public static void addAccessControlStateModel(Row accountRow, Row resourceRow, DataObject accountDataObject, JSONObject connectionObject, String userName) throws Exception {
        // Writes the request/checkout state of one account for the login user. Outcomes: in use by
        // someone else gives status_in_use; owner, or access control off, gives
        // PASSWORD_REQUEST_VALUE -1 and is_access_control_enabled false; no own request gives
        // status_request and 0; own state 1 gives status_waiting; 2 gives status_check_out; 3 sets
        // only the check_in flag. The userName argument is not read.
        Long loginUserId = PasstrixliteUtil.getUserId();
        Long passwordId = (Long) accountRow.get("PASSWDID");
        Long resourceId = (Long) accountRow.get("RESOURCEID");
        Row accessControlRow = accountDataObject.getRow("Ptrx_AccessControl", accountRow);
        Criteria ownerCriteria = new Criteria(Column.getColumn("Ptrx_Owner", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
        ownerCriteria = ownerCriteria.and(new Criteria(Column.getColumn("Ptrx_Owner", "USERID"), loginUserId, QueryConstants.EQUAL));
        // Ownership means the DataObject holds a Ptrx_Owner row for this resource whose USERID is
        // the login user.
        boolean isOwner = accountDataObject.getRow("Ptrx_Owner", ownerCriteria) != null;
        // With no access-control row the resource is treated as having access control off, and no
        // request rows are examined.
        Boolean isResAccessControlEnabled = accessControlRow != null ? (Boolean) accessControlRow.get("STATUS") : false;
        Long requestState = null;
        Boolean isAccountInUse = false;
        if (isResAccessControlEnabled) {
            // A request-release row with STATUS 3 on this password from any user marks the account
            // as checked in, the state getConnectionTileStatus names check_in.
            Criteria inUseCriteria = new Criteria(Column.getColumn("Ptrx_RequestRelease", "STATUS"), 3L, QueryConstants.EQUAL);
            inUseCriteria = inUseCriteria.and(new Criteria(Column.getColumn("Ptrx_RequestRelease", "PASSWDID"), passwordId, QueryConstants.EQUAL));
            Row inUseRow = accountDataObject.getRow("Ptrx_RequestRelease", inUseCriteria);
            if (inUseRow != null) {
                //Account is checked in; it is in use unless the login user holds it.
                if (loginUserId.equals(inUseRow.get("USER_ID"))) {
                    requestState = 3L;
                } else {
                    isAccountInUse = true;
                }
            } else {
                //Account is not in use; take the login user's own request state.
                Criteria criteria = new Criteria(Column.getColumn("Ptrx_RequestRelease", "USER_ID"), loginUserId, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("Ptrx_RequestRelease", "PASSWDID"), passwordId, QueryConstants.EQUAL));
                Row requestReleaseRow = accountDataObject.getRow("Ptrx_RequestRelease", criteria);
                if (requestReleaseRow != null) {
                    requestState = (Long) requestReleaseRow.get("STATUS");
                }
            }
        }
        JSONObject accessControlObject = new JSONObject();
        // An in-use account skips the request branches, so PASSWORD_REQUEST_VALUE is not written
        // and is_access_control_enabled stays true.
        if (isAccountInUse) {
            connectionObject.put("CONNECTION_STATUS_STYLE", "status_in_use");
            connectionObject.put("CONNECTION_STATUS", I18NUtil.getMsg("amp.connection.status_in_use"));
            accessControlObject.put("in_use", true);
        } else {
            // Owners skip the request flow altogether, as do resources without access control.
            if (!isOwner && isResAccessControlEnabled) {
                // No request row from this user yet, so the tile offers to raise a request,
                // signalled by PASSWORD_REQUEST_VALUE 0.
                if (requestState == null) {
                    connectionObject.put("PASSWORD_REQUEST_VALUE", 0);
                    connectionObject.put("CONNECTION_STATUS_STYLE", "status_request");
                    connectionObject.put("CONNECTION_STATUS", I18NUtil.getMsg("amp.connection.status_request"));
                    accessControlObject.put("request", true);
                } else {
                    connectionObject.put("PASSWORD_REQUEST_VALUE", requestState);
                    if (requestState.equals(1L)) {
                        connectionObject.put("CONNECTION_STATUS_STYLE", "status_waiting");
                        connectionObject.put("CONNECTION_STATUS", I18NUtil.getMsg("amp.connection.status_waiting"));
                        accessControlObject.put("waiting_for_approval", true);
                    } else if (requestState.equals(2L)) {
                        connectionObject.put("CONNECTION_STATUS_STYLE", "status_check_out");
                        connectionObject.put("CONNECTION_STATUS", I18NUtil.getMsg("amp.connection.status_check_out"));
                        accessControlObject.put("check_out", true);
                    } else if (requestState.equals(3L)) {
                        accessControlObject.put("check_in", true);
                    }
                }
            } else {
                connectionObject.put("PASSWORD_REQUEST_VALUE", -1);
                // Reset so that owners report access control as off in is_access_control_enabled,
                // even when the resource has it enabled.
                isResAccessControlEnabled = false;
            }
        }
        // access_control_state holds at most one true flag, and it is empty for owners and for
        // resources without access control.
        connectionObject.put("access_control_state", accessControlObject);
        connectionObject.put("is_access_control_enabled", isResAccessControlEnabled);
    }

    /**
     * Remote App model for a connection
     *
     * @param remoteAppDO
     * @param connectionObject
     * @param accountId
     * @throws Exception
     */
    public static void addRemoteAppModel(DataObject remoteAppDO, JSONObject connectionObject, Long accountId) throws Exception {
        // Without the ConnectRemoteApp feature role, is_remote_app_associated is false and
        // REMOTE_APPS is put as null. With org.json, putting null removes the key, so REMOTE_APPS
        // is then absent. The accountId argument is not read.
        boolean isAppsAssociateToAcc = false;
        JSONArray remoteAppsForAcc = null;
        Long userId = PasstrixliteUtil.getUserId();
        if (PMPUserUtil.isUserWithFeatureRole(userId, Roles.FeatureRole.get("ConnectRemoteApp").roleName)) {
            // Apps are mapped to resources, so the mapping is matched against the tile's resource id.
            Criteria remoteAppAcCriteria = new Criteria(Column.getColumn("AMP_REMOTE_APPLICATIONS_MAPPING", "RESOURCE_ID"), connectionObject.get("RESOURCE_ID"), QueryConstants.EQUAL);
            // Filters in memory the mapping DataObject loaded by the caller, walking from
            // application rows to the mapping rows that match this resource.
            Iterator<Row> remoteAppRowIterator = remoteAppDO.getRows("AMP_REMOTE_APPLICATIONS", remoteAppAcCriteria, new Join("AMP_REMOTE_APPLICATIONS", "AMP_REMOTE_APPLICATIONS_MAPPING", new String[]{"APPLICATION_ID"}, new String[]{"APPLICATION_ID"}, Join.INNER_JOIN));
            // The array is created only when at least one app matches. Otherwise REMOTE_APPS stays
            // null, as in the no-role case.
            if (remoteAppRowIterator.hasNext()) {
                isAppsAssociateToAcc = true;
                remoteAppsForAcc = new JSONArray();
                while (remoteAppRowIterator.hasNext()) {
                    JSONObject remoteApp = new JSONObject();
                    Row remoteAppRow = remoteAppRowIterator.next();
                    remoteApp.put("APP_NAME", remoteAppRow.get("APPLICATION_NAME"));
                    remoteApp.put("REMOTE_NAME", remoteAppRow.get("REMOTE_NAME"));
                    remoteApp.put("PARAMETERS", remoteAppRow.get("PARAMETERS"));
                    remoteApp.put("app_id", remoteAppRow.get("APPLICATION_ID"));
                    remoteAppsForAcc.put(remoteApp);
                }
            }
        }
        connectionObject.put("is_remote_app_associated", isAppsAssociateToAcc);
        connectionObject.put("REMOTE_APPS", remoteAppsForAcc);
    }

    /**
     * Returns true when the mapping table holds any row whose RESOURCE_ID equals the given id.
     */
    public static boolean isRemoteAppAssociated(Long accountId) throws Exception {
        boolean isRemoteAppAssociate = false;
        DataObject remoteAppObject = PersistenceHandler.getObjects("AMP_REMOTE_APPLICATIONS_MAPPING", new Criteria(Column.getColumn("AMP_REMOTE_APPLICATIONS_MAPPING", "RESOURCE_ID"), accountId, QueryConstants.EQUAL));
        if (remoteAppObject != null && remoteAppObject.containsTable("AMP_REMOTE_APPLICATIONS_MAPPING")) {
            isRemoteAppAssociate = true;
        }
        return isRemoteAppAssociate;
    }

    /**
     * Returns the REMOTE_NAME of the given application. It returns null, after logging at SEVERE,
     * when no application row matches the id.
     */
    public static String getRemoteAppName(Long applicationId) throws Exception {
        DataObject remoteAppDO = PersistenceHandler.persistence.get("AMP_REMOTE_APPLICATIONS", new Criteria(Column.getColumn("AMP_REMOTE_APPLICATIONS", "APPLICATION_ID"), applicationId, QueryConstants.EQUAL));
        if (remoteAppDO != null && remoteAppDO.containsTable("AMP_REMOTE_APPLICATIONS")) {
            return (String) remoteAppDO.getFirstValue("AMP_REMOTE_APPLICATIONS", "REMOTE_NAME");
        } else
            logger.log(Level.SEVERE, "Invalid application Id");
        return null;
    }

    /**
     * Method to get Favorite CSS icon class name
     * @param isFavourite
     * @return isFavourite icon class name
     */
    public static String getFavouriteCssClassName(boolean isFavourite) {
        // Returns the filled class pair for favourites and the plain class otherwise; the empty
        // initial value is always overwritten.
        String favouriteClass = new String();
        if (isFavourite) {
            favouriteClass = "icon-favorite-fill filled";
        } else {
            favouriteClass = "icon-favorite";
        }
        return favouriteClass;
    }

    /**
     * Method to get connection Type id
     * @param resourceId
     * @return connectionTypeId
     * @throws Exception
     */
    public static Long getConnectionTypeId(Long resourceId) throws Exception {
        // Returns 0 when the resource has no AMP_CONNECTION_DETAILS row. Otherwise it returns the
        // first row's CONNECTION_TYPE_ID.
        Long connectionTypeId = 0L;

        DataObject connectionTypeDO = PersistenceHandler.getObjects("AMP_CONNECTION_DETAILS", new Criteria(Column.getColumn("AMP_CONNECTION_DETAILS", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
        if (!connectionTypeDO.isEmpty()) {
            connectionTypeId = (Long) connectionTypeDO.getFirstValue("AMP_CONNECTION_DETAILS", "CONNECTION_TYPE_ID");
        }
        return connectionTypeId;
    }

    /**
     * Method to get connection type Protocol
     * @param id resource id or connection type id
     * @param isResource whether id is a resource id
     * @return protocol
     * @throws Exception
     */
    public static String getProtocol(Long id, boolean isResource) throws Exception {
        // When isResource is true, the id is first turned into a connection type id, which is 0
        // for a resource without connection details, before the name lookup.
        Long connectionTypeId = 0L;
        if (isResource) {
            connectionTypeId = getConnectionTypeId(id);
            return getProtocol(connectionTypeId);
        } else {
            return getProtocol(id);
        }
    }

    /**
     * Returns the name AMPUtils gives for this type id. setIconAndProtocol compares that name
     * against lowercase "ssh", "rdp", "vnc" and "sql".
     */
    public static String getProtocol(Long connectionTypeId) throws Exception {
        return AMPUtils.getConnectionTypeName(connectionTypeId);
    }

    /**
     * Method to set protocol and Icon for connection tile
     *
     * @param protocol
     * @param connection
     * @throws Exception
     */
    public static void setIconAndProtocol(String protocol, JSONObject connection) throws Exception {
        // A null protocol throws, and the exception propagates out of every tile builder that
        // calls this method. A non-null name outside the four cases adds no ICON or PROTOCOL and
        // throws nothing.
        if (protocol == null) {
            throw new Exception("Protocol cannot be null");
        } else {
            Long userId = PasstrixliteUtil.getUserId();
            boolean isMoreOptionAllowed = false;
            boolean isUploadAllowed = false;
            boolean isDownloadAllowed = false;
            // Upload and download rights are looked up only for protocols other than vnc and sql,
            // which always report is_upload_download_allowed false.
            if (!"vnc".equals(protocol) && !"sql".equals(protocol)) {
                isUploadAllowed = PMPUserUtil.isUserWithFeatureRole(userId, Roles.FeatureRole.get("UploadFileLinux").roleName);
                isDownloadAllowed = PMPUserUtil.isUserWithFeatureRole(userId, Roles.FeatureRole.get("DownloadFileLinux").roleName);
                // The combined flag is true when either right is held. For example, a user with
                // UploadFileLinux only gets upload true, download false and combined true.
                isMoreOptionAllowed = isUploadAllowed || isDownloadAllowed;
            }
            switch (protocol) {
                case "ssh":
                    connection.put("ICON", "ssh-icon.svg");
                    connection.put("PROTOCOL", "SSH");
                    connection.put("is_upload_download_allowed", isMoreOptionAllowed);
                    connection.put("is_upload_allowed", isUploadAllowed);
                    connection.put("is_download_allowed", isDownloadAllowed);
                    break;
                case "rdp":
                    connection.put("ICON", "rdp.svg");
                    connection.put("PROTOCOL", "RDP");
                    connection.put("is_upload_download_allowed", isMoreOptionAllowed);
                    connection.put("is_upload_allowed", isUploadAllowed);
                    connection.put("is_download_allowed", isDownloadAllowed);
                    break;
                case "vnc":
                    connection.put("ICON", "vnc.svg");
                    connection.put("PROTOCOL", "VNC");
                    connection.put("is_upload_download_allowed", false);
                    break;
                case "sql":
                    connection.put("ICON", "sqlserver.svg");
                    connection.put("PROTOCOL", "SQL");
                    connection.put("is_upload_download_allowed", false);
                    break;
            }
        }
    }

    /**
     * Method to add specific password into favourite list
     *
     * @param accountId
     * @param userId
     * @return responseObject(status=true/false)
     */
    public static JSONObject addToFavourite(Long accountId, Long userId) {
        // STATUS starts false, so any exception from PasswordUtils leaves it false. The exception
        // message is logged and not rethrown.
        JSONObject responseObject = new JSONObject();
        responseObject.put("STATUS", false);
        try {
            PasswordUtils.setFavouritePassword(accountId, userId);
            responseObject.put("STATUS", true);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage());
        }
        return responseObject;
    }

    /**
     * Method to remove specific password from user's favourite list
     *
     * @param accountId
     * @param userId
     * @return responseObject(status=true/false)
     */
    public static JSONObject removeFromFavourite(Long accountId, Long userId) {
        // Mirrors addToFavourite: STATUS is true only if the removal returns without throwing, and
        // failures are only logged.
        JSONObject responseObject = new JSONObject();
        responseObject.put("STATUS", false);
        try {
            PasswordUtils.removeFavouritePassword(accountId, userId);
            responseObject.put("STATUS", true);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage());
        }
        return responseObject;
    }

    /**
     * True when at least one favourite row matches both the account and the user.
     */
    public static boolean isFavourite(Long accountId, Long userId) throws Exception {
        boolean isFavourite = false;
        Criteria favCriteria = new Criteria(new Column("Ptrx_FavouritePasswords", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
        favCriteria = favCriteria.and(new Criteria(new Column("Ptrx_FavouritePasswords", "USERID"), userId, QueryConstants.EQUAL));
        DataObject dobj = PersistenceHandler.getObjects("Ptrx_FavouritePasswords", favCriteria);
        if (dobj.containsTable("Ptrx_FavouritePasswords")) {
            isFavourite = true;
        }
        return isFavourite;
    }


    /**
     * Util method to add the audit of a Connection based Operation (RDP,SSH,VNC,SQL)
     *
     * @param id            (Audit Id/Account Id)
     * @param operationType
     * @param type
     * @param ipAddress
     * @param reason
     * @return JSONObject - (Audit Response)
     * @throws Exception
     */
    public static JSONObject addAudit(Long id, String operationType, String type, String ipAddress, String reason) throws Exception {
        // Records one audit entry for a connection event and returns {"IS_SUCCESS": bool}. type
        // chooses how id is read. With *_JOIN, *_COLLABORATE and *_PLAYBACK it is an audit id
        // passed to getConnectionNameFromAuditId. With RDP, SSH, VNC and SQL it is an account id
        // passed to getResourceNameFromAccountId. type and operationType must not be null, because
        // switching on a null String throws NullPointerException.
        JSONObject auditResponse = new JSONObject();
        String connectionName = null;
        // The account name is always the localized not-applicable message, whichever type is
        // audited.
        String accountName = I18NUtil.getMsg("java.AddAccountAction.NA");
        String userName = PasstrixliteUtil.getLoginName();
        String operation = null;
        //Audits to be considered as not Connection but as Resource Audits.
        boolean isResourceAudit = false;
        //Switch through the type
        switch (type) {
            case "RDP_JOIN":
                connectionName = AMPUtils.getConnectionNameFromAuditId(id);
                switch (operationType) {
                    // Started and ended events replace the caller's reason with a localized one.
                    // Failed events keep whatever reason was passed in.
                    case "SESSION_STARTED":
                        operation = AMPAuditConstants.SESSION_JOINED;
                        reason = I18NUtil.getMsg("amp.audit_reason.rdp_shadow_created");
                        break;
                    case "SESSION_ENDED":
                        operation = AMPAuditConstants.SESSION_JOIN_ENDED;
                        reason = I18NUtil.getMsg("amp.audit_reason.rdp_shadow_ended");
                        break;
                    case "SESSION_FAILED":
                        operation = AMPAuditConstants.SESSION_JOIN_FAILED;
                        break;
                }
                break;
            case "SSH_JOIN":
                connectionName = AMPUtils.getConnectionNameFromAuditId(id);
                switch (operationType) {
                    case "SESSION_STARTED":
                        operation = AMPAuditConstants.SESSION_JOINED;
                        reason = I18NUtil.getMsg("amp.audit_reason.ssh_shadow_created");
                        break;
                    case "SESSION_ENDED":
                        operation = AMPAuditConstants.SESSION_JOIN_ENDED;
                        reason = I18NUtil.getMsg("amp.audit_reason.ssh_shadow_ended");
                        break;
                    case "SESSION_FAILED":
                        operation = AMPAuditConstants.SESSION_JOIN_FAILED;
                        break;
                }
                break;
            case "VNC_JOIN":
                connectionName = AMPUtils.getConnectionNameFromAuditId(id);
                switch (operationType) {
                    case "SESSION_STARTED":
                        operation = AMPAuditConstants.SESSION_JOINED;
                        reason = I18NUtil.getMsg("amp.audit_reason.vnc_shadow_created");
                        break;
                    case "SESSION_ENDED":
                        operation = AMPAuditConstants.SESSION_JOIN_ENDED;
                        reason = I18NUtil.getMsg("amp.audit_reason.vnc_shadow_ended");
                        break;
                    case "SESSION_FAILED":
                        operation = AMPAuditConstants.SESSION_JOIN_FAILED;
                        break;
                }
                break;
            case "RDP_COLLABORATE":
                connectionName = AMPUtils.getConnectionNameFromAuditId(id);
                switch (operationType) {
                    case "SESSION_STARTED":
                        operation = AMPAuditConstants.SESSION_COLLABORATED;
                        reason = I18NUtil.getMsg("amp.audit_reason.rdp_collaborate_created");
                        break;
                    case "SESSION_ENDED":
                        operation = AMPAuditConstants.SESSION_COLLABORATE_ENDED;
                        reason = I18NUtil.getMsg("amp.audit_reason.rdp_collaborate_ended");
                        break;
                    case "SESSION_FAILED":
                        operation = AMPAuditConstants.SESSION_COLLABORATE_FAILED;
                        break;
                }
                break;
            case "SSH_COLLABORATE":
                connectionName = AMPUtils.getConnectionNameFromAuditId(id);
                switch (operationType) {
                    case "SESSION_STARTED":
                        operation = AMPAuditConstants.SESSION_COLLABORATED;
                        reason = I18NUtil.getMsg("amp.audit_reason.ssh_collaborate_created");
                        break;
                    case "SESSION_ENDED":
                        operation = AMPAuditConstants.SESSION_COLLABORATE_ENDED;
                        reason = I18NUtil.getMsg("amp.audit_reason.ssh_collaborate_ended");
                        break;
                    case "SESSION_FAILED":
                        operation = AMPAuditConstants.SESSION_COLLABORATE_FAILED;
                        break;
                }
                break;
            case "VNC_COLLABORATE":
                connectionName = AMPUtils.getConnectionNameFromAuditId(id);
                switch (operationType) {
                    case "SESSION_STARTED":
                        operation = AMPAuditConstants.SESSION_COLLABORATED;
                        reason = I18NUtil.getMsg("amp.audit_reason.vnc_collaborate_created");
                        break;
                    case "SESSION_ENDED":
                        operation = AMPAuditConstants.SESSION_COLLABORATE_ENDED;
                        reason = I18NUtil.getMsg("amp.audit_reason.vnc_collaborate_ended");
                        break;
                    case "SESSION_FAILED":
                        operation = AMPAuditConstants.SESSION_COLLABORATE_FAILED;
                        break;
                }
                break;
            case "RDP":
                connectionName = AMPUtils.getResourceNameFromAccountId(id);
                switch (operationType) {
                    case "SESSION_STARTED":
                        operation = AMPAuditConstants.SESSION_STARTED;
                        reason = I18NUtil.getMsg("amp.audit_reason.rdp_session_created");
                        break;
                    case "SESSION_ENDED":
                        operation = AMPAuditConstants.SESSION_ENDED;
                        reason = I18NUtil.getMsg("amp.audit_reason.rdp_session_ended");
                        break;
                    case "SESSION_TERMINATED":
                        // Terminations use the shared AuditConstants value rather than an AMP
                        // constant, and they keep the caller's reason.
                        operation = AuditConstants.sessionTerminated;
                        break;
                    case "SESSION_TERMINATE_FAILED":
                        operation = AMPAuditConstants.SESSION_TERMINATE_FAILED;
                        break;
                    case "SESSION_FAILED":
                        operation = AMPAuditConstants.SESSION_FAILED;
                        break;
                }
                break;
            case "SSH":
                connectionName = AMPUtils.getResourceNameFromAccountId(id);
                switch (operationType) {
                    case "SESSION_STARTED":
                        operation = AMPAuditConstants.SESSION_STARTED;
                        reason = I18NUtil.getMsg("amp.audit_reason.ssh_session_created");
                        break;
                    case "SESSION_ENDED":
                        operation = AMPAuditConstants.SESSION_ENDED;
                        reason = I18NUtil.getMsg("amp.audit_reason.ssh_session_ended");
                        break;
                    case "SESSION_TERMINATED":
                        operation = AuditConstants.sessionTerminated;
                        break;
                    case "SESSION_TERMINATE_FAILED":
                        operation = AMPAuditConstants.SESSION_TERMINATE_FAILED;
                        break;
                    case "SESSION_FAILED":
                        operation = AMPAuditConstants.SESSION_FAILED;
                        break;
                }
                break;
            case "VNC":
                connectionName = AMPUtils.getResourceNameFromAccountId(id);
                switch (operationType) {
                    case "SESSION_STARTED":
                        operation = AMPAuditConstants.SESSION_STARTED;
                        reason = I18NUtil.getMsg("amp.audit_reason.vnc_session_created");
                        break;
                    case "SESSION_ENDED":
                        operation = AMPAuditConstants.SESSION_ENDED;
                        reason = I18NUtil.getMsg("amp.audit_reason.vnc_session_ended");
                        break;
                    case "SESSION_TERMINATED":
                        operation = AuditConstants.sessionTerminated;
                        break;
                    case "SESSION_TERMINATE_FAILED":
                        operation = AMPAuditConstants.SESSION_TERMINATE_FAILED;
                        break;
                    case "SESSION_FAILED":
                        operation = AMPAuditConstants.SESSION_FAILED;
                        break;
                }
                break;
            // SQL handles only termination events. Any other operationType leaves operation null,
            // so the call returns IS_SUCCESS false.
            case "SQL":
                connectionName = AMPUtils.getResourceNameFromAccountId(id);
                switch (operationType) {
                    case "SESSION_TERMINATED":
                        operation = AuditConstants.sessionTerminated;
                        break;
                    case "SESSION_TERMINATE_FAILED":
                        operation = AMPAuditConstants.SESSION_TERMINATE_FAILED;
                        break;
                }
                break;
            case "RDP_PLAYBACK":
                // Playback events are written with resourceAudit instead of connectionAudit, and
                // only SESSION_STARTED maps to an operation.
                isResourceAudit = true;
                connectionName = AMPUtils.getConnectionNameFromAuditId(id);
                switch (operationType) {
                    case "SESSION_STARTED":
                        operation = AuditConstants.sessionPlayback;
                        break;
                }
                break;
            case "SSH_PLAYBACK":
                isResourceAudit = true;
                connectionName = AMPUtils.getConnectionNameFromAuditId(id);
                switch (operationType) {
                    case "SESSION_STARTED":
                        operation = AuditConstants.sessionPlayback;
                        break;
                }
                break;
            case "VNC_PLAYBACK":
                isResourceAudit = true;
                connectionName = AMPUtils.getConnectionNameFromAuditId(id);
                switch (operationType) {
                    case "SESSION_STARTED":
                        operation = AuditConstants.sessionPlayback;
                        break;
                }
                break;
        }
        // An unknown type, an unhandled operationType or a name lookup returning null skips
        // auditing and reports false. For example, type "SQL" with "SESSION_STARTED" returns
        // IS_SUCCESS false.
        if (operation == null || connectionName == null) {
            auditResponse.put("IS_SUCCESS", false);
        } else {
            // A null reason selects the audit overloads that take no reason argument.
            if (reason != null) {
                if (isResourceAudit) {
                    AMPAuditUtils.resourceAudit(connectionName, accountName, userName, ipAddress, operation, reason);
                } else {
                    AMPAuditUtils.connectionAudit(connectionName, accountName, userName, ipAddress, operation, reason);
                }
            } else {
                if (isResourceAudit) {
                    AMPAuditUtils.resourceAudit(connectionName, accountName, userName, ipAddress, operation);
                } else {
                    AMPAuditUtils.connectionAudit(connectionName, accountName, userName, ipAddress, operation);
                }
            }
            auditResponse.put("IS_SUCCESS", true);
        }
        return auditResponse;
    }

    /**
     * Verify whether Connections are accessible by the request user
     *
     * @param request
     */
    public static boolean isConnectionAccessable(HttpServletRequest request) throws Exception {
        //If provide access control option is enabled then only the requested user can connect. So we need to check
        Long accountId = Long.parseLong(request.getParameter("ACCOUNT_ID"));
        // Long.parseLong throws NumberFormatException when ACCOUNT_ID is missing or not numeric,
        // so that case ends in an exception rather than a false result.
        if (accountId != null) {
            Long resourceId = PMPNotificationUtils.getResourceId(accountId);
            Long userId = PersistenceHandler.getUserId(request);
            // When the resource does not need access control, every user may connect.
            if (AccessControlUtils.isAccessControlAllowed(resourceId)) {
                //Check wheather the current user is owner
                DataObject ownerDO = PersistenceHandler.persistence.get("Ptrx_Owner", new Criteria(new Column("Ptrx_Owner", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
                // Only the first owner row's USERID is compared with the requesting user.
                if (ownerDO != null && ownerDO.containsTable("Ptrx_Owner")) {
                    Long ownerId = (Long) ownerDO.getFirstValue("Ptrx_Owner", "USERID");
                    if (userId != null && userId.equals(ownerId)) {
                        return true;
                    }
                }
                //User has checked in the account
                SelectQuery select = new SelectQueryImpl(new Table("Ptrx_RequestRelease"));
                select.addSelectColumn(new Column("Ptrx_RequestRelease", "*"));
                select.addSelectColumn(new Column("Ptrx_Account", "*"));
                select.addJoin(new Join("Ptrx_RequestRelease", "Ptrx_Account", new String[]{"PASSWDID"}, new String[]{"PASSWDID"}, Join.INNER_JOIN));
                Criteria criteria = new Criteria(new Column("Ptrx_Account", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(new Column("Ptrx_RequestRelease", "USER_ID"), userId, QueryConstants.EQUAL));
                select.setCriteria(criteria);
                DataObject accessControlDO = PersistenceHandler.persistence.get(select);
                if (accessControlDO != null && accessControlDO.containsTable("Ptrx_RequestRelease")) {
                    Long status = (Long) accessControlDO.getFirstValue("Ptrx_RequestRelease", "STATUS");
                    // Only STATUS 3 on the first matching row grants access; a pending request or
                    // a checkout does not.
                    if (status.equals(3L)) {
                        return true;
                    }
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Verify whether request user can checkout the resource
     *
     * @param request
     */
    public static boolean isCheckoutAllowed(HttpServletRequest request) throws Exception {
        // Returns true only when the requester's first request-release row for this account has
        // STATUS 2, the state getConnectionTileStatus calls check_out.
        boolean isCheckoutAllowed = false;
        Long accountId = Long.parseLong(request.getParameter("ACCOUNT_ID"));
        Long userId = PersistenceHandler.getUserId(request);
        // A request without a resolvable user id returns false without querying.
        if (accountId != null && userId != null) {
            SelectQuery select = new SelectQueryImpl(new Table("Ptrx_RequestRelease"));
            select.addSelectColumn(new Column("Ptrx_RequestRelease", "*"));
            select.addSelectColumn(new Column("Ptrx_Account", "*"));
            select.addJoin(new Join("Ptrx_RequestRelease", "Ptrx_Account", new String[]{"PASSWDID"}, new String[]{"PASSWDID"}, Join.INNER_JOIN));
            Criteria accessControlCriteria = new Criteria(new Column("Ptrx_RequestRelease", "USER_ID"), userId, QueryConstants.EQUAL);
            accessControlCriteria = accessControlCriteria.and(new Criteria(new Column("Ptrx_Account", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
            select.setCriteria(accessControlCriteria);
            DataObject accessControlDO = PersistenceHandler.persistence.get(select);
            if (accessControlDO != null && accessControlDO.containsTable("Ptrx_RequestRelease")) {
                Row row = accessControlDO.getFirstRow("Ptrx_RequestRelease");
                //If the request/released connection is there then only checkout allowed.
                Long status = (Long) row.get("STATUS");
                if (status != null && status.equals(2L)) {
                    isCheckoutAllowed = true;
                }
            }
        }
        return isCheckoutAllowed;
    }

    /**
     * Splits the Windows and Windows-domain resources into selectedConnections, those already
     * mapped to appId, and availableConnections, the rest. It adds a has-flag for each list. For
     * example, with resources 10 and 11 and a mapping for 11, selected is [11], available is [10],
     * and both flags are true.
     */
    public static JSONObject getConnectionsForApp(long appId) throws Exception {
        JSONObject connectionDetails = new JSONObject();
        DataObject data = null;
        JSONObject json = null;

        SelectQuery query = new SelectQueryImpl(Table.getTable("AMP_REMOTE_APPLICATIONS_MAPPING"));
        query.setCriteria(new Criteria(Column.getColumn("AMP_REMOTE_APPLICATIONS_MAPPING", "APPLICATION_ID"), appId, QueryConstants.EQUAL));
        // Selecting all columns of the mapping table lets the loop below match rows by RESOURCE_ID
        // in memory.
        query.addSelectColumn(Column.getColumn(null, "*"));
        data = PersistenceHandler.persistence.get(query);

        PasstrixliteUtil.getUserId();

        ArrayList<String> synctypeList = new ArrayList<String>();
        synctypeList.add("WindowsDomain");
        synctypeList.add("Windows");
        JSONObject shared_resources = null;
        // Each entry of the returned "connections" array must carry a Long "rid" and a String
        // "rname", since the loop casts them directly.
        shared_resources = AMPPMPIntegUtil.getAllResDetails(synctypeList, null, true);

        JSONArray selectedConnections = new JSONArray();
        JSONArray availableConnections = new JSONArray();
        boolean hasSelectedConnections = false;
        boolean hasAvailableConnections = false;
        JSONArray nameArray = (JSONArray) shared_resources.get("connections");
        int size = nameArray.length();
        for (int i = 0; i < size; i++) {
            JSONObject shrResDetails = new JSONObject();
            json = new JSONObject();
            shrResDetails = nameArray.getJSONObject(i);
            Long resId = (Long) shrResDetails.get("rid");
            String resourceName = (String) shrResDetails.get("rname");

            json.put("resId", resId);
            json.put("resName", resourceName);
            Criteria appCriteria = new Criteria(Column.getColumn("AMP_REMOTE_APPLICATIONS_MAPPING", "RESOURCE_ID"), resId, QueryConstants.EQUAL);
            // A mapping row for this resource within the app's rows puts the resource in the
            // selected list.
            Row appRow = data.getRow("AMP_REMOTE_APPLICATIONS_MAPPING", appCriteria);
            if (appRow != null) {
                selectedConnections.put(json);
                // Each flag flips to true on the first entry added to its list, so it ends true
                // exactly when that list is non-empty.
                if (!hasSelectedConnections)
                    hasSelectedConnections = true;
            } else {
                availableConnections.put(json);
                if (!hasAvailableConnections)
                    hasAvailableConnections = true;
            }
        }
        connectionDetails.put("selectedConnections", selectedConnections);
        connectionDetails.put("availableConnections", availableConnections);
        connectionDetails.put("hasSelectedConnections", hasSelectedConnections);
        connectionDetails.put("hasAvailableConnections", hasAvailableConnections);
        return connectionDetails;
    }

    /**
     * Returns the RESOURCEID recorded on the Ptrx_UserAudit row with the given AUDITID.
     */
    public static Long getResourceIdFromAuditId(Long auditId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("Ptrx_UserAudit", "AUDITID"), auditId, QueryConstants.EQUAL);
        DataObject dobj = PersistenceHandler.persistence.get("Ptrx_UserAudit", criteria);
        return (Long) dobj.getFirstValue("Ptrx_UserAudit", "RESOURCEID");
    }

    /**
     * Util to Check whether LS is configured or not
     *
     * @param resourceId
     * @return boolean
     * @throws Exception
     */
    public static boolean isLandingServerConfigured(Long resourceId) throws Exception {
        // Both conditions must hold: the resource is associated with a landing server, and the
        // LandingServer feature is supported in the running edition.
        return LandingServerUtils.isResourceAssociatedForLandingServer(resourceId) && Roles.FeatureRole.get("LandingServer").isEditionSupported();
    }

    /**
     * Reads the connection type table with no criteria and converts the resulting DataObject to
     * JSON through Do2JsonConverter.
     */
    public static JSONObject getAMPConnectionTypes() throws Exception {
        DataObject connectionTypeIdNameDataObject = PersistenceHandler.getObjects("AMP_CONNECTION_TYPE_DETAILS", null);
        return Do2JsonConverter.getJsonObject(connectionTypeIdNameDataObject);
    }

    /**
     * Wraps the user's connection type names list, fetched with the true flag, under the
     * amp_connection_type_details key.
     */
    public static JSONObject getUserBasedAMPConnectionTypes(Long userId) throws Exception {
        JSONObject connectionTypeIdNameJSON = new JSONObject();
        connectionTypeIdNameJSON.put("amp_connection_type_details", AMPUtils.getUserBasedConnectionTypesNames(userId, true));
        return connectionTypeIdNameJSON;
    }

    /**
     * Turns a request-release STATUS into the state key also used in access_control_state: 1 gives
     * waiting_for_approval, 2 gives check_out, 3 gives check_in, and null or any other value gives
     * request.
     */
    public static String getConnectionTileStatus(Long status) {
        String statusString = new String();
        if(status == null){
            return "request";
        }
        if (status.equals(1L)) {
            statusString = "waiting_for_approval";
        } else if (status.equals(2L)) {
            statusString = "check_out";
        } else if (status.equals(3L)) {
            statusString = "check_in";
        } else {
            statusString = "request";
        }
        return statusString;
    }

    public static JSONObject getTroubleShootModel(JSONObject troubleShootModel, String serverName) throws Exception {
        Long userId = PasstrixliteUtil.getUserId();
        // The server name is URL-encoded before it goes into the address, and the locale comes
        // from the login user's language code.
        troubleShootModel.put("serverlink", "centrePopup('https://"
                + PasstrixliteUtil.encodeURL(serverName)
                + ":" + PersistenceHandler.sparkGatewayPort + "/rdp.html?locale="
                + I18NUtil.getUserLanguageCode(userId) + "','new',1500,600,1,1);");
        troubleShootModel.put("sslHelpLink", "centrePopup('ACContextHelp.ma?TARGET=configure_ssl','new',1500,600,1,1);");
        troubleShootModel.put("gatewayserver", "https://"
                + PasstrixliteUtil.encodeURL(serverName) + ":"
                + PersistenceHandler.sparkGatewayPort + "/rdp.html?locale="
                + I18NUtil.getUserLanguageCode(userId));
        return troubleShootModel;
    }

    /**
     * Adds each connection type name the user may use as a key set to true, fetched with the true
     * flag, into the given object and returns it. A repeated name simply overwrites the same key.
     */
    public static JSONObject getUserBasedAMPConnectionTypesInit(JSONObject connectionTypeIdNameJSON, Long userId) throws Exception {
        ArrayList<String> connectionNames = AMPUtils.getUserBasedConnectionTypesNames(userId, true);

        for (String name : connectionNames){
            connectionTypeIdNameJSON.put(name, true);
        }

        return connectionTypeIdNameJSON;
    }
}
