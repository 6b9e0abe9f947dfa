/*
 * Reads and saves per-connection advanced settings for RDP, VNC and SSH sessions, stored in the
 * AMP_CONNECTION_RDP_SETTINGS, AMP_CONNECTION_VNC_SETTINGS and AMP_CONNECTION_SSH_SETTINGS tables.
 * Public getters take a protocol code, either given or looked up through
 * ConnectionUtils.getProtocol, and switch to a private reader. That reader queries the matching
 * table by RESOURCE_ID or ACCOUNT_ID and copies columns into a JSONObject under client-side key
 * names. Public setters resolve account and protocol the same way and dispatch to a private writer
 * keyed on the account, which copies request parameters onto an existing or new row, or inserts a
 * default row when no request is given. getPamAccountConnectionAdvSettingsJSON instead merges the
 * settings of every protocol the account's auto-logon helpers support into one object, and the
 * only shared state is the static logger.
 */
package com.calvodex.amp.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.UserConnectionSettings.UserConnectionDbUtil;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.passtrix.utils.AutoLogonHelperUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.amp.ConnectionUtils;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Holds only static methods and a logger; each method takes the ids it needs, so calls can be made
 * in any order.
 */
public class ConnectionsAdvSettingsUtils {

    /**
     * Used only by the update methods, to report null inputs and persistence failures; the getters
     * that declare Exception let it propagate to their callers instead.
     */
    private static Logger logger = Logger.getLogger(ConnectionsAdvSettingsUtils.class.getName());

    /**
     * To get the advanced settings used
     *
     * @param resourceId - resource Id
     * @return JSON Object containing settings
     * @throws Exception - any exception occurs
     */
    public static JSONObject getConnectionAdvSettingsJSON(Long resourceId) throws Exception {
        // Resolves the resource's protocol first, then delegates; an empty or unsupported protocol
        // yields null rather than an empty object, so callers must null-check the result.
        return getConnectionAdvSettingsJSON(resourceId, ConnectionUtils.getProtocol(resourceId, true));
    }

    /**
     * To get the advanced settings used by Protocol type
     *
     * @param resourceId       - resource Id
     * @param connectionString - Protocol type - rdp, vnc or ssh
     * @return JSON Object containing settings
     * @throws Exception - any exception occurs
     */
    public static JSONObject getConnectionAdvSettingsJSON(Long resourceId, String connectionString) throws Exception {

        // Switching on a null String throws NullPointerException, so connectionString must be
        // non-null. Every branch here calls a reader with isAcc false, so the lookup matches
        // RESOURCE_ID; for example "vnc" reads the AMP_CONNECTION_VNC_SETTINGS row whose
        // RESOURCE_ID equals resourceId.
        switch (connectionString) {
            case "rdp":
                return getRDPConnectionAdvSettingsJSON(resourceId);
            case "vnc":
                return getVNCConnectionAdvSettingsJSON(resourceId);
            case "ssh":
                return getSSHConnectionAdvSettingsJSON(resourceId);
            case "":
                return null;
            default:
                return null;
        }
    }

    /**
     * Reads by account: each branch passes accountId with isAcc true, so the ACCOUNT_ID column is
     * matched. For RDP no userId is passed, so the keyboard layout is resolved for the logged-in
     * user; "" or any other code gives null.
     */
    public static JSONObject getConnectionAdvSettingsJSON(Long resourceId, Long accountId, String connectionString) throws Exception {

        switch (connectionString) {
            case "rdp":
                return getRDPConnectionAdvSettingsJSON(accountId, true);
            case "vnc":
                return getVNCConnectionAdvSettingsJSON(accountId, true);
            case "ssh":
                return getSSHConnectionAdvSettingsJSON(accountId, true);
            case "":
                return null;
            default:
                return null;
        }
    }

    /**
     * Every branch passes isAcc true, so the first argument is matched against the ACCOUNT_ID
     * column. Only the RDP branch uses userId, to choose whose keyboard preference applies; VNC
     * and SSH results do not depend on the user.
     */
    public static JSONObject getConnectionAdvSettingsJSON(Long resourceId, String connectionString, Long userId) throws Exception {

        switch (connectionString) {
            case "rdp":
                return getRDPConnectionAdvSettingsJSON(resourceId, true, userId);
            case "vnc":
                return getVNCConnectionAdvSettingsJSON(resourceId, true);
            case "ssh":
                return getSSHConnectionAdvSettingsJSON(resourceId, true);
            case "":
                return null;
            default:
                return null;
        }
    }

    /**
     * Maps the auto-logon helper names available for the OS types of the given accounts to
     * protocol codes. The output order is always rdp, vnc, ssh whatever the helper order: helpers
     * ["SSH", "Windows Remote Desktop"] give ["rdp", "ssh"]. Other helper names are ignored, and
     * any exception is printed and turned into a null return.
     */
    public static ArrayList<String> ampConnectionTypesFromPMPAutoLogon(String[] accountIds) {
        try {
            ArrayList<String> connectionTypes = new ArrayList<>();
            // Account IDs are first turned into OS type IDs, and the helpers for all of those
            // types come back in one list.
            ArrayList<String> autologons = AutoLogonHelperUtil.getAutoLogonHelpersForResTypes(ResourceUtils.getOsTypeIdFromAccountIds(accountIds));
            // Matching is exact, case-sensitive list membership on the helper display names.
            if (autologons.contains("Windows Remote Desktop")) {
                connectionTypes.add("rdp");
            }
            if (autologons.contains("VNC")) {
                connectionTypes.add("vnc");
            }
            if (autologons.contains("SSH")) {
                connectionTypes.add("ssh");
            }
            return connectionTypes;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Single-account form of the method above, with the same name-to-code mapping and fixed output
     * order; it returns null, not an empty list, when the OS type or helper lookup throws.
     */
    public static ArrayList<String> ampConnectionTypesFromPMPAutoLogon(Long accountId) {
        try {
            ArrayList<String> connectionTypes = new ArrayList<>();
            ArrayList<String> autologons = AutoLogonHelperUtil.getAutoLogonHelpersForResType(ResourceUtils.getOsTypeIdFromAccountId(accountId));
            if (autologons.contains("Windows Remote Desktop")) {
                connectionTypes.add("rdp");
            }
            if (autologons.contains("VNC")) {
                connectionTypes.add("vnc");
            }
            if (autologons.contains("SSH")) {
                connectionTypes.add("ssh");
            }
            return connectionTypes;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * To get the advanced settings used
     *
     * @param id    - account Id
     * @param isAcc - whether it is accountId
     * @return JSON Object containing settings
     * @throws Exception - any exception occurs
     */
    public static JSONObject getPamAccountConnectionAdvSettingsJSON(Long id, boolean isAcc) throws Exception {
        // Builds one object covering every supported protocol. The isRDPSupported, isVNCSupported
        // and isSSHSupported flags are the string "true" and are absent, not "false", for
        // unsupported protocols.
        JSONObject advSettings = new JSONObject();
        DataObject resultDO = null;
        // Support comes from the auto-logon helpers for the account's OS type, not from which
        // settings rows exist, so a supported protocol with no stored row still gets its flag,
        // plus defaults for RDP and SSH.
        ArrayList<String> connectiontypes = ampConnectionTypesFromPMPAutoLogon(id);
        // org.json stores the list under this key as a JSON array of protocol codes.
        advSettings.put("supportedConnectionTypes", connectiontypes);
        if (connectiontypes.contains("rdp")) {
            advSettings.put("isRDPSupported", "true");
            // Each table is queried by ACCOUNT_ID with id, and only the first matching row is
            // read.
            resultDO = PersistenceHandler.getObjects("AMP_CONNECTION_RDP_SETTINGS", new Criteria(new Column("AMP_CONNECTION_RDP_SETTINGS", "ACCOUNT_ID"), id, QueryConstants.EQUAL));
            if (resultDO.containsTable("AMP_CONNECTION_RDP_SETTINGS")) {
                Row rdpRow = resultDO.getFirstRow("AMP_CONNECTION_RDP_SETTINGS");
                // Check-box columns are copied only when exactly "on"; any other stored value,
                // including null or "off", leaves the key out, so a missing key means off. Key
                // names match getRDPConnectionAdvSettingsJSON, but no keyboard entry is added
                // here.
                if ("on".equals((String) rdpRow.get("Background"))) {
                    advSettings.put("background", "on");
                }
                if ("on".equals((String) rdpRow.get("MapDisk"))) {
                    advSettings.put("mapDisk", "on");
                }
                if ("on".equals((String) rdpRow.get("MapClipboard"))) {
                    advSettings.put("mapClipboard", "on");
                }
                if ("on".equals((String) rdpRow.get("Console"))) {
                    advSettings.put("useConsole", "on");
                }
                // These three are passed through as stored strings rather than as on/off flags;
                // the RDP save path writes the serverbpp, playsound and soundpref parameters into
                // them unchanged.
                advSettings.put("server_bpp", (String) rdpRow.get("ServerBPP"));
                advSettings.put("playSound", (String) rdpRow.get("PlaySound"));
                advSettings.put("soundPref", (String) rdpRow.get("SoundPref"));
                // Printer name and text-printer flag are emitted only while printer mapping is on,
                // and a saved name of "" is skipped.
                if ("on".equals((String) rdpRow.get("MapPrinter"))) {
                    advSettings.put("mapPrinter", "on");
                    String printerName = (String) rdpRow.get("PrinterName");
                    if (!"".equals(printerName)) {
                        advSettings.put("printer", printerName);
                    }
                    if ("on".equals((String) rdpRow.get("TextPrinter"))) {
                        advSettings.put("textPrinter", "on");
                    }
                }
                if ("on".equals((String) rdpRow.get("SmoothFont"))) {
                    advSettings.put("smoothfont", "on");
                }
                if ("on".equals((String) rdpRow.get("DesktopComposition"))) {
                    advSettings.put("composition", "on");
                }
                if ("on".equals((String) rdpRow.get("WindowContentsOnDrag"))) {
                    advSettings.put("contents", "on");
                }
                if ("on".equals((String) rdpRow.get("Animation"))) {
                    advSettings.put("animation", "on");
                }
                if ("on".equals((String) rdpRow.get("VisualStyles"))) {
                    advSettings.put("styles", "on");
                }
                if ("on".equals((String) rdpRow.get("PersistentBitmapCaching"))) {
                    advSettings.put("bitmap", "on");
                }
                if ("on".equals((String) rdpRow.get("DisableRemoteCursor"))) {
                    advSettings.put("nocursor", "on");
                }
                // IsLocal is copied raw; the RDP save path always writes "off" into it.
                advSettings.put("islocal", (String) rdpRow.get("IsLocal"));
                if ("on".equals((String) rdpRow.get("Gfx"))) {
                    advSettings.put("gfx", "on");
                }
                if ("on".equals((String) rdpRow.get("AudioRecord"))) {
                    advSettings.put("audioRecord", "on");
                }
            } else {
                // No stored RDP row: disk and clipboard mapping default to on and every other RDP
                // key stays absent.
                advSettings.put("mapDisk", "on");
                advSettings.put("mapClipboard", "on");
            }
        }
        if (connectiontypes.contains("vnc")) {
            advSettings.put("isVNCSupported", "true");
            // VNC has no defaults on this path: without a row only isVNCSupported is set.
            resultDO = PersistenceHandler.getObjects("AMP_CONNECTION_VNC_SETTINGS", new Criteria(new Column("AMP_CONNECTION_VNC_SETTINGS", "ACCOUNT_ID"), id, QueryConstants.EQUAL));
            if (resultDO.containsTable("AMP_CONNECTION_VNC_SETTINGS")) {
                Row vncRow = resultDO.getFirstRow("AMP_CONNECTION_VNC_SETTINGS");
                // Values are the stored strings; the check-box columns hold "true" or "false" as
                // written by the VNC save path, not "on".
                advSettings.put("encoding", (String) vncRow.get("Encoding"));
                advSettings.put("quality", (String) vncRow.get("Quality"));
                advSettings.put("compression", (String) vncRow.get("Compression"));
                advSettings.put("UseCopyRect", (String) vncRow.get("UseCopyRect"));
                advSettings.put("share", (String) vncRow.get("Share"));
                advSettings.put("color", (String) vncRow.get("Color"));
                advSettings.put("trackCursorLocally", (String) vncRow.get("TrackCursorLocally"));
                advSettings.put("ignoreCursor", (String) vncRow.get("IgnoreCursor"));
            }
        }
        if (connectiontypes.contains("ssh")) {
            advSettings.put("isSSHSupported", "true");
            resultDO = PersistenceHandler.getObjects("AMP_CONNECTION_SSH_SETTINGS", new Criteria(new Column("AMP_CONNECTION_SSH_SETTINGS", "ACCOUNT_ID"), id, QueryConstants.EQUAL));
            if (resultDO.containsTable("AMP_CONNECTION_SSH_SETTINGS")) {
                Row sshRow = resultDO.getFirstRow("AMP_CONNECTION_SSH_SETTINGS");
                // TerminalType is copied as stored, with no xterm fallback, unlike
                // getSSHConnectionAdvSettingsJSON.
                advSettings.put("terminalType", (String) sshRow.get("TerminalType"));
                // When the account also supports RDP, mapDisk holds the RDP value, so the SSH value
                // goes under the name its save reads (mapdisk_ssh).
                advSettings.put(connectiontypes.contains("rdp") ? "mapdisk_ssh" : "mapDisk", (String) sshRow.get("MapDisk"));
            } else {
                // With no SSH row, disk mapping defaults to on under the same key choice: for an
                // account supporting rdp and ssh with no SSH row, mapdisk_ssh becomes "on" and
                // mapDisk keeps the RDP value.
                advSettings.put(connectiontypes.contains("rdp") ? "mapdisk_ssh" : "mapDisk", "on");
            }
        }

        return advSettings;
    }

    /**
     * To add advanced settings used
     *
     * @param request - HttpServletRequest instance
     * @return JSONObject - contains json data added or not
     * @throws Exception - any exception occurs
     */
    public static JSONObject setConnectionAdvSettingsJSON(HttpServletRequest request) throws Exception {
        JSONObject advSettings = new JSONObject();

        // RESOURCEID must be present and numeric: Long.parseLong throws NumberFormatException for
        // a missing or malformed value, which propagates to the caller instead of producing
        // IS_SUCCESS false.
        boolean isSuccess = setConnectionAdvSettings(Long.valueOf(Long.parseLong(request.getParameter("RESOURCEID"))), request);
        // IS_SUCCESS is a JSON boolean, false when the protocol is unsupported or the save failed
        // and was logged.
        advSettings.put("IS_SUCCESS", isSuccess);

        return advSettings;
    }

    /**
     * To add advanced settings used
     *
     * @param request    - HttpServletRequest instance
     * @param resourceId - Resource ID
     * @return boolean - whether the addition/updation is success or not
     * @throws Exception - any exception occurs
     */
    public static boolean setConnectionAdvSettings(Long resourceId, HttpServletRequest request) throws Exception {
        // The account is the first ID that PersistenceHandler.getAccountId returns for the
        // resource; if it returns none, get(0) throws. The protocol is looked up from the
        // resource, as in the read path.
        return setConnectionAdvSettings(resourceId, PersistenceHandler.getAccountId(resourceId.longValue()).get(0), ConnectionUtils.getProtocol(resourceId, true), request);
    }

    /**
     * To add advanced settings used
     *
     * @param resourceId - Resource ID
     * @param accountId  - Account ID
     * @param request    - HttpServletRequest instance
     * @return boolean - whether the addition/updation is success or not
     * @throws Exception - any exception occurs
     */
    public static boolean setConnectionAdvSettings(Long resourceId, Long accountId, HttpServletRequest request) throws Exception {
        // Uses the given account instead of the resource's first account; the protocol still comes
        // from the resource.
        return setConnectionAdvSettings(resourceId, accountId, ConnectionUtils.getProtocol(resourceId, true), request);
    }

    /**
     * To add advanced settings used
     *
     * @param resourceId - Resource ID
     * @param accountId  - Account ID
     * @param protocol   - Protocol
     * @param request    - HttpServletRequest instance
     * @return boolean - whether the addition/updation is success or not
     */
    public static boolean setConnectionAdvSettings(Long resourceId, Long accountId, String protocol, HttpServletRequest request) {

        // Dispatch is on exact lower-case codes: "RDP" or any unknown code returns false without
        // touching the database, and a null protocol throws NullPointerException from the switch.
        // Writers look rows up by accountId, so resourceId is stored only on newly inserted rows.
        switch (protocol) {
            case "rdp":
                return updateRDPConnectionAdvSettings(resourceId, accountId, request);
            case "vnc":
                return updateVNCConnectionAdvSettings(resourceId, accountId, request);
            case "ssh":
                return updateSSHConnectionAdvSettings(resourceId, accountId, request);
            case "":
                return false;
            default:
                return false;
        }
    }

    /**
     * To get the advanced settings used for RDP protocol
     *
     * @param resourceId - resource Id
     * @return JSON Object containing settings
     * @throws Exception - any exception occurs
     */
    private static JSONObject getRDPConnectionAdvSettingsJSON(Long resourceId) throws Exception {
        // Resource-keyed read; the null userId makes the keyboard layout come from the logged-in
        // user.
        return getRDPConnectionAdvSettingsJSON(resourceId, false, null);
    }

    /**
     * To get the advanced settings used for RDP protocol
     *
     * @param resourceId - resource Id or account Id
     * @param isAcc      - whether it is an accountId
     * @return JSON Object containing settings
     * @throws Exception - any exception occurs
     */
    private static JSONObject getRDPConnectionAdvSettingsJSON(Long resourceId, boolean isAcc) throws Exception {
        // Passes userId null, so the keyboard layout is resolved for the logged-in user.
        return getRDPConnectionAdvSettingsJSON(resourceId, isAcc, null);
    }

    /**
     * To get the advanced settings used for RDP protocol
     *
     * @param entityId - resource Id or account Id
     * @param isAcc    - whether it is an accountId
     * @param userId   - user Id, the logged in user when null
     * @return JSON Object containing settings
     * @throws Exception - any exception occurs
     */
    private static JSONObject getRDPConnectionAdvSettingsJSON(Long entityId, boolean isAcc, Long userId) throws Exception {
        // Built in two stages: stored RDP columns first, then the keyboard layout, which is added
        // whether or not a settings row exists.
        JSONObject advSettings = new JSONObject();
        DataObject resultDO = null;
        // isAcc only chooses the filter column; the table and the column-to-key mapping are the
        // same either way.
        if (isAcc) {
            resultDO = PersistenceHandler.getObjects("AMP_CONNECTION_RDP_SETTINGS", new Criteria(new Column("AMP_CONNECTION_RDP_SETTINGS", "ACCOUNT_ID"), entityId, QueryConstants.EQUAL));
        } else {
            resultDO = PersistenceHandler.getObjects("AMP_CONNECTION_RDP_SETTINGS", new Criteria(new Column("AMP_CONNECTION_RDP_SETTINGS", "RESOURCE_ID"), entityId, QueryConstants.EQUAL));
        }
        // If several rows match the filter, only the first is used.
        if (resultDO.containsTable("AMP_CONNECTION_RDP_SETTINGS")) {
            Row rdpRow = resultDO.getFirstRow("AMP_CONNECTION_RDP_SETTINGS");
            if ("on".equals((String) rdpRow.get("Background"))) {
                advSettings.put("background", "on");
            }
            if ("on".equals((String) rdpRow.get("MapDisk"))) {
                advSettings.put("mapDisk", "on");
            }
            if ("on".equals((String) rdpRow.get("MapClipboard"))) {
                advSettings.put("mapClipboard", "on");
            }
            if ("on".equals((String) rdpRow.get("Console"))) {
                advSettings.put("useConsole", "on");
            }
            advSettings.put("server_bpp", (String) rdpRow.get("ServerBPP"));
            advSettings.put("playSound", (String) rdpRow.get("PlaySound"));
            advSettings.put("soundPref", (String) rdpRow.get("SoundPref"));
            if ("on".equals((String) rdpRow.get("MapPrinter"))) {
                advSettings.put("mapPrinter", "on");
                String printerName = (String) rdpRow.get("PrinterName");
                if (!"".equals(printerName)) {
                    advSettings.put("printer", printerName);
                }
                if ("on".equals((String) rdpRow.get("TextPrinter"))) {
                    advSettings.put("textPrinter", "on");
                }
            }
            if ("on".equals((String) rdpRow.get("SmoothFont"))) {
                advSettings.put("smoothfont", "on");
            }
            if ("on".equals((String) rdpRow.get("DesktopComposition"))) {
                advSettings.put("composition", "on");
            }
            if ("on".equals((String) rdpRow.get("WindowContentsOnDrag"))) {
                advSettings.put("contents", "on");
            }
            if ("on".equals((String) rdpRow.get("Animation"))) {
                advSettings.put("animation", "on");
            }
            if ("on".equals((String) rdpRow.get("VisualStyles"))) {
                advSettings.put("styles", "on");
            }
            if ("on".equals((String) rdpRow.get("PersistentBitmapCaching"))) {
                advSettings.put("bitmap", "on");
            }
            if ("on".equals((String) rdpRow.get("DisableRemoteCursor"))) {
                advSettings.put("nocursor", "on");
            }
            advSettings.put("islocal", (String) rdpRow.get("IsLocal"));
            if ("on".equals((String) rdpRow.get("Gfx"))) {
                advSettings.put("gfx", "on");
            }
            if ("on".equals((String) rdpRow.get("AudioRecord"))) {
                advSettings.put("audioRecord", "on");
            }
        } else {
            // Without a stored row the client still gets disk and clipboard mapping enabled; all
            // other check boxes read as off because their keys are absent.
            advSettings.put("mapDisk", "on");
            advSettings.put("mapClipboard", "on");
        }

        Long loggedinUserId = userId == null ? PasstrixliteUtil.getUserId() : userId;
        boolean isValueUpdated = false;
        // The per-user layout wins only if the user holds the User_Connection_Settings feature
        // role, the stored model reports status true and contains a keyboard entry. In every other
        // case isValueUpdated stays false and the global RDP_KEYBOARD_LAYOUT configuration is
        // used; a user without the role always gets the global layout.
        if (PMPUserUtil.isUserWithFeatureRole(loggedinUserId, Roles.FeatureRole.get("User_Connection_Settings").roleName)) {
            JSONObject userConnectionModel = UserConnectionDbUtil.getUserConnectionModel(loggedinUserId);
            // org.json's getBoolean throws JSONException if the model has no status key, and that
            // propagates out of this method.
            if (userConnectionModel.getBoolean("status") && userConnectionModel.has("keyboard")) {
                advSettings.put("keyboard", userConnectionModel.getString("keyboard"));
                isValueUpdated = true;
            }
        }
        if (!isValueUpdated) {
            advSettings.put("keyboard", PMPUtils.getConfiguration("RDP_KEYBOARD_LAYOUT"));
        }

        return advSettings;
    }

    /**
     * To get the advanced settings used for VNC protocol
     *
     * @param resourceId - resource Id
     * @return JSON Object containing settings
     * @throws Exception - any exception occurs
     */
    private static JSONObject getVNCConnectionAdvSettingsJSON(Long resourceId) throws Exception {
        return getVNCConnectionAdvSettingsJSON(resourceId, false);
    }

    /**
     * To get the advanced settings used for VNC protocol
     *
     * @param id    - resource Id or account Id
     * @param isAcc - whether it is an accountId
     * @return JSON Object containing settings
     * @throws Exception - any exception occurs
     */
    private static JSONObject getVNCConnectionAdvSettingsJSON(Long id, boolean isAcc) throws Exception {
        // Returns an empty object when no row matches; unlike RDP and SSH, VNC gets no default
        // values on read.
        JSONObject advSettings = new JSONObject();
        DataObject resultDO = null;
        if (isAcc) {
            resultDO = PersistenceHandler.getObjects("AMP_CONNECTION_VNC_SETTINGS", new Criteria(new Column("AMP_CONNECTION_VNC_SETTINGS", "ACCOUNT_ID"), id, QueryConstants.EQUAL));
        } else {
            resultDO = PersistenceHandler.getObjects("AMP_CONNECTION_VNC_SETTINGS", new Criteria(new Column("AMP_CONNECTION_VNC_SETTINGS", "RESOURCE_ID"), id, QueryConstants.EQUAL));
        }
        if (resultDO.containsTable("AMP_CONNECTION_VNC_SETTINGS")) {
            Row vncRow = resultDO.getFirstRow("AMP_CONNECTION_VNC_SETTINGS");
            // Keys follow the column names in lower camel case except UseCopyRect, which keeps its
            // capitalised form; the save path reads a request parameter of that same name.
            advSettings.put("encoding", (String) vncRow.get("Encoding"));
            advSettings.put("quality", (String) vncRow.get("Quality"));
            advSettings.put("compression", (String) vncRow.get("Compression"));
            advSettings.put("UseCopyRect", (String) vncRow.get("UseCopyRect"));
            advSettings.put("share", (String) vncRow.get("Share"));
            advSettings.put("color", (String) vncRow.get("Color"));
            advSettings.put("trackCursorLocally", (String) vncRow.get("TrackCursorLocally"));
            advSettings.put("ignoreCursor", (String) vncRow.get("IgnoreCursor"));
        }
        return advSettings;
    }

    /**
     * To get the advanced settings used for SSH protocol
     *
     * @param resourceId - resource Id
     * @return JSON Object containing settings
     * @throws Exception - any exception occurs
     */
    private static JSONObject getSSHConnectionAdvSettingsJSON(Long resourceId) throws Exception {
        return getSSHConnectionAdvSettingsJSON(resourceId, false);
    }

    /**
     * To get the advanced settings used for SSH protocol
     *
     * @param id    - resource Id or account Id
     * @param isAcc - whether it is an accountId
     * @return JSON Object containing settings
     * @throws Exception - any exception occurs
     */
    private static JSONObject getSSHConnectionAdvSettingsJSON(Long id, boolean isAcc) throws Exception {
        JSONObject advSettings = new JSONObject();
        DataObject resultDO = null;
        if (isAcc) {
            resultDO = PersistenceHandler.getObjects("AMP_CONNECTION_SSH_SETTINGS", new Criteria(new Column("AMP_CONNECTION_SSH_SETTINGS", "ACCOUNT_ID"), id, QueryConstants.EQUAL));
        } else {
            resultDO = PersistenceHandler.getObjects("AMP_CONNECTION_SSH_SETTINGS", new Criteria(new Column("AMP_CONNECTION_SSH_SETTINGS", "RESOURCE_ID"), id, QueryConstants.EQUAL));
        }
        if (resultDO.containsTable("AMP_CONNECTION_SSH_SETTINGS")) {
            Row sshRow = resultDO.getFirstRow("AMP_CONNECTION_SSH_SETTINGS");
            // MSPUtil.isValid decides whether the stored terminal type is usable before it is
            // exposed.
            String termType = sshRow.getString("TerminalType");
            // When the stored type is not valid, terminalType becomes xterm only if the system
            // property ssh.set_default_term_type is exactly "true"; unset, it defaults to "false"
            // and the key is left out.
            if (MSPUtil.isValid(termType)) {
                advSettings.put("terminalType", termType);
            } else if ("true".equals(System.getProperty("ssh.set_default_term_type", "false"))) {
                advSettings.put("terminalType", "xterm");
            }
            // MapDisk is copied raw under mapDisk; the SSH save path fills this column from the
            // mapdisk_ssh parameter.
            advSettings.put("mapDisk", (String) sshRow.get("MapDisk"));
        } else {
            // No row: disk mapping defaults to on, and terminalType follows the same
            // system-property rule as above.
            advSettings.put("mapDisk", "on");
            if ("true".equals(System.getProperty("ssh.set_default_term_type", "false"))) {
                advSettings.put("terminalType", "xterm");
            }
        }
        return advSettings;
    }

    /**
     * To add/update RDP advanced settings used
     *
     * @param resourceId - resourceId
     * @param accountId  - accountId
     * @param request    - HttpServletRequest instance, defaults are stored when null
     * @return boolean - whether the addition/updation is success or not
     */
    private static boolean updateRDPConnectionAdvSettings(Long resourceId, Long accountId, HttpServletRequest request) {
        // Upsert keyed by accountId. With a request, the matching row is overwritten or a new one
        // is built; without one, a default row is inserted. Any exception is logged and reported
        // as false.
        try {
            // first check whether record exists, if exists update or insert new record
            DataObject resultDO = PersistenceHandler.getObjects("AMP_CONNECTION_RDP_SETTINGS", new Criteria(new Column("AMP_CONNECTION_RDP_SETTINGS", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
            // Every column is overwritten from the request, so a check box that was not submitted
            // becomes null, since getParameter returns null for an absent parameter; old values
            // are never merged in.
            if (request != null) {
                Row rdpDetails = resultDO.containsTable("AMP_CONNECTION_RDP_SETTINGS") ? resultDO.getFirstRow("AMP_CONNECTION_RDP_SETTINGS") : new Row("AMP_CONNECTION_RDP_SETTINGS");
                rdpDetails.set("Background", request.getParameter("background"));
                rdpDetails.set("MapDisk", request.getParameter("mapdisk"));
                rdpDetails.set("MapClipboard", request.getParameter("mapclipboard"));
                rdpDetails.set("Console", request.getParameter("console"));
                rdpDetails.set("ServerBPP", request.getParameter("serverbpp"));
                rdpDetails.set("PlaySound", request.getParameter("playsound"));
                rdpDetails.set("SoundPref", request.getParameter("soundpref"));
                rdpDetails.set("MapPrinter", request.getParameter("mapprinter"));
                rdpDetails.set("PrinterName", request.getParameter("printername"));
                rdpDetails.set("TextPrinter", request.getParameter("textprinter"));
                rdpDetails.set("SmoothFont", request.getParameter("smoothfont"));
                rdpDetails.set("DesktopComposition", request.getParameter("desktopcomposition"));
                rdpDetails.set("WindowContentsOnDrag", request.getParameter("windowcontentsondrag"));
                rdpDetails.set("Animation", request.getParameter("animation"));
                rdpDetails.set("VisualStyles", request.getParameter("visualstyles"));
                rdpDetails.set("PersistentBitmapCaching", request.getParameter("persistentbitmapcaching"));
                rdpDetails.set("DisableRemoteCursor", request.getParameter("disableremotecursor"));
                // IsLocal is forced to "off" on every save, whatever the request holds.
                rdpDetails.set("IsLocal", "off");
                rdpDetails.set("Gfx", request.getParameter("gfx"));
                rdpDetails.set("AudioRecord", request.getParameter("audioRecord"));
                // An existing row keeps its RESOURCE_ID and ACCOUNT_ID; the ids are set only on a
                // new row, before addRow.
                if (resultDO.containsTable("AMP_CONNECTION_RDP_SETTINGS")) {
                    resultDO.updateRow(rdpDetails);
                } else {
                    rdpDetails.set("RESOURCE_ID", resourceId);
                    rdpDetails.set("ACCOUNT_ID", accountId);
                    resultDO.addRow(rdpDetails);
                }

                // The row change staged in resultDO is written by this call; true means it did not
                // throw.
                PersistenceHandler.update(resultDO);
                return true;
            } else if (resourceId != null && accountId != null) {
                // Default path: builds a fresh DataObject with one new row and inserts it,
                // independent of the lookup result above; both ids are required because they are
                // written into the new row.
                DataObject defaultSettingsDO = PersistenceHandler.getNewDO();
                Row rdpDetails = new Row("AMP_CONNECTION_RDP_SETTINGS");
                rdpDetails.set("RESOURCE_ID", resourceId);
                rdpDetails.set("ACCOUNT_ID", accountId);
                // Defaults turn on background, disk, clipboard and printer mapping; the other
                // check boxes are "" or "off", which the reader treats as off because it only
                // emits keys whose value is "on".
                rdpDetails.set("Background", "on");
                rdpDetails.set("MapDisk", "on");
                rdpDetails.set("MapClipboard", "on");
                rdpDetails.set("Console", "");
                rdpDetails.set("ServerBPP", "16");
                rdpDetails.set("PlaySound", "0");
                rdpDetails.set("SoundPref", "0");
                rdpDetails.set("MapPrinter", "on");
                rdpDetails.set("PrinterName", "");
                rdpDetails.set("TextPrinter", "");
                rdpDetails.set("SmoothFont", "");
                rdpDetails.set("DesktopComposition", "");
                rdpDetails.set("WindowContentsOnDrag", "");
                rdpDetails.set("Animation", "");
                rdpDetails.set("VisualStyles", "");
                rdpDetails.set("PersistentBitmapCaching", "");
                rdpDetails.set("DisableRemoteCursor", "");
                rdpDetails.set("IsLocal", "off");
                rdpDetails.set("Gfx", "off");
                rdpDetails.set("AudioRecord", "off");

                defaultSettingsDO.addRow(rdpDetails);
                PersistenceHandler.update(defaultSettingsDO);
                return true;
            } else {
                // Reached only when request is null and at least one id is null. The Boolean array
                // fills placeholders {0} to {2} with true for each missing input, e.g. {true,
                // false, true} for a missing request and account.
                logger.log(Level.WARNING, "HttpServletRequest or resourceId or accountId is null. Values \"Request : {0}\", \"Resource Id : {1}\", \"Account Id : {2}\"", new Boolean[]{request == null, resourceId == null, accountId == null});
                return false;
            }
        } catch (Exception e) {
            // Failures are swallowed so callers see only false; the second log call carries the
            // stack trace.
            logger.log(Level.SEVERE, "Exception in adding / updating RDP settings");
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        // Reached only after a caught exception; every other path returns inside the try.
        return false;
    }

    /**
     * To add/update VNC advanced settings used
     *
     * @param resourceId - resourceId
     * @param accountId  - accountId
     * @param request    - HttpServletRequest instance, defaults are stored when null
     * @return boolean - whether the addition/updation is success or not
     */
    private static boolean updateVNCConnectionAdvSettings(Long resourceId, Long accountId, HttpServletRequest request) {
        try {
            // first check whether record exists, if exists update or insert new record
            DataObject resultDO = PersistenceHandler.getObjects("AMP_CONNECTION_VNC_SETTINGS", new Criteria(new Column("AMP_CONNECTION_VNC_SETTINGS", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
            if (request != null) {
                // isNew is computed once and drives both the row choice and whether the ids are
                // set before addRow or the row is updated in place.
                boolean isNew = !resultDO.containsTable("AMP_CONNECTION_VNC_SETTINGS");
                Row vncDetails = isNew ? new Row("AMP_CONNECTION_VNC_SETTINGS") : resultDO.getFirstRow("AMP_CONNECTION_VNC_SETTINGS");
                vncDetails.set("Encoding", request.getParameter("encoding"));
                vncDetails.set("Quality", request.getParameter("quality"));
                vncDetails.set("Compression", request.getParameter("compression"));
                // Check-box fields go through convertCheckboxValue and become "true" or "false",
                // while encoding, quality, compression and color are stored as the raw parameter
                // strings, null when absent.
                vncDetails.set("UseCopyRect", convertCheckboxValue("UseCopyRect", request));
                vncDetails.set("Share", convertCheckboxValue("share", request));
                vncDetails.set("Color", request.getParameter("color"));
                vncDetails.set("TrackCursorLocally", convertCheckboxValue("trackCursorLocally", request));
                vncDetails.set("IgnoreCursor", convertCheckboxValue("ignoreCursor", request));
                if (isNew) {
                    vncDetails.set("RESOURCE_ID", resourceId);
                    vncDetails.set("ACCOUNT_ID", accountId);
                    resultDO.addRow(vncDetails);
                } else {
                    resultDO.updateRow(vncDetails);
                }

                PersistenceHandler.update(resultDO);
                return true;
            } else if (resourceId != null && accountId != null) {
                // Default row is inserted as new, as in the RDP writer; its check-box values use
                // "true", the same form convertCheckboxValue produces for a ticked box.
                DataObject defaultSettingsDO = PersistenceHandler.getNewDO();
                Row vncDetails = new Row("AMP_CONNECTION_VNC_SETTINGS");
                vncDetails.set("RESOURCE_ID", resourceId);
                vncDetails.set("ACCOUNT_ID", accountId);
                vncDetails.set("Encoding", "ZRLE");
                vncDetails.set("Quality", "5");
                vncDetails.set("Compression", "6");
                vncDetails.set("UseCopyRect", "true");
                vncDetails.set("MapClipboard", "true");
                vncDetails.set("Share", "true");
                vncDetails.set("Color", "16");
                vncDetails.set("TrackCursorLocally", "true");
                vncDetails.set("IgnoreCursor", "true");

                defaultSettingsDO.addRow(vncDetails);
                PersistenceHandler.update(defaultSettingsDO);
                return true;
            } else {
                logger.log(Level.WARNING, "HttpServletRequest or resourceId or accountId is null. Values \"Request : {0}\", \"Resource Id : {1}\", \"Account Id : {2}\"", new Boolean[]{request == null, resourceId == null, accountId == null});
                return false;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in adding / updating VNC settings", e);
        }
        return false;
    }

    /**
     * To add/update SSH advanced settings used
     *
     * @param resourceId - resourceId
     * @param accountId  - accountId
     * @param request    - HttpServletRequest instance, defaults are stored when null
     * @return boolean - whether the addition/updation is success or not
     */
    private static boolean updateSSHConnectionAdvSettings(Long resourceId, Long accountId, HttpServletRequest request) {
        try {
            // first check whether record exists, if exists update or insert new record
            DataObject resultDO = PersistenceHandler.getObjects("AMP_CONNECTION_SSH_SETTINGS", new Criteria(new Column("AMP_CONNECTION_SSH_SETTINGS", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
            if (request != null) {
                // As in the VNC writer, isNew decides both the row source and whether ids are set.
                boolean isNew = !resultDO.containsTable("AMP_CONNECTION_SSH_SETTINGS");
                Row sshDetails = isNew ? new Row("AMP_CONNECTION_SSH_SETTINGS") : resultDO.getFirstRow("AMP_CONNECTION_SSH_SETTINGS");
                String tType = request.getParameter("terminalType");
                // A missing or empty terminalType becomes xterm only for a new row; on an existing
                // row the blank value is written as given, leaving the reader to apply its
                // system-property fallback. For example, a first save with terminalType="" stores
                // xterm, a later one stores "".
                if ((tType == null || "".equals(tType)) && isNew) {
                    tType = "xterm";
                }
                sshDetails.set("TerminalType", tType);
                // Disk mapping comes from mapdisk_ssh, not mapdisk, the key
                // getPamAccountConnectionAdvSettingsJSON uses for SSH when RDP is also supported;
                // the value is stored unconverted.
                sshDetails.set("MapDisk", request.getParameter("mapdisk_ssh"));
                if (isNew) {
                    sshDetails.set("RESOURCE_ID", resourceId);
                    sshDetails.set("ACCOUNT_ID", accountId);
                    resultDO.addRow(sshDetails);
                } else {
                    resultDO.updateRow(sshDetails);
                }

                PersistenceHandler.update(resultDO);
                return true;
            } else if (resourceId != null && accountId != null) {
                // Default SSH row: xterm terminal and disk mapping on, the same values the reader
                // reports for a missing row when the default-term property is "true".
                DataObject defaultSettingsDO = PersistenceHandler.getNewDO();
                Row sshDetails = new Row("AMP_CONNECTION_SSH_SETTINGS");
                sshDetails.set("RESOURCE_ID", resourceId);
                sshDetails.set("ACCOUNT_ID", accountId);
                sshDetails.set("TerminalType", "xterm");
                sshDetails.set("MapDisk", "on");

                defaultSettingsDO.addRow(sshDetails);
                PersistenceHandler.update(defaultSettingsDO);
                return true;
            } else {
                logger.log(Level.WARNING, "HttpServletRequest or resourceId or accountId is null. Values \"Request : {0}\", \"Resource Id : {1}\", \"Account Id : {2}\"", new Boolean[]{request == null, resourceId == null, accountId == null});
                return false;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in adding / updating SSH settings");
        }
        return false;
    }

    /**
     * Returns "true" only when the parameter's value is exactly "on", what a browser submits for a
     * ticked check box with no value attribute; "On", "true" or an absent parameter all give
     * "false". Needs a non-null request; its one caller, the VNC writer, calls it only after
     * checking that.
     */
    private static String convertCheckboxValue(String paramName, HttpServletRequest request) {
        if (request.getParameter(paramName) != null && "on".equals(request.getParameter(paramName))) {
            return "true";
        }
        return "false";
    }

}
