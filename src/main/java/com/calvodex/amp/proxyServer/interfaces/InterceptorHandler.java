/*
 * Contract for a pluggable interceptor source. init prepares it, createConnection opens a gateway
 * session and returns a string, and getInterceptorInstance builds an interceptor around a given
 * rate limit.
 */
package com.calvodex.amp.proxyServer.interfaces;

import com.calvodex.amp.restapi.entity.HttpsGatewayAPIResponse;
import com.predic8.membrane.core.interceptor.Interceptor;
import com.predic8.membrane.core.interceptor.ratelimit.LazyRateLimit;

public interface InterceptorHandler {

    public void init();

    public String createConnection(Long resourceId, String jSessionId, Long accountId) throws Exception;

    public Interceptor getInterceptorInstance(LazyRateLimit rateLimitObj);

    public HttpsGatewayAPIResponse getConnectionDetails(Long connectionId);

}
