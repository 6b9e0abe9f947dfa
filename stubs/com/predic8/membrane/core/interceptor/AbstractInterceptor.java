// Stand-in for the proxy library's base interceptor: both handlers answer CONTINUE, both flows are on.
package com.predic8.membrane.core.interceptor;

import com.predic8.membrane.core.exchange.Exchange;

import java.util.EnumSet;

public abstract class AbstractInterceptor implements Interceptor {

	private EnumSet<Flow> flow = EnumSet.copyOf(Flow.Set.REQUEST_RESPONSE);

	@Override
	public Outcome handleRequest(Exchange exchange) throws Exception {
		return Outcome.CONTINUE;
	}

	@Override
	public Outcome handleResponse(Exchange exchange) throws Exception {
		return Outcome.CONTINUE;
	}

	public void setFlow(EnumSet<Flow> flow) {
		this.flow = EnumSet.copyOf(flow);
	}

	@Override
	public EnumSet<Flow> getFlow() {
		return flow;
	}
}
