// Stand-in for the proxy library's interceptor: one step of the request/response chain of a proxy.
package com.predic8.membrane.core.interceptor;

import com.predic8.membrane.core.exchange.Exchange;

import java.util.EnumSet;

public interface Interceptor {

	enum Flow {
		REQUEST, RESPONSE;

		public static final class Set {
			public static final EnumSet<Flow> REQUEST_RESPONSE = EnumSet.of(REQUEST, RESPONSE);
		}
	}

	Outcome handleRequest(Exchange exchange) throws Exception;

	Outcome handleResponse(Exchange exchange) throws Exception;

	/** The flows (request, response) in which the chain calls this interceptor. */
	EnumSet<Flow> getFlow();
}
