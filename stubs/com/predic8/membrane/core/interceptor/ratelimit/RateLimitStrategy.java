// Stand-in for the proxy library's rate limit strategy: tells whether a key has used up its requests.
package com.predic8.membrane.core.interceptor.ratelimit;

public abstract class RateLimitStrategy {

	/** Counts one request for the key and answers true when that request is over the limit. */
	public abstract boolean isRequestLimitReached(String key);
}
