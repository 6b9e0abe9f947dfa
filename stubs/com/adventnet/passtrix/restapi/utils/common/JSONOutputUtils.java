// Stand-in for the host's REST reply builder: {"operation": {"name", "result": {"status", "message", "statusCode"}, "details"}}.
package com.adventnet.passtrix.restapi.utils.common;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class JSONOutputUtils {
	public static JSONObject setSuccessStatus(String message, int statusCode, Response.Status httpStatus) {
		return build("Success", message, statusCode, httpStatus, null);
	}

	public static JSONObject setSuccessStatus(String message, int statusCode, Response.Status httpStatus, JSONObject details) {
		return build("Success", message, statusCode, httpStatus, details);
	}

	public static JSONObject setErrorStatus(String message, int statusCode, Response.Status httpStatus) {
		return build("Failed", message, statusCode, httpStatus, null);
	}

	private static JSONObject build(String status, String message, int statusCode, Response.Status httpStatus, JSONObject details) {
		JSONObject result = new JSONObject();
		result.put("status", status);
		result.put("message", message);
		result.put("statusCode", statusCode);
		result.put("httpStatus", httpStatus.getStatusCode());
		JSONObject operation = new JSONObject();
		operation.put("result", result);
		if (details != null) {
			operation.put("details", details);
		}
		return new JSONObject().put("operation", operation);
	}
}
