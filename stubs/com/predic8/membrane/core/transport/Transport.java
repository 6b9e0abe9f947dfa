// Stand-in for the proxy library's transport: the interceptors run after a proxy's own, the HTTP client last.
package com.predic8.membrane.core.transport;

import com.predic8.membrane.core.interceptor.HTTPClientInterceptor;
import com.predic8.membrane.core.interceptor.Interceptor;

import java.util.ArrayList;
import java.util.List;

public class Transport {

	private List<Interceptor> interceptors = new ArrayList<>(List.of(new HTTPClientInterceptor()));

	public List<Interceptor> getInterceptors() {
		return interceptors;
	}

	public void setInterceptors(List<Interceptor> interceptors) {
		this.interceptors = interceptors;
	}
}
