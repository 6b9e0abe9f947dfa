// Stand-in for the proxy library's interceptor outcome: go on, answer now, or give up.
package com.predic8.membrane.core.interceptor;

public enum Outcome {
	CONTINUE, RETURN, ABORT
}
