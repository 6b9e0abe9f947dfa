/*
 * Chooses the session interceptor handler and assembles the gateway's interceptor chain.
 * initializeInterceptor may swap the default handler for the old-model one, and it calls init on
 * whichever handler is chosen. Until it runs, the default handler is used without init.
 * getInterceptors builds a per-minute rate limit and asks each handler in the chain for an
 * interceptor that uses it.
 */
package com.calvodex.amp.proxyServer.provider;

import com.calvodex.amp.proxyServer.HttpJumpServerUtil;
import com.calvodex.amp.proxyServer.handler.GSInterceptorHandler;
import com.calvodex.amp.proxyServer.handler.HeaderFilterInterceptorHandler;
import com.calvodex.amp.proxyServer.handler.SingleSessionInterceptorHandler;
import com.calvodex.amp.proxyServer.handler.WebSocketInterceptorHandler;
import com.calvodex.amp.proxyServer.interfaces.InterceptorHandler;
import com.calvodex.amp.proxyServer.utils.GatewayServerCustomPropertyUtils;
import com.calvodex.amp.proxyServer.utils.GatewayServerLogger;
import com.predic8.membrane.core.interceptor.Interceptor;
import com.predic8.membrane.core.interceptor.ratelimit.LazyRateLimit;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

public class InterceptorProvider {

	private static Logger logger = Logger.getLogger(InterceptorProvider.class.getName());

	private static GatewayServerLogger gatewayServerLogger = GatewayServerLogger.getInstance();

	/**
	 * Default handler. initializeInterceptor replaces it when the old-model property is set.
	 */
	private static InterceptorHandler interceptorHandler = new SingleSessionInterceptorHandler();

	public static InterceptorHandler getInterceptorHandler() {
		return interceptorHandler;
	}

	public static void initializeInterceptor() {
		if (GatewayServerCustomPropertyUtils.isOldModel()) {
			interceptorHandler = new GSInterceptorHandler();
		}
		interceptorHandler.init();
		gatewayServerLogger.log(logger, "End InterceptorProvider initializeInterceptor method");
	}

	public static String createHttpsGatewaySession(Long resourceId, String jSessionId, Long accountId) throws Exception {
		return InterceptorProvider.getInterceptorHandler().createConnection(resourceId, jSessionId, accountId);
	}

	public static List<Interceptor> getInterceptors() {
		// Allows the configured threshold of requests in each one-minute period. A new limiter is
		// created on every call, so separately built chains do not share counts.
		LazyRateLimit rateLimitObj = new LazyRateLimit(Duration.ofMinutes(1), HttpJumpServerUtil.getHttpsGatewayThreshold());
		return createInterceptorChain(rateLimitObj);
	}

	private static List<Interceptor> createInterceptorChain(LazyRateLimit rateLimitObj) {

		// The list order is the chain order: the header filter first, then the session handler,
		// then the WebSocket one. All of them receive the same rate limit object.
		List<InterceptorHandler> interceptorHandlers = new ArrayList<>(
				Arrays.asList(new HeaderFilterInterceptorHandler(), interceptorHandler, new WebSocketInterceptorHandler()));

		List<Interceptor> interceptorChain = new ArrayList<>();
		// The loop variable shadows the static field; the static handler is already in the list
		// above.
		for (InterceptorHandler interceptorHandler : interceptorHandlers) {
			interceptorChain.add(interceptorHandler.getInterceptorInstance(rateLimitObj));
		}

		return interceptorChain;

	}

}
