/*
 * Builds one JSON object of product and runtime details. A joined query reads the vendor, product
 * version, build number and product name from column-configuration rows. Host name,
 * working-directory parent, JVM memory, database version, OS and Java properties, system time,
 * server port and server start time are then added. An exception anywhere in the outer try stops
 * the filling and is logged, so the caller gets only the keys put before the failure.
 */
package com.calvodex.amp.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.io.File;
import java.net.InetAddress;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AMPSupportPageUtil {

    private static Logger log= Logger.getLogger(AMPSupportPageUtil.class.getName());

    /**
     *
     * @return JSONObject It contains the details of buildnumber,vendor,productversion,productname,database,tooltip,
     *                            totalmemory,freeMemory,usedMemory,osname,osversion,osarch,systemtime,javaversion,
     *                            serverport,workingDirectory,hostname,serverstarttime.
     */
    public static JSONObject getSupportPageInfo(){
        JSONObject supportPageInfo=new JSONObject();

        try {

            SelectQuery select = new SelectQueryImpl(Table.getTable("ACColumnConfigurationList"));
            select.addSelectColumn(Column.getColumn("ACColumnConfigurationList", "*"));
            select.addSelectColumn(Column.getColumn("ACColumnConfiguration", "COLUMNALIAS"));
            select.addSelectColumn(Column.getColumn("ACColumnConfiguration", "CONFIGNAME"));
            select.addSelectColumn(Column.getColumn("ACColumnConfiguration", "STATIC_TEXT"));
            // The inner join pairs each list row's NAME_NO with a configuration's CONFIGNAME, so
            // every matched row brings that configuration's alias and static text.
            select.addJoin(new Join("ACColumnConfigurationList", "ACColumnConfiguration", new String[]{"NAME_NO"}, new String[]{"CONFIGNAME"}, Join.INNER_JOIN));
            // 0: equal, 1: not equal
            Criteria criteria = new Criteria(Column.getColumn("ACColumnConfigurationList", "NAME"), "SystemInfoColList", 0);
            // The second criterion drops configurations with empty STATIC_TEXT, so only filled-in
            // product texts reach the switch below.
            criteria = criteria.and(new Criteria(Column.getColumn("ACColumnConfiguration", "STATIC_TEXT"), "", 1));
            select.setCriteria(criteria);
            DataObject supportDO = PersistenceHandler.persistence.get(select);
            // If no rows match, the four product keys are left out of the result rather than set
            // to a default.
            if(supportDO != null && supportDO.containsTable("ACColumnConfiguration")) {
                for (Iterator<Row> it = supportDO.getRows("ACColumnConfiguration"); it.hasNext(); ) {
                    Row row = it.next();
                    String columnAlias = (String) row.get("COLUMNALIAS");
                    // A String switch on a null alias throws NullPointerException, which the outer
                    // catch handles by ending the fill; unknown aliases are simply skipped.
                    switch(columnAlias){
                        case "ampvendor":
                            supportPageInfo.put("VENDOR", row.get("STATIC_TEXT"));
                            break;
                        case "ampproductversion":
                            supportPageInfo.put("PRODUCT_VERSION", row.get("STATIC_TEXT"));
                            break;
                        case "ampbuildnumber":
                            supportPageInfo.put("BUILD_NUMBER", row.get("STATIC_TEXT"));
                            break;
                        case "ampproductname":
                            supportPageInfo.put("PRODUCT_NAME", row.get("STATIC_TEXT"));
                            break;
                    }
                }
            }

            // The lookup has its own catch so an unresolvable host gives a placeholder instead of
            // aborting the remaining keys.
            String hostName = null;
        try {
            hostName = InetAddress.getLocalHost().getHostName();
        }
        catch (Exception e)
        {
            hostName = "[Unable to resolve]";
        }

        // The canonical path of "." is the process working directory and its parent is reported,
        // e.g. /opt/app/bin gives /opt/app; getCanonicalPath may throw IOException into the outer
        // catch.
        File f = new File(".");
        String path = f.getCanonicalPath();
        File f1 = new File(path);
        String directory=f1.getParent();
        // Integer division truncates to whole MB, e.g. 268435455 bytes gives 255. TOTAL_MEMORY and
        // FREE_MEMORY below read the runtime again, so they may not add up exactly to USED_MEMORY.
        long free = Runtime.getRuntime().freeMemory()/(1024*1024);
        long total = Runtime.getRuntime().totalMemory()/(1024*1024);
        Long used = total - free;
        String toolTip = "";
        String dataBaseString = "";
        if(PersistenceHandler.isMSSQL){
            String database = ResourceUtils.getDBVersionString("mssql");
            String trimMsg = "";
            // Long MSSQL strings are cut to 60 characters plus "..." for display, while the
            // tooltip keeps the full text.
            if(database.length()>60){
                trimMsg = database.substring(0,60)+"...";
            }
            else{
                trimMsg = database;
            }
            toolTip = database;
            dataBaseString = trimMsg;
        }
        else if(PersistenceHandler.isPGSQL){
            String database = ResourceUtils.getDBVersionString("pgsql");
            // Keeps the text before the first comma; if the string has no comma, indexOf gives -1,
            // substring throws and the outer catch leaves DATABASE unset.
            String trimMsg = database.substring(0, database.indexOf(","))+"...";
            toolTip = database;
            dataBaseString = trimMsg;
        }
        else {
            // Any database that is neither MSSQL nor PostgreSQL is reported with a "MySQL " prefix
            // on both display text and tooltip.
            String database = ResourceUtils.getDBVersionString("mysql");
            toolTip = "MySQL " + database;
            dataBaseString = "MySQL "+database;
        }
        supportPageInfo.put("DATABASE", dataBaseString);
        supportPageInfo.put("TOOL_TIP", toolTip);
        supportPageInfo.put("TOTAL_MEMORY", (String.valueOf(Runtime.getRuntime().totalMemory() / (1024 * 1024))+" MB"));
        supportPageInfo.put("FREE_MEMORY", (String.valueOf(Runtime.getRuntime().freeMemory() / (1024 * 1024))+" MB"));
        supportPageInfo.put("USED_MEMORY", (used.toString()+" MB"));
        supportPageInfo.put("OS_NAME", PasstrixliteUtil.getSystemProperty("os.name"));
        supportPageInfo.put("OS_VERSION", PasstrixliteUtil.getSystemProperty("os.version"));
        supportPageInfo.put("OS_ARCH", PasstrixliteUtil.getSystemProperty("os.arch"));
        // The single "s" prints seconds unpadded, e.g. 9 seconds after 12:05 gives "12:05:9".
        supportPageInfo.put("SYSTEM_TIME", new SimpleDateFormat("MMM-dd-yyyy HH:mm:s").format(new Date(System.currentTimeMillis())));
        supportPageInfo.put("JAVA_VERSION", PasstrixliteUtil.getSystemProperty("java.version"));
        supportPageInfo.put("SERVER_PORT", ClientUtil.getServerPort());
        supportPageInfo.put("WORKING_DIR", directory);
        supportPageInfo.put("HOST_NAME", hostName);
        supportPageInfo.put("SERVER_START_TIME", PasstrixliteUtil.getSystemProperty("serverstarttime"));
    } catch (Exception e) {
            // The message and stack trace are logged at SEVERE, and the partly filled object is
            // still returned.
            log.log(Level.SEVERE, e.getMessage(), e);
        }
        // The result is never null, only possibly missing keys.
        return supportPageInfo;
    }
}
