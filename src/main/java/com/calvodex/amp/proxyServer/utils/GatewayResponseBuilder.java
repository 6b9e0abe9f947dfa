/*
 * Turns a GatewayResponse constant into an HTML response carrying its status code, message and
 * body, a UTF-8 HTML content type and the product name as the Server header.
 */
package com.calvodex.amp.proxyServer.utils;

import com.adventnet.passtrix.ProductUtil;
import com.calvodex.amp.proxyServer.constants.GatewayResponse;
import com.predic8.membrane.core.http.Response;

public class GatewayResponseBuilder extends Response {
    public static Response getResponse(GatewayResponse type) {
        return Response.ResponseBuilder.newInstance()
                .status(type.getStatusCode(), type.getStatusMessage())
                .header("Server", ProductUtil.getProductName())
                .contentType("text/html;charset=UTF-8")
                .body(type.getHtmlBody())
                .build();
    }
}
