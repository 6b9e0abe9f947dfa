/*
 * Runs and configures two embedded Membrane gateway listeners, one HTTPS and one HTTP, whose
 * settings are stored in table PTRX_JUMP_SERVER_CONFIGURATION. updateJumpServerConfig checks the
 * request parameters and writes the row. It then calls startJumpServer(boolean), which reads the
 * row back and hands it to the private startJumpServer(Row). That method builds a ServiceProxy and
 * HttpRouter, stores the router in proxyRouterMap under "HTTPS" or "HTTP", and sets the matching
 * running flag. The status methods read that shared static state. The remaining helpers create the
 * default keystore and truststore, supply default rows, extract a client address behind a load
 * balancer, clamp a threshold and store a validated organization in a thread-local.
 */
package com.calvodex.amp.proxyServer;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPThreadLocal;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.ed.PMPAPI;
import com.adventnet.passtrix.edition.FeatureEditionMapper;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.amp.ConnectionUtils;
import com.calvodex.amp.audit.AMPAuditConstants;
import com.calvodex.amp.audit.AMPAuditUtils;
import com.calvodex.amp.pam.AMPPAMConnector;
import com.calvodex.amp.proxyServer.interceptor.HTTPClientInterceptor;
import com.calvodex.amp.proxyServer.provider.InterceptorProvider;
import com.calvodex.amp.proxyServer.utils.GatewayServerCustomPropertyUtils;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;
import com.predic8.membrane.core.HttpRouter;
import com.predic8.membrane.core.config.security.KeyStore;
import com.predic8.membrane.core.config.security.SSLParser;
import com.predic8.membrane.core.http.Request;
import com.predic8.membrane.core.interceptor.Interceptor;
import com.predic8.membrane.core.rules.AbstractServiceProxy;
import com.predic8.membrane.core.rules.ServiceProxy;
import com.predic8.membrane.core.transport.PortOccupiedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;

/**
 * A singleton holder, although almost all of its state and behaviour is static. Only getInstance,
 * which loads the load-balancer flag, and a few instance methods depend on the singleton.
 */
public class HttpJumpServerUtil {

    private static Logger logger = Logger.getLogger(HttpJumpServerUtil.class.getName());
    private static HttpJumpServerUtil self = null;
    /**
     * Holds one router per scheme under the keys "HTTPS" and "HTTP". startJumpServer(Row) replaces
     * an entry after each successful start, and nothing in this class removes one, so a stopped
     * router stays in the map.
     */
    private static HashMap<String, HttpRouter> proxyRouterMap = new HashMap<>();

    /**
     * Set to true only after router.start() succeeds and set back to false by stopJumpServer or
     * shutDownProxyServer. getJumpServerConfig reports a server as running only when its map key
     * exists and its flag is true.
     */
    private static boolean isHttpsServerRunning = false;
    private static boolean isHttpServerRunning = false;

    /**
     * Used only by getHttpsGatewayThreshold. The custom setting is clamped to the range 500 to
     * 5000, and 1000 is used only when reading the setting throws.
     */
    private static final int HTTPS_GATEWAY_DEFAULT_THRESHOLD = 1000;
    private static final int HTTPS_GATEWAY_MIN_THRESHOLD = 500;
    private static final int HTTPS_GATEWAY_MAX_THRESHOLD = 5000;
    /**
     * Loaded once, inside the first getInstance call. Until then getRealIPAddress always returns
     * null.
     */
    private static boolean isLoadBalancerEnabled = false;

    private HttpJumpServerUtil() {

    }

    /**
     * Lazy creation. Because self stays non-null after the first call, the load-balancer setting
     * is read only once, and later changes to it are not picked up here.
     */
    public static HttpJumpServerUtil getInstance() {
        if (self == null) {
            self = new HttpJumpServerUtil();
            try {
                // Any failure while reading the setting leaves the flag false, so client addresses
                // are never taken from headers.
                isLoadBalancerEnabled = GatewayServerCustomPropertyUtils.isLoadBalancerEnabled() ? true : false;
            } catch (Exception e) {
                isLoadBalancerEnabled = false;
            }
        }
        return self;
    }


    /**
     * Builds and starts a single listener from one configuration row. PORT and IS_SECURE must be
     * non-null, because both are unboxed. The listener and its forwarding target use the same port
     * number, with the target host taken from ClientUtil.getServerName(). Exceptions from
     * decryption, keystore loading or binding the port are passed to the caller.
     */
    private static void startJumpServer(Row jumpServerConfigRow) throws Exception {

        Long jumpServerPort = (Long) jumpServerConfigRow.get("PORT");
        boolean isSecure = (Boolean) jumpServerConfigRow.get("IS_SECURE");

        String keyStoreLocation = isSecure ? (String) jumpServerConfigRow.get("KEYSTORE_PATH") : null;
        // For secure rows the stored password is decrypted even when the path is missing. In that
        // case it is then overwritten by the default password below.
        String keyStorePassword = isSecure ? PMPAPI.getInstance().getPMPED().decryptPassword((String)jumpServerConfigRow.get("KEYSTORE_PASSWORD")) : null;

        // The default path and the default password are always set together, so a custom password
        // is never used to open the default keystore.
        if(isSecure && keyStoreLocation == null){
            keyStoreLocation = getDefaultKeyStorePath();
            keyStorePassword = getDefaultKeyStorePassword();
        }

        ServiceProxy serviceProxy = new ServiceProxy();
        serviceProxy.setPort(jumpServerPort.intValue());
        // The method "*" and the regex path ".*" (the true flag marks the path as a regex) make
        // this single proxy match every request on the port.
        serviceProxy.setMethod("*");
        serviceProxy.setPath(new com.predic8.membrane.core.config.Path(true,".*"));

        AbstractServiceProxy.Target target = new AbstractServiceProxy.Target(ClientUtil.getServerName(),jumpServerPort.intValue());
        serviceProxy.setTarget(target);

        // The secure listener reads a JKS keystore and runs the interceptors from
        // InterceptorProvider. The plain listener runs only an HttpTargetInterceptor.
        if(isSecure) {
            SSLParser parser = new SSLParser();
            parser.setKeyStore(new KeyStore());
            parser.getKeyStore().setLocation(keyStoreLocation);
            parser.getKeyStore().setKeyPassword(keyStorePassword);
            parser.getKeyStore().setType("JKS");

            serviceProxy.setSslInboundParser(parser);
            serviceProxy.getInterceptors().addAll(InterceptorProvider.getInterceptors());
        } else {
            HttpTargetInterceptor httpInterceptor = new HttpTargetInterceptor();
            serviceProxy.getInterceptors().add(httpInterceptor);
        }
        HttpRouter router = new HttpRouter();

        // Takes out the last interceptor of the router's transport chain and appends a custom
        // HTTPClientInterceptor in its place. init(router) runs before the interceptor is added,
        // so it is bound to this router. An empty chain would make size() - 1 equal -1, and remove
        // would throw.
        List<Interceptor> routerInterceptors = router.getTransport().getInterceptors();
        routerInterceptors.remove(routerInterceptors.size() - 1);
        HTTPClientInterceptor httpClientInterceptor = new HTTPClientInterceptor();
        httpClientInterceptor.init(router);
        routerInterceptors.add(httpClientInterceptor);
        router.getTransport().setInterceptors(routerInterceptors);

        // The rule is added as MANUAL and hot deploy is turned off, so the router runs with
        // exactly this one rule. start() binds the port and can throw PortOccupiedException, which
        // getRootCauseMessage later turns into a message.
        router.getRuleManager().addProxy(serviceProxy, com.predic8.membrane.core.RuleManager.RuleDefinitionSource.MANUAL);
        router.setHotDeploy(false);
        router.start();

        // The map, the flag and the persisted status setting change only after start() has
        // returned. A failed start therefore leaves them as they were.
        if(isSecure){
            proxyRouterMap.put("HTTPS",router);
            isHttpsServerRunning = true;
            PMPUtils.updateConfiguration("HTTPS_GATEWAYSERVER_STATUS","true");

        } else {
            proxyRouterMap.put("HTTP",router);
            isHttpServerRunning = true;
        }
    }


    /**
     * Restarts one listener. Any running router of the same kind is stopped first so its port is
     * free, then the matching row is loaded and started. The JSON reply carries isSuccess,
     * isRunning and serverStatus, plus message on success or errorMessage on failure. If no row
     * exists, the reply is not running, isSuccess stays false and no errorMessage is added.
     */
    public JSONObject startJumpServer(boolean isSecure) {
        JSONObject response = new JSONObject();
        response.put("isSuccess", false);
        response.put("isRunning", false);

        try{

            HttpRouter router = getProxyServerRouter(isSecure);
            if(router != null && router.isRunning()){
                shutDownProxyServer(isSecure);
            }

            // Only rows whose IS_SECURE equals the requested kind are loaded, and only the first
            // of them is used.
            DataObject proxyServerConfDO = PersistenceHandler.getObjects("PTRX_JUMP_SERVER_CONFIGURATION", new Criteria(Column.getColumn("PTRX_JUMP_SERVER_CONFIGURATION" , "IS_SECURE"),isSecure,QueryConstants.EQUAL));

            if (proxyServerConfDO != null && proxyServerConfDO.containsTable("PTRX_JUMP_SERVER_CONFIGURATION")) {
                Row jumpServerConfigRow = proxyServerConfDO.getFirstRow("PTRX_JUMP_SERVER_CONFIGURATION");
                startJumpServer(jumpServerConfigRow);

                response.put("isSuccess",true);
                response.put("serverStatus", I18NUtil.getMsg("admin.jump_server.status_running"));
                response.put("isRunning",true);
                response.put("message",I18NUtil.getMsg("jump_server.start_success"));
            } else {
                response.put("serverStatus", I18NUtil.getMsg("admin.jump_server.status_not_running"));
            }

        } catch (Exception e) {
            // Because the old router may already have been stopped, the status is taken from
            // whatever router the map now holds. For example, if the port is occupied, start
            // throws and the earlier router is already stopped. The reply then says not running,
            // with the port message from getRootCauseMessage.
            logger.log(Level.SEVERE,e.getMessage(),e);

            HttpRouter router = getProxyServerRouter(isSecure);
            response.put("errorMessage",getRootCauseMessage(e));
            if(router != null && router.isRunning()){
                response.put("serverStatus", I18NUtil.getMsg("admin.jump_server.status_running"));
                response.put("isRunning",true);
            } else {
                response.put("serverStatus", I18NUtil.getMsg("admin.jump_server.status_not_running"));
                response.put("isRunning",false);
            }

        }
        return response;
    }

    /**
     * Stops a listener with router.shutdown(), whereas the restart path uses router.stop(). The
     * reply reports success even when no router exists, since there is nothing to stop. On failure
     * the raw exception message is returned in message, not errorMessage.
     */
    public JSONObject stopJumpServer(boolean isSecure) {
        JSONObject response = new JSONObject();
        response.put("isSuccess", false);
        response.put("isRunning", false);

        try {
            HttpRouter router = getProxyServerRouter(isSecure);

            if(router != null ){
                router.shutdown();

                if(isSecure) {
                    isHttpsServerRunning = false;
                    PMPUtils.updateConfiguration("HTTPS_GATEWAYSERVER_STATUS","false");
                } else {
                    isHttpServerRunning = false;
                }
            }

            response.put("isSuccess",true);
            response.put("serverStatus",I18NUtil.getMsg("admin.jump_server.status_not_running"));
            response.put("isRunning",false);

        } catch (Exception e) {
            logger.log(Level.SEVERE,e.getMessage(),e);
            response.put("message",e.getMessage());

            HttpRouter router = getProxyServerRouter(isSecure);
            if(router != null && router.isRunning()){
                response.put("serverStatus",I18NUtil.getMsg("admin.jump_server.status_running"));
                response.put("isRunning",true);
            } else {
                response.put("serverStatus",I18NUtil.getMsg("admin.jump_server.status_not_running"));
                response.put("isRunning",false);
            }
        }
        return response;
    }

    /**
     * Used only by startJumpServer(boolean) before a restart. It clears the flag and, for HTTPS,
     * writes the persisted status as "false", but it leaves the map entry in place.
     */
    private static void shutDownProxyServer(boolean isSecure) {

        HttpRouter router = getProxyServerRouter(isSecure);

        if(router != null ){
            router.stop();

            if(isSecure) {
                isHttpsServerRunning = false;
                PMPUtils.updateConfiguration("HTTPS_GATEWAYSERVER_STATUS","false");

            } else {
                isHttpServerRunning = false;
            }
        }
    }

    /**
     * Returns the router for the "HTTPS" or "HTTP" key, or null if that kind has never started
     * successfully.
     */
    private static HttpRouter getProxyServerRouter(boolean isSecure) {
        HttpRouter router = null;
        if(proxyRouterMap != null) {
            router =  isSecure ? ( proxyRouterMap.containsKey("HTTPS") ? proxyRouterMap.get("HTTPS") : null ) : ( proxyRouterMap.containsKey("HTTP") ? proxyRouterMap.get("HTTP") : null );
        }

        return router;
    }

    /**
     * Merges every configuration row into one JSON object. An HTTPS row adds isHttps, the keystore
     * path, httpsPort and the truststore path. An HTTP row adds isHttp and httpPort. If several
     * rows of the same kind exist, the later row overwrites the earlier one. Passwords are never
     * included.
     */
    public JSONObject getJumpServerConfig() throws Exception{
        JSONObject jumpServerDetails = new JSONObject();

        DataObject jumpServerDetailsDO = PersistenceHandler.getObjects("PTRX_JUMP_SERVER_CONFIGURATION", (Criteria)null);

        if(jumpServerDetailsDO != null && jumpServerDetailsDO.containsTable("PTRX_JUMP_SERVER_CONFIGURATION")) {

            Iterator<Row> rowItr = jumpServerDetailsDO.getRows("PTRX_JUMP_SERVER_CONFIGURATION");
            while(rowItr.hasNext()){
                Row jumpServerConfigRow = rowItr.next();

                boolean isHttps = (Boolean)jumpServerConfigRow.get("IS_SECURE");

                if(isHttps){
                    jumpServerDetails.put("isHttps",true);
                    jumpServerDetails.put("httpsKeyStorePath",(String)jumpServerConfigRow.get("KEYSTORE_PATH"));
                    jumpServerDetails.put("httpsPort",(Long)jumpServerConfigRow.get("PORT"));
                    jumpServerDetails.put("httpsTrustStorePath", jumpServerConfigRow.get("TRUSTSTORE_PATH"));
                }else {
                    jumpServerDetails.put("isHttp",true);
                    jumpServerDetails.put("httpPort",(Long)jumpServerConfigRow.get("PORT"));
                }
            }

        }

        jumpServerDetails.put("isHttpsServerRunning",false);
        jumpServerDetails.put("isHttpServerRunning",false);

        // The status text keys are set only inside this block. Each server is reported as running
        // only when its map key is present and its flag is true.
        if(proxyRouterMap != null) {
            if(proxyRouterMap.containsKey("HTTPS")) {
                if(isHttpsServerRunning){
                    jumpServerDetails.put("httpsServerStatus",I18NUtil.getMsg("admin.jump_server.status_running"));
                    jumpServerDetails.put("isHttpsServerRunning",true);
                } else {
                    jumpServerDetails.put("httpsServerStatus",I18NUtil.getMsg("admin.jump_server.status_not_running"));
                }

            } else {
                jumpServerDetails.put("httpsServerStatus",I18NUtil.getMsg("admin.jump_server.status_not_running"));
            }

            if(proxyRouterMap.containsKey("HTTP")) {
                if (isHttpServerRunning) {
                    jumpServerDetails.put("httpServerStatus", I18NUtil.getMsg("admin.jump_server.status_running"));
                    jumpServerDetails.put("isHttpServerRunning", true);
                } else {
                    jumpServerDetails.put("httpServerStatus", I18NUtil.getMsg("admin.jump_server.status_not_running"));
                }
            } else {
                jumpServerDetails.put("httpServerStatus", I18NUtil.getMsg("admin.jump_server.status_not_running"));
            }
        }

        jumpServerDetails.put("isDemo",ClientUtil.isDemo);
        jumpServerDetails.put("demoMsg",ClientUtil.demoMessage);

        return jumpServerDetails;
    }

    /**
     * Validates and saves the settings for one gateway kind, restarts that gateway and audits each
     * outcome. Boolean.valueOf returns true only for "true" in any letter case, so a missing or
     * different isHttps value selects the HTTP branch. The ports of both existing rows are read
     * first so that the two gateways cannot be given the same port.
     */
    public static JSONObject updateJumpServerConfig(HttpServletRequest request) throws Exception{

        JSONObject response = new JSONObject();
        response.put("isSuccess",false);
        JSONObject serverStatus = new JSONObject();

        boolean isHttps = Boolean.valueOf(request.getParameter("isHttps"));

        DataObject jumpServerDO = PersistenceHandler.getObjects("PTRX_JUMP_SERVER_CONFIGURATION", (Criteria) null);

        Criteria httpsCriteria = new Criteria(Column.getColumn("PTRX_JUMP_SERVER_CONFIGURATION","IS_SECURE"),true,QueryConstants.EQUAL);
        Criteria httpCriteria = new Criteria(Column.getColumn("PTRX_JUMP_SERVER_CONFIGURATION","IS_SECURE"),false,QueryConstants.EQUAL);

        Row httpsRow = null;
        Row httpRow = null;
        Long httpsPort = null;
        Long httpPort = null;

        if(jumpServerDO != null && jumpServerDO.containsTable("PTRX_JUMP_SERVER_CONFIGURATION")){
            // getRow returns the first row that matches each criteria. A port stays null when its
            // kind has no row, and port.equals(null) is false, so no port clash is reported in
            // that case.
            httpsRow = jumpServerDO.getRow("PTRX_JUMP_SERVER_CONFIGURATION",httpsCriteria);
            httpRow = jumpServerDO.getRow("PTRX_JUMP_SERVER_CONFIGURATION",httpCriteria);

            httpsPort = httpsRow != null ? (Long)httpsRow.get("PORT") : null;
            httpPort = httpRow != null ? (Long)httpRow.get("PORT") : null;
        }

        String loginUserName = PasstrixliteUtil.getUserName(request);
        String userIPAddress = ClientUtil.getRemoteHost(request);

        if(isHttps){

            // StringUtils.isNumeric accepts only digit strings, so null, "", "-1" and "443a" all
            // become null and are rejected below, along with 0 and values above 65535.
            Long port = StringUtils.isNumeric(request.getParameter("port")) ? Long.parseLong(request.getParameter("port")) : null;

            if(port == null || (port <= 0 || port > 65535) ){
                PersistenceHandler.userAudit(loginUserName, I18NUserUtil.getMsg("java.AddAccountAction.NA"), userIPAddress, AMPAuditConstants.jumpServerUpdateFailed, I18NUtil.getMsg("amp.jump_server_audit.port_empty"));
                response.put("message",I18NUtil.getMsg("amp.jump_server_audit.port_empty"));
                return response;
            }

            // Also rejects the main server's port. That comparison is done as text between
            // getServerPort() and the raw parameter.
            if(port.equals(httpPort) || ClientUtil.getServerPort().equals(request.getParameter("port"))){
                PersistenceHandler.userAudit(loginUserName, I18NUserUtil.getMsg("java.AddAccountAction.NA"), userIPAddress, AMPAuditConstants.jumpServerUpdateFailed, I18NUtil.getMsg("jump_server.update_failed.port_cannot_be_same"));
                response.put("message",I18NUtil.getMsg("jump_server.update_failed.port_cannot_be_same"));
                return response;
            }

            String keyStorePath = request.getParameter("keyStorePath");
            String keyStorePassword = request.getParameter("keyStorePassword");

            // isValidKeyStore checks only that the file loads as a JKS store with this password.
            // Any failure other than the default-keystore case below audits the failure and
            // returns without saving anything.
            if(!isValidKeyStore(keyStorePath, keyStorePassword)) {

                // An empty password is accepted for the default keystore, which then uses the default password
                if (!(keyStorePath != null && "".equals(keyStorePassword) && keyStorePath.equals(getDefaultKeyStorePath()) && isValidKeyStore(keyStorePath, getDefaultKeyStorePassword())) ) {
                    PersistenceHandler.userAudit(loginUserName, I18NUserUtil.getMsg("java.AddAccountAction.NA"), userIPAddress, AMPAuditConstants.jumpServerUpdateFailed, I18NUtil.getMsg("amp.jump_server_audit.invalid_keyStrore_path_orPassword"));
                    response.put("message", I18NUtil.getMsg("amp.jump_server_audit.invalid_keyStrore_path_orPassword"));
                    return response;
                } else {
                    keyStorePassword = getDefaultKeyStorePassword();
                }
            }

            // An existing HTTPS row is updated through httpsCriteria, so every secure row gets the
            // new values. Otherwise a row is inserted. The password is always stored encrypted,
            // and the truststore columns are left untouched.
            if(httpsRow != null) {
                UpdateQuery update = new UpdateQueryImpl("PTRX_JUMP_SERVER_CONFIGURATION");
                update.setCriteria(httpsCriteria);
                update.setUpdateColumn("KEYSTORE_PATH",keyStorePath);
                update.setUpdateColumn("KEYSTORE_PASSWORD", PMPAPI.getInstance().getPMPED().encryptPassword(keyStorePassword));
                update.setUpdateColumn("PORT",port);
                update.setUpdateColumn("IS_SECURE",true);

                PersistenceHandler.persistence.update(update);
            } else {
                DataObject insertDO = PersistenceHandler.getNewDO();
                Row jumpServerConfigRow = new Row("PTRX_JUMP_SERVER_CONFIGURATION");
                jumpServerConfigRow.set("PORT",port);
                jumpServerConfigRow.set("KEYSTORE_PASSWORD",PMPAPI.getInstance().getPMPED().encryptPassword(keyStorePassword));
                jumpServerConfigRow.set("KEYSTORE_PATH",keyStorePath);
                jumpServerConfigRow.set("IS_SECURE",true);

                insertDO.addRow(jumpServerConfigRow);
                PersistenceHandler.persistence.add(insertDO);
            }

            // The configuration is saved before this restart, so it is kept even if the start
            // fails.
            serverStatus = getInstance().startJumpServer(true);

            // The "updated" audit is always written. It is followed by either a start-failure
            // audit or a running audit, and isSuccess becomes true only when the listener actually
            // runs.
            String operationType = AMPAuditConstants.jumpServerUpdated;
            PersistenceHandler.userAudit(loginUserName, I18NUserUtil.getMsg("java.AddAccountAction.NA"), userIPAddress, operationType);

            if(!serverStatus.getBoolean("isRunning")) {

                PersistenceHandler.userAudit(loginUserName, I18NUserUtil.getMsg("java.AddAccountAction.NA"), userIPAddress, AMPAuditConstants.jumpServerStartServerFailed, serverStatus.getString("errorMessage"));
                response.put("message",serverStatus.getString("errorMessage"));
            } else {
                PersistenceHandler.userAudit(loginUserName, I18NUserUtil.getMsg("java.AddAccountAction.NA"), userIPAddress, AMPAuditConstants.jumpServerRunning);
                response.put("isSuccess",true);
                response.put("message",I18NUtil.getMsg("jump_server.update_success"));
            }

        }  else {

            // Unlike the HTTPS branch, the port is parsed directly. A missing or non-numeric value
            // makes parseLong throw NumberFormatException out of this method.
            Long port = Long.parseLong(request.getParameter("port"));

            // Only a clash with the HTTPS gateway's port is checked here. This branch audits
            // through connectionAudit under the HTTP server label instead of userAudit.
            if(port != null && port.equals(httpsPort)){
                AMPAuditUtils.connectionAudit(I18NUtil.getMsg("amp.jump_server_audit.http_server"), "N/A", loginUserName, userIPAddress, AMPAuditConstants.jumpServerUpdateFailed, I18NUtil.getMsg("jump_server.update_failed.port_cannot_be_same"));
                response.put("message",I18NUtil.getMsg("jump_server.update_failed.port_cannot_be_same"));
                return response;
            }

            if(httpRow != null) {
                UpdateQuery update = new UpdateQueryImpl("PTRX_JUMP_SERVER_CONFIGURATION");
                update.setCriteria(httpCriteria);
                update.setUpdateColumn("PORT",port);
                update.setUpdateColumn("IS_SECURE",false);

                PersistenceHandler.persistence.update(update);
            } else {
                DataObject insertDO = PersistenceHandler.getNewDO();
                Row jumpServerConfigRow = new Row("PTRX_JUMP_SERVER_CONFIGURATION");
                jumpServerConfigRow.set("PORT",port);
                jumpServerConfigRow.set("IS_SECURE",false);

                insertDO.addRow(jumpServerConfigRow);
                PersistenceHandler.persistence.add(insertDO);
            }

            serverStatus = getInstance().startJumpServer(false);

            // The success flag and message both follow whether the restarted listener is running.
            response.put("isSuccess",serverStatus.getBoolean("isRunning"));
            response.put("message",serverStatus.getBoolean("isRunning") ? I18NUtil.getMsg("jump_server.update_success") : serverStatus.getString("errorMessage"));

            String sysName = I18NUtil.getMsg("amp.jump_server_audit.http_server");
            String operationType = AMPAuditConstants.jumpServerUpdated;
            AMPAuditUtils.connectionAudit(sysName, "N/A" , loginUserName, userIPAddress , operationType);
        }

        // Both branches end here and copy the status text and running flag from the start attempt.
        response.put("serverStatus",serverStatus.getString("serverStatus"));
        response.put("isRunning",serverStatus.getBoolean("isRunning"));
        return response;
    }

    /**
     * Starts only the HTTPS gateway. The JSON result is discarded, so a failed start is visible
     * only in the log and in the running flag.
     */
    public void initJumpServers(){
        startJumpServer(true);
    }


    /**
     * Returns PORT from the first row of the requested kind, or null when there is no such row.
     */
    public static Long getJumpServerPort( boolean isSecure) throws Exception{
        DataObject jumpServerDO = PersistenceHandler.getObjects("PTRX_JUMP_SERVER_CONFIGURATION", new Criteria(Column.getColumn("PTRX_JUMP_SERVER_CONFIGURATION" , "IS_SECURE"),isSecure,QueryConstants.EQUAL) );
        if(jumpServerDO != null && jumpServerDO.containsTable("PTRX_JUMP_SERVER_CONFIGURATION")){
            return (Long) jumpServerDO.getFirstValue("PTRX_JUMP_SERVER_CONFIGURATION","PORT");
        }
        return null;
    }

    /**
     * server.dir is preferred over server.home. If both are missing, null is returned.
     */
    public static String getServerPath(){

        String homeDir =  PasstrixliteUtil.getSystemProperty("server.dir");
        return (homeDir == null) ? PasstrixliteUtil.getSystemProperty("server.home") : homeDir;
    }

    /**
     * The same lookup as getServerPath. If both properties are missing, string concatenation
     * produces a path that starts with "null".
     */
    public static String getDefaultKeyStorePath() {
        String homeDir =  PasstrixliteUtil.getSystemProperty("server.dir");
        String serverHome = (homeDir == null) ? PasstrixliteUtil.getSystemProperty("server.home") : homeDir;
        return serverHome +File.separator+ "conf"+File.separator+ "httpsCerts.keystore";
    }

    public static String getDefaultTrustStorePath() {
        String homeDir =  PasstrixliteUtil.getSystemProperty("server.dir");
        String serverHome = (homeDir == null) ? PasstrixliteUtil.getSystemProperty("server.home") : homeDir;
        return serverHome +File.separator+ "conf"+File.separator+ "httpsCerts.truststore";
    }

    /**
     * The password of the default key and trust stores, from a setting; an installation that has
     * no such setting keeps the built-in one its stores were created with.
     */
    public static String getDefaultKeyStorePassword() {
        return PasstrixliteUtil.getSystemProperty("https.gateway.server.keystore_password", "KEYSTORE_PASSWORD_PLACEHOLDER");
    }


    /**
     * Reports the flags rather than asking the router, so a router that stops by itself is still
     * reported as running.
     */
    public static boolean isJumpServerRunning(boolean isSecure) {
        if(isSecure) {
            return isHttpsServerRunning;
        } else {
            return isHttpServerRunning;
        }
    }

    /**
     * Fixed values, independent of the default rows, which take their ports from AMPPAMConnector.
     */
    public static int getDefaultJumpServerPort(boolean isSecure){
        return isSecure ? 9295 : 9296;
    }

    /**
     * Creates the default keystore only if its file does not exist yet. It starts from the bundled
     * JRE's cacerts file, opened with that file's usual password "changeit", so the new store also
     * holds those CA entries. It then adds a freshly generated RSA 2048 key pair with a
     * self-signed SHA256withRSA certificate. The store and the key entry are both protected by
     * getDefaultKeyStorePassword.
     */
    public static void createHttpsKeyStore() throws Exception {

        String serverPath = getServerPath();
        File keystoreFile  = new File(getDefaultKeyStorePath());
        String hostName = AuthUtil.getLocalHostName();
        KeyPair keypair = null;

        // An existing file is never rewritten, so a key or password that is already on disk stays
        // as it is.
        if(keystoreFile!= null && !keystoreFile.exists()) {

            java.security.KeyStore httpsKeystore = java.security.KeyStore.getInstance("JKS");
            String caCertsPath = serverPath+ File.separator+"jre"+File.separator+"lib"+File.separator+"security"+File.separator+"cacerts";
            httpsKeystore.load(new FileInputStream(caCertsPath), "changeit".toCharArray());

            int algorithm_len = 2048;
            String algorithm = "RSA";
            String password = getDefaultKeyStorePassword();
            // The key entry's alias depends on FeatureEditionMapper.isRAMOnly().
            String certficateName = FeatureEditionMapper.isRAMOnly() ? "accessmanagerplus" : "pam360";

            final KeyPairGenerator keyGen = KeyPairGenerator.getInstance(algorithm);
            keyGen.initialize(algorithm_len);
            keypair = keyGen.generateKeyPair();

            PrivateKey privateKey = keypair.getPrivate();

            Provider bcProvider = new BouncyCastleProvider();
            // Security.addProvider adds the BouncyCastle provider JVM-wide. If a provider with
            // that name is already installed, it returns -1 and adds nothing, so repeated calls do
            // not stack copies.
            Security.addProvider(bcProvider);

            long currentTime = System.currentTimeMillis();
            Date startDate = new Date(currentTime);

            String prodName = FeatureEditionMapper.isRAMOnly() ? "Access Manager Plus" : "PAM360";

            String dName = "CN="+ hostName+", OU=Example Vendor "+prodName+", O=Example Corp., L=Example City, ST=CA, C=US";

            X500Name dnName = new X500Name(dName);
            // The serial number is the creation time in milliseconds, so two certificates made in
            // the same millisecond get the same serial.
            BigInteger certSerialNumber = new BigInteger(Long.toString(currentTime));

            Date today = new Date();

            // Self-signed certificate validity in days
            int validity = 60;
            // The 24L keeps the multiplication in long arithmetic. 60 days times 86,400,000 ms per
            // day is 5,184,000,000 ms, which would overflow an int.
            long ltime = today.getTime() + (validity * 24L * 60 * 60 * 1000);
            Date endDate = new Date(ltime);

            ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256withRSA").build(keypair.getPrivate());
            // Issuer and subject are the same name, and the certificate is signed with its own
            // private key, which makes it self-signed.
            JcaX509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(dnName, certSerialNumber, startDate, endDate, dnName, keypair.getPublic());

            X509Certificate certificate = new JcaX509CertificateConverter().setProvider(bcProvider)
                    .getCertificate(certBuilder.build(contentSigner));

            httpsKeystore.setKeyEntry(certficateName, privateKey, password.toCharArray(), new Certificate[]{certificate});
            httpsKeystore.store(new FileOutputStream(keystoreFile),password.toCharArray());
        }

    }

    /**
     * Creates an empty default truststore when the file is missing. Parent directories are created
     * first. load(null, ...) initialises an empty JKS store, which is then written over the empty
     * file that createNewFile made, using the default password.
     */
    public static void createHttpsTrustStore() throws Exception {

        File trustStoreFile  = new File(getDefaultTrustStorePath());

        if(!trustStoreFile.exists()) {
            logger.log(Level.INFO,"Going to create new empty truststore");
            File parentDir = trustStoreFile.getParentFile();
            if(parentDir != null && !parentDir.exists()){
                parentDir.mkdirs();
            }

            trustStoreFile.createNewFile();
            
            String password = HttpJumpServerUtil.getDefaultKeyStorePassword();
            java.security.KeyStore trustStore = java.security.KeyStore.getInstance("JKS");
            trustStore.load(null, password.toCharArray());
            trustStore.store(new FileOutputStream(trustStoreFile),password.toCharArray());

        }

    }

    /**
     * Writes default rows only on a cold start, so existing configurations are never overwritten.
     * The HTTPS row is always added, and the HTTP row only when isOnlyHttps is false. A null
     * argument throws when it is unboxed.
     */
    public static void populateJumpServerConfigWithDefaultValue(Boolean isOnlyHttps) throws Exception{

        if(PersistenceInitializer.isColdStart()){

            DataObject jumpServerDO = PersistenceHandler.getNewDO();
            jumpServerDO.addRow(getHttpsGatewayDefaultRow());

            if(!isOnlyHttps){
                jumpServerDO.addRow(getHttpGatewayDefaultRow());
            }

            PersistenceHandler.persistence.add(jumpServerDO);
        }

    }

    /**
     * Audits a proxy connection under the resource's name, using the current login name and the
     * given address.
     */
    public static void addAudit(Long resourceId, String ipAddress) throws Exception{
        String userName = PasstrixliteUtil.getLoginName();
        String connectionName = PersistenceHandler.getResourceName(resourceId);
        String operation = AMPAuditConstants.proxyConnectionAccessed;
        AMPAuditUtils.connectionAudit(connectionName, I18NUtil.getMsg("java.AddAccountAction.NA"), userName, ipAddress, operation);
    }

    /**
     * is_accessable records the ConnectionUtils check, and RESOURCE_ID is always added whatever
     * that result is. A missing or non-numeric ACCOUNT_ID makes parseLong throw.
     */
    public static JSONObject getHttpsConnectionModel(HttpServletRequest request) throws Exception {

        JSONObject httpsModel = new JSONObject();

        if(!ConnectionUtils.isConnectionAccessable(request)){
            httpsModel.put("is_accessable",false);
        } else {
            httpsModel.put("is_accessable",true);
        }

        Long accountId = Long.parseLong(request.getParameter("ACCOUNT_ID"));
        Long resourceId = ResourceUtils.getResourceIdFromAccountId(accountId);

        httpsModel.put("RESOURCE_ID",resourceId);


        return httpsModel;
    }

    /**
     * Returns true only if the file loads as a JKS store with the given password. Any exception
     * returns false and is logged at FINER only, including a missing file, a wrong password, or a
     * null path or password.
     */
    private static boolean isValidKeyStore(String keyStorePath, String keyStorePass){

        try {
            java.security.KeyStore httpsKeystore = java.security.KeyStore.getInstance("JKS");
            httpsKeystore.load(new FileInputStream(keyStorePath), keyStorePass.toCharArray());
            return true;
        } catch (Exception exe){
            logger.log(Level.FINER,exe.getMessage(),exe);
        }

        return false;
    }

    /**
     * The default HTTPS row uses the default keystore and truststore paths. Both password columns
     * hold the encrypted default password.
     */
    public static Row getHttpsGatewayDefaultRow() throws Exception {
        Row jumpServerRow = new Row("PTRX_JUMP_SERVER_CONFIGURATION");
        jumpServerRow.set("IS_SECURE",true);
        jumpServerRow.set("PORT",AMPPAMConnector.ampPamAccess.getDefaultProxyPort(true));
        jumpServerRow.set("KEYSTORE_PATH",getDefaultKeyStorePath());
        jumpServerRow.set("KEYSTORE_PASSWORD",PMPAPI.getInstance().getPMPED().encryptPassword(getDefaultKeyStorePassword()));
        jumpServerRow.set("TRUSTSTORE_PATH",getDefaultTrustStorePath());
        jumpServerRow.set("TRUSTSTORE_PASSWORD",PMPAPI.getInstance().getPMPED().encryptPassword(getDefaultKeyStorePassword()));

        return jumpServerRow;
    }

    /**
     * The default HTTP row has no keystore or truststore fields, matching what
     * startJumpServer(Row) reads for plain listeners.
     */
    public static Row getHttpGatewayDefaultRow() {
        Row jumpServerRow = new Row("PTRX_JUMP_SERVER_CONFIGURATION");
        jumpServerRow.set("IS_SECURE",false);
        jumpServerRow.set("PORT",AMPPAMConnector.ampPamAccess.getDefaultProxyPort(false));

        return jumpServerRow;
    }


    /**
     * Returns the remote address (host address) based on http request header in Load Balancer environment.
     *
     * @param request Request Object.
     */
    public static String getRealIPAddress(Request request) {
        if (!isLoadBalancerEnabled) {
            return null;
        }
        String ipHeaderName = PMPUtils.getRemoteHostHeader();
        if (ipHeaderName == null || request.getHeader().getFirstValue(ipHeaderName) == null) {
            return null;
        }
        String pattern = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
        if (ClientUtil.validateInput(pattern, request.getHeader().getFirstValue(ipHeaderName).trim())) {
            return request.getHeader().getFirstValue(ipHeaderName).split(",")[0];
        }
        return null;
    }

    /**
     * Clamps the custom threshold into the range 500 to 5000. For example, 300 gives 500, 2000
     * gives 2000 and 9000 gives 5000. Any exception while reading the setting gives 1000.
     */
    public static int getHttpsGatewayThreshold() {
        try {
            int userDefinedThreshold = GatewayServerCustomPropertyUtils.getGatewayServerThreshold();
            if (userDefinedThreshold < HTTPS_GATEWAY_MIN_THRESHOLD) {
                return HTTPS_GATEWAY_MIN_THRESHOLD;
            } else if (userDefinedThreshold <= HTTPS_GATEWAY_MAX_THRESHOLD) {
                return userDefinedThreshold;
            } else {
                return HTTPS_GATEWAY_MAX_THRESHOLD;
            }
        } catch (Exception e) {
            logger.log(Level.FINER,e.getMessage(),e);
            return HTTPS_GATEWAY_DEFAULT_THRESHOLD;
        }
    }

    /**
     * Maps the alphanumeric id to an organization id and checks it with MSPUtil. The thread-local
     * organization is set only when that check passes. A null id returns false without touching
     * the thread-local.
     */
    public static boolean isOrgInCookieValid(String orgAlphaNumId) {
        String orgId = null;
        if(orgAlphaNumId != null) {
            orgId = OrganizationUtil.getOrgId(orgAlphaNumId);
            if (!MSPUtil.isValid(orgId)) {
                return false;
            }
            PMPThreadLocal.setOrganization(orgId);
            return true;
        }
        return false;
    }

    /**
     * The same check for a numeric id. The thread-local organization is stored as the id's decimal
     * string.
     */
    public static boolean isCurrentOrgCookieValid(Long orgId) {
        if(orgId != null) {
            if (!MSPUtil.isValid(orgId)) {
                return false;
            }
            PMPThreadLocal.setOrganization(String.valueOf(orgId));
            return true;
        }

        return false;
    }

    /**
     * Maps a start failure to a message by the root cause's exact class, so subclasses are not
     * matched. UnrecoverableKeyException gives the password message, PortOccupiedException gives
     * the port message, and anything else gives the invalid-keystore message.
     */
    public static String getRootCauseMessage(Exception exception) {

        String message = I18NUtil.getMsg("jump_server.start_failed.invalid_keystore");

        Throwable rootCause = ExceptionUtils.getRootCause(exception);

        if(rootCause.getClass().equals(UnrecoverableKeyException.class)){
            message = I18NUtil.getMsg("jump_server.start_failed.invalid_keystore_password");
        }  else if(rootCause.getClass().equals(PortOccupiedException.class)){
            message = I18NUtil.getMsg("jump_server.update_failed.port_cannot_be_same");
        }

        return message;
    }

/**
 * Returns the truststore path and decrypted password from the first secure row. It returns an
 * empty object when there is no secure row or no table, and other rows are ignored.
 */
public static JSONObject getJumpServerTrustStoreDetails() throws Exception {
    DataObject jumpServerDetailsDO = PersistenceHandler.getObjects("PTRX_JUMP_SERVER_CONFIGURATION", (Criteria) null);
    JSONObject trustStoreDetails = new JSONObject();
        if (jumpServerDetailsDO != null && jumpServerDetailsDO.containsTable("PTRX_JUMP_SERVER_CONFIGURATION")) {
            Iterator<Row> rowItr = jumpServerDetailsDO.getRows("PTRX_JUMP_SERVER_CONFIGURATION");
            while (rowItr.hasNext()) {
                Row jumpServerConfigRow = rowItr.next();
                boolean isHttps = (Boolean) jumpServerConfigRow.get("IS_SECURE");
                if (isHttps) {
                    trustStoreDetails = new JSONObject();
                    trustStoreDetails.put("httpsTrustStorePath", jumpServerConfigRow.get("TRUSTSTORE_PATH"));
                    trustStoreDetails.put("httpsTrustStorePassword", PMPAPI.getInstance().getPMPED().decryptPassword((String) jumpServerConfigRow.get("TRUSTSTORE_PASSWORD")));
                    return trustStoreDetails;
                }
            }
        }
    return trustStoreDetails;
}
}
