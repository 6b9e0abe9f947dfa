/*
 * Adds a fixed set of security headers to every response that lacks them, and leaves requests
 * untouched. When a gateway property enables it, it also prepends 'self' to the source directives
 * of any Content-Security-Policy header the target sent. handleResponse passes the response header
 * to addSecurityHeaders, which makes one pass over the existing fields for both tasks.
 */
package com.calvodex.amp.proxyServer.interceptor;

import com.calvodex.amp.proxyServer.utils.GatewayServerCustomPropertyUtils;
import com.predic8.membrane.core.exchange.Exchange;
import com.predic8.membrane.core.http.Header;
import com.predic8.membrane.core.http.HeaderField;
import com.predic8.membrane.core.interceptor.AbstractInterceptor;
import com.predic8.membrane.core.interceptor.Outcome;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HeaderFilterInterceptor extends AbstractInterceptor {

	/**
	 * Maps each header name to its default value. It is filled once in the static block and only
	 * read afterwards.
	 */
	private static Map<String, String> productHeader = new HashMap<>();

	static {

		productHeader.put("Strict-Transport-Security", "max-age=63072000");
		productHeader.put("X-XSS-Protection", "1; mode=block");
		productHeader.put("X-Content-Type-Options", "nosniff");
	}

	public Outcome handleRequest(Exchange exchange) {

		return Outcome.CONTINUE;
	}

	public Outcome handleResponse(Exchange exchange) {

		addSecurityHeaders(exchange.getResponse().getHeader());
		return Outcome.CONTINUE;
	}

	private void addSecurityHeaders(Header header) {
		// Copies the key set so that removing the names already present never shrinks the shared
		// map. For example, if the target sent only x-content-type-options, the other two headers
		// are added.
		Set<String> productHeadersName = new HashSet<>(productHeader.keySet());
		HeaderField[] headerFields = header.getAllHeaderFields();
		for (HeaderField headerField : headerFields) {
			// Names are compared case-insensitively, so a value the target sent in any letter case
			// is kept rather than duplicated.
			productHeadersName.removeIf(headerName -> headerName.equalsIgnoreCase(headerField.getHeaderName().toString()));
			if (GatewayServerCustomPropertyUtils.isCSPHeaderModify()
					&& headerField.getHeaderName().toString().equalsIgnoreCase("Content-Security-Policy")) {
				addContentSecurityPolicySrc(headerField);
			}
		}
		for (String headerName : productHeadersName) {
			header.add(new HeaderField(headerName, productHeader.get(headerName)));
		}
	}

	private void addContentSecurityPolicySrc(HeaderField headerField) {
		String cspValue = headerField.getValue();
		// Uses plain text replacement, so "default-src https:" becomes "default-src 'self'
		// https:". The bare script-src and style-src patterns require a following space or the end
		// of the value, so they do not match the -elem and -attr forms rewritten just before them.
		cspValue = cspValue.replaceAll("default-src", "default-src 'self'")
				.replaceAll("script-src-elem", "script-src-elem 'self'")
				.replaceAll("script-src-attr", "script-src-attr 'self'")
				.replaceAll("\\bscript-src(?=\\s|$)", "script-src 'self'")
				.replaceAll("style-src-elem", "style-src-elem 'self'")
				.replaceAll("style-src-attr", "style-src-attr 'self'")
				.replaceAll("\\bstyle-src(?=\\s|$)", "style-src 'self'")
				.replaceAll("img-src", "img-src 'self'")
				.replaceAll("font-src", "font-src 'self'")
				.replaceAll("form-action", "form-action 'self'");
		headerField.setValue(cspValue);
	}

}
