/*
 * Builds gateway API responses from a status constant and checks whether a web URL belongs to a
 * gateway session. getApiResponse fills an HttpsGatewayAPIResponse and buildResponse flattens it
 * to JSON. getGatewaySessionDetails checks the URL against the host, fetches the session's details
 * in that same JSON shape, and picks the matching connection; isGatewayServerUrl performs both URL
 * checks.
 */
package com.calvodex.amp.restapi.utils;

import com.adventnet.passtrix.client.util.ClientUtil;
import com.calvodex.amp.restapi.HttpsGatewayServer;
import com.calvodex.amp.restapi.entity.HttpsGatewayAPIConstants;
import com.calvodex.amp.restapi.entity.HttpsGatewayAPIResponse;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpsGatewayAPIUtils  {

    private static Logger logger = Logger.getLogger(HttpsGatewayAPIUtils.class.getName());
    
    public static HttpsGatewayAPIResponse getApiResponse(JSONArray connection , HttpsGatewayAPIConstants status){
        
        HttpsGatewayAPIResponse gatewayApiResponse = HttpsGatewayAPIResponse.getInstance();
        
        gatewayApiResponse.setGatewayConnection(connection);
        gatewayApiResponse.setGatewayStatusCode(status.statusCode());
        gatewayApiResponse.setGatewayMessage(status.message());
        
        return gatewayApiResponse;
    }

    /**
     * The connection is left null here, which getAsJson later writes as an empty array.
     */
    public static HttpsGatewayAPIResponse getApiResponse(HttpsGatewayAPIConstants status){
        return getApiResponse(null ,status);
    }
	
    private static JSONObject appendGatewayWithResourceResponse(HttpsGatewayAPIResponse gatewayConnectionDetails){
        return gatewayConnectionDetails.getAsJson();
    }

    public static JSONObject buildResponse(HttpsGatewayAPIConstants status){
        return appendGatewayWithResourceResponse(getApiResponse(null, status));
    }

    public static JSONObject buildResponse(HttpsGatewayAPIResponse httpsGatewayAPIResponse){
        return appendGatewayWithResourceResponse(httpsGatewayAPIResponse);
    }
    public static JSONObject getGatewaySessionDetails(String host,String webUrl,String jSessionSSOID){
        JSONObject connectionDetail = null;
        try{
            // Only the part before the first colon is kept, e.g. "gw.local:8443" gives "gw.local".
            // With no host, the server name from ClientUtil is used instead.
            String serverURIToCompare = (host != null) ? host.split(":")[0] : ClientUtil.getServerName();
            if(!isGatewayServerUrl(webUrl,serverURIToCompare)){
                return null;}
            JSONObject gatewayDetails = HttpsGatewayServer.getResourceDetails(jSessionSSOID);
            // A missing statusCode defaults to INTERNALERROR, so only an explicit OK passes. The
            // URL must also contain the gateway port. getLong throws when the port was written as
            // an empty string, which ends in the catch and a null result.
            if(gatewayDetails != null && (gatewayDetails.optInt("statusCode",HttpsGatewayAPIConstants.INTERNALERROR.statusCode()) == HttpsGatewayAPIConstants.OK.statusCode()) 
                            && (isGatewayServerUrl(webUrl,String.valueOf(gatewayDetails.getLong("gatewayPort"))))){
                JSONArray connections = gatewayDetails.getJSONArray("connection");
                // A single connection is taken without checking its uri. Otherwise the first
                // connection whose uri is a substring of webUrl wins, and an empty array leaves
                // the result null.
                if(connections.length() == 1)
                {
                    connectionDetail = connections.getJSONObject(0);
                }
                else
                {
                    for(int index = 0 ; index < connections.length() ; index++)
                    {
                        JSONObject connection = connections.getJSONObject(index);
                        if(webUrl.contains(connection.getString("uri")))
                        {
                            connectionDetail = connection;
                            break;
                        }
                    }
                }
            }
            
        }catch(Exception ex){
            logger.log(Level.WARNING,ex.getMessage());
            return null;
        }
        return connectionDetail;
    }
    
    private static Boolean isGatewayServerUrl(String webUrl,String identifier)
    {

        // Quoting makes the identifier match literally, and find() accepts it anywhere in the URL,
        // so a port such as 8443 also matches those digits inside a path.
        String portPattern = "(" + Pattern.quote(identifier) + ")";
        Pattern gatewayConnectionPattern = Pattern.compile(portPattern);
        Matcher portMatcher = gatewayConnectionPattern.matcher(webUrl);
        if(!portMatcher.find()){
            return false;
        }
        return true;
    }
}
