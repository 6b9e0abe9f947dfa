/*
 * Serves as the handler for WebSocket traffic. Its only real behaviour is returning a new
 * WebSocketInterceptor for each request. init does nothing, and createConnection and
 * getConnectionDetails always return null.
 */
package com.calvodex.amp.proxyServer.handler;

import com.calvodex.amp.proxyServer.interceptor.WebSocketInterceptor;
import com.calvodex.amp.proxyServer.interfaces.InterceptorHandler;
import com.calvodex.amp.restapi.entity.HttpsGatewayAPIResponse;
import com.predic8.membrane.core.interceptor.Interceptor;
import com.predic8.membrane.core.interceptor.ratelimit.LazyRateLimit;

public class WebSocketInterceptorHandler implements InterceptorHandler{

    @Override
    public void init() {

    }

    @Override
    public String createConnection(Long resourceId, String jSessionId, Long accountId) throws Exception {
        return null;
    }

    @Override
    public Interceptor getInterceptorInstance(LazyRateLimit rateLimitObj) {
        // The rate limit argument is not used, so this interceptor is built without throttling
        // settings.
        return new WebSocketInterceptor();
    }

    @Override
    public HttpsGatewayAPIResponse getConnectionDetails(Long jSessionId) {
        return null;
    }
}
