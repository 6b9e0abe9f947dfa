/*
 * Flags requests that ask for a WebSocket upgrade by setting the exchange property use-websocket.
 * Other requests pass through unchanged, and every request continues down the chain.
 */
package com.calvodex.amp.proxyServer.interceptor;

import com.predic8.membrane.core.exchange.Exchange;
import com.predic8.membrane.core.interceptor.AbstractInterceptor;
import com.predic8.membrane.core.interceptor.Outcome;

public class WebSocketInterceptor extends AbstractInterceptor {

	@Override
	public Outcome handleRequest(Exchange exchange) {
		if ("websocket".equalsIgnoreCase(exchange.getRequest().getHeader().getFirstValue("Upgrade"))) {
			exchange.setProperty("use-websocket", Boolean.TRUE);
		}
		return Outcome.CONTINUE;
	}

}
