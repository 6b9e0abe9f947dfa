/*
 * Serves JSON requests that enable, disable or clear the configuration of a web session recording
 * storage app, and that store ZMStorage tokens. GET and POST both go through getMethod. It copies
 * the request parameters into a Hashtable with parse, picks an action from the requestType
 * parameter, and writes out the JSON returned by WebRecordingIntegrationUtils or StorageUtils.
 * Exceptions are logged rather than reported to the client, so a failed request can end with no
 * body.
 */
package com.calvodex.amp.websessionrecording.externalstorage;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class StorageFilter extends HttpServlet{
    private static final Logger LOGGER = Logger.getLogger(StorageFilter.class.getName());
    /**
     * Parameters named here keep all their values as a String array in the parsed table; any other
     * parameter keeps only its first value.
     */
    public static final List<String> ARRAY_PARAMS = Arrays.asList(
            "emailList","selUsers","remUsers","selUserGrps","remUserGrps","GROUPID"
    );

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        getMethod(request, response);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        getMethod(request, response);
    }


    /**
     * Handles the HTTP
     * <code>GET</code> and
     * <code>POST</code> methods.
     *
     * @param request  servlet request
     * @param response servlet response
     * @throws IOException
     */
    protected void getMethod(ServletRequest request, ServletResponse response) throws IOException {
        try {
            HttpServletRequest httpRequest = (HttpServletRequest) request;
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            httpResponse.setContentType("application/json");
            httpResponse.setCharacterEncoding("UTF-8");

            String requestType = httpRequest.getParameter("requestType");
            String appName = "";
            String loginUser = PasstrixliteUtil.getUserName(httpRequest);
            String ipAddress = ClientUtil.getRemoteHost(httpRequest);
            org.json.JSONObject json = new JSONObject();
            Hashtable requestParams = parse(httpRequest);
            // On success parse always adds userName, ipAddress and userId, so an empty table means
            // parsing failed. requestType is then forced to -1, which falls to the default branch
            // and answers Wrong Request.
            if(requestParams.isEmpty()) requestType = "-1";
            // When requestType is missing and parsing succeeded, json stays empty and the response
            // body is {}.
            if (requestType != null) {
                switch (requestType) {
                    case "enableWebSessionStorage": {
                        Long userId = PersistenceHandler.getUserId(httpRequest);
                        json = WebRecordingIntegrationUtils.enableStorageApp(requestParams, loginUser, ipAddress, userId);
                        break;
                    }
                    case "disableWebSessionStorage": {
                        appName = httpRequest.getParameter("APPNAME");
                        Long userId = PersistenceHandler.getUserId(httpRequest);
                        boolean removeIntegration = Boolean.parseBoolean(httpRequest.getParameter("removeIntegration"));
                        boolean clearConfig = Boolean.parseBoolean(httpRequest.getParameter("clearConfig"));
                        // clearConfig takes precedence. When it is true, the stored configuration
                        // is removed, and removeIntegration and the user ID are not used.
                        if (clearConfig) {
                            json = WebRecordingIntegrationUtils.removeStorageAppConfigurations(appName, loginUser, ipAddress, clearConfig);
                        } else
                            json = WebRecordingIntegrationUtils.disableStorageApp(appName, loginUser, ipAddress, userId, removeIntegration);
                        break;
                    }
                    case "saveZMStorageRefreshAndAccessTokens": {
                        // grantToken and accountsDc are read straight from the request, not from
                        // the parsed table.
                        String grantToken = request.getParameter("grantToken");
                        String accountsDc = request.getParameter("accountsDc");
                        json = StorageUtils.generateZMStorageRefreshAndAccessTokens(accountsDc, grantToken, loginUser, ipAddress);
                        break;
                    }
                    default:
                        json.put("message", "Wrong Request");
                        break;
                }
            }
            response.getWriter().write(json.toString());
        } catch (Exception ex) {
            // After a failure nothing is written to the response, so the client can receive an
            // empty body.
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    private Hashtable parse(HttpServletRequest request) throws Exception {
        Hashtable parsedParameters = new Hashtable();
        try{
            request.getParameterMap().forEach((key,values) -> {
                if(ARRAY_PARAMS.contains(key)) {
                    // The values come from AuthorizationUtil rather than from the values array
                    // held in the parameter map.
                    String[] valueArr = AuthorizationUtil.getParameterValues(request,key);
                    parsedParameters.put(key,valueArr);
                }else{
                    parsedParameters.put(key,values[0]);
                }
            });
            parsedParameters.put("userName",PasstrixliteUtil.getUserName(request));
            parsedParameters.put("ipAddress",ClientUtil.getRemoteHost(request));
            // The user ID is converted with toString, so a null ID throws here and parse returns
            // an empty table.
            parsedParameters.put("userId",PersistenceHandler.getUserId(request).toString());
            return parsedParameters;
        }catch (Exception ex){
            LOGGER.log(Level.SEVERE,"Exception in parsing the request",ex);
        }

        // Any exception during parsing is logged and replaced by an empty table, which getMethod
        // treats as a wrong request.
        return new Hashtable();
    }

}
