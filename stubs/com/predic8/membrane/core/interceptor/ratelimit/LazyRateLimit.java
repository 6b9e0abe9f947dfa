// Stand-in for the proxy library's lazy rate limit: at most requestLimit requests per key in a window that restarts each duration.
package com.predic8.membrane.core.interceptor.ratelimit;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

public class LazyRateLimit extends RateLimitStrategy {

	private final Duration requestLimitDuration;
	private final int requestLimit;
	private final Map<String, Integer> counts = new HashMap<>();
	private long windowEnd;

	public LazyRateLimit(Duration requestLimitDuration, int requestLimit) {
		this.requestLimitDuration = requestLimitDuration;
		this.requestLimit = requestLimit;
		this.windowEnd = System.nanoTime() + requestLimitDuration.toNanos();
	}

	public Duration getRequestLimitDuration() {
		return requestLimitDuration;
	}

	public int getRequestLimit() {
		return requestLimit;
	}

	/** The window is checked when a request comes (lazily): once it has run out, every count starts again. */
	@Override
	public synchronized boolean isRequestLimitReached(String key) {
		long now = System.nanoTime();
		if (now - windowEnd >= 0) {
			counts.clear();
			windowEnd = now + requestLimitDuration.toNanos();
		}
		return counts.merge(String.valueOf(key), 1, Integer::sum) > requestLimit;
	}
}
