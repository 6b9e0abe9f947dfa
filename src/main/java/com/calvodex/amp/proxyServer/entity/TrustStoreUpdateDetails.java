package com.calvodex.amp.proxyServer.entity;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.json.JSONObject;

/**
 * Entity class for all the details required to insert a certificate into a trust store
 */
@Data
public class TrustStoreUpdateDetails
{
	private String trustStorePath;
	private String trustStorePassword;
	private String certificateName;
	
	private boolean status;
	private String message;
	private List<String> auditMessage = new ArrayList<>();
	
	/**
	 * Converts the entity into a JSON object
	 * @return JSON object
	 */
	public JSONObject getAsJSON()
	{
		JSONObject result = new JSONObject();
		
		result.put("trustStorePath", trustStorePath);
		result.put("trustStorePassword", trustStorePassword);
		result.put("certificateName", certificateName);
		result.put("status", status);
		result.put("message", message);
		result.put("auditMessage", auditMessage);
		
		return result;
	}
	
	/**
	 * Provides the final response JSON object with the success flag and message
	 * @return JSONObject
	 */
	public JSONObject getFinalResponse()
	{
		JSONObject response = new JSONObject();
		
		// Only status and message reach the final response, with status under the key isSuccess.
		// org.json leaves out the message key when message is null.
		response.put("isSuccess", status);
		response.put("message", message);
		
		return response;
	}
	
	/**
	 * Returns the message unchanged so a caller can record it and pass it on in one expression.
	 */
	public String addAuditMessage(String message) {
		auditMessage.add(message);
		return message;
	}
	
	/**
	 * Returns false for a null path and for an empty one.
	 */
	public boolean hasTrustStorePath() {
		return trustStorePath != null && !trustStorePath.isEmpty();
	}
	
	public boolean hasTrustStorePassword() {
		return trustStorePassword != null && !trustStorePassword.isEmpty();
	}
}
