/*
 * Wraps the framework's HTTP client interceptor, which forwards the request to the target server.
 * A TLS failure during that call ends the exchange with a certificate-invalid response instead of
 * propagating as an exception.
 */
package com.calvodex.amp.proxyServer.interceptor;

import com.calvodex.amp.proxyServer.utils.InterceptorUtils;
import com.predic8.membrane.core.exchange.Exchange;
import com.predic8.membrane.core.interceptor.Outcome;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;

public class HTTPClientInterceptor extends com.predic8.membrane.core.interceptor.HTTPClientInterceptor {

	private static Logger logger = Logger.getLogger(HTTPClientInterceptor.class.getName());

	@Override
	public Outcome handleRequest(Exchange exchange) throws Exception {
		try {
			return super.handleRequest(exchange);
		} catch (SSLException sslException) {
			logger.log(Level.SEVERE, "SSL Exception during communicate to target Server and its url is - {0}",
					new String[] { (String) exchange.getProperty("targetUrl") });
			logger.log(Level.SEVERE, "SSL Exception is - ", sslException);
			InterceptorUtils.setSSLCertificateInvalidResponse(exchange);
			return Outcome.RETURN;
		}
	}

}
