/*
 * Holds the result of a gateway session lookup: connection list, port, status code and message.
 * The fields are filled through setters after getInstance(), then flattened by getAsJson() into
 * the object that getGatewaySessionDetails reads back under the keys connection, gatewayPort and
 * statusCode.
 */
package com.calvodex.amp.restapi.entity;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpsGatewayAPIResponse {

    private JSONArray gatewayConnection = null;
    private int gatewayStatusCode = 0;
    private Long gatewayPort = null;
    private String gatewayMessage = null;
    
    public JSONArray getGatewayConnection() {
        return gatewayConnection;
    }
    
    public String getGatewayMessage() {
        return gatewayMessage;
    }
    
    public void setGatewayMessage(String gatewayMessage) {
        this.gatewayMessage = gatewayMessage;
    }
    
    public static HttpsGatewayAPIResponse getInstance(){
        return new HttpsGatewayAPIResponse();
    }
	
    public void setGatewayConnection(JSONArray connectionArray) {
        this.gatewayConnection = connectionArray;
    }
	
    public int getGatewayStatusCode() {
        return gatewayStatusCode;
    }
    
    public void setGatewayStatusCode(int statusCode) {
        this.gatewayStatusCode = statusCode;
    }
	
    public Long getGatewayPort() {
        return gatewayPort;
    }
    
    public void setGatewayPort(Long portId) {
        this.gatewayPort = portId;
    }
	
    /**
     * Only connection, port and status code are written; the message stays on the object. A null
     * connection becomes an empty array and a null port becomes an empty string, so a later
     * getLong("gatewayPort") on that JSON throws.
     */
    public JSONObject getAsJson(){
        JSONObject constructJson = new JSONObject();
        constructJson.put("connection",(getGatewayConnection() == null) ? (new JSONArray()) : (getGatewayConnection()));
        constructJson.put("gatewayPort",(getGatewayPort() == null) ? "" : (getGatewayPort()));
        constructJson.put("statusCode", getGatewayStatusCode());
        return constructJson;
    }
}
