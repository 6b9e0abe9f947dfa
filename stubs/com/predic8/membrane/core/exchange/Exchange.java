// Stand-in for the proxy library's exchange: one request, its response, its destinations and properties.
package com.predic8.membrane.core.exchange;

import com.predic8.membrane.core.http.Request;
import com.predic8.membrane.core.http.Response;
import com.predic8.membrane.core.transport.http.HttpServerHandler;

import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Exchange {

	private final HttpServerHandler handler;
	private Request request;
	private Response response;
	private final Map<String, Object> properties = new HashMap<>();
	private final List<String> destinations = new ArrayList<>();
	private String originalHostHeader;
	private String originalRequestUri;
	private String remoteAddrIp;
	private Socket tunnelSocket;
	private InputStream tunnelInput;

	public Exchange(HttpServerHandler handler) {
		this.handler = handler;
	}

	public HttpServerHandler getHandler() {
		return handler;
	}

	public Request getRequest() {
		return request;
	}

	public void setRequest(Request request) {
		this.request = request;
	}

	public Response getResponse() {
		return response;
	}

	public void setResponse(Response response) {
		this.response = response;
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	/** The URLs the HTTP client may send the request to; it uses the first. The list can be changed. */
	public List<String> getDestinations() {
		return destinations;
	}

	/** The Host header as the client sent it, e.g. "gateway.example:9295". */
	public String getOriginalHostHeader() {
		return originalHostHeader;
	}

	public void setOriginalHostHeader(String originalHostHeader) {
		this.originalHostHeader = originalHostHeader;
	}

	/** The original Host header without its port. */
	public String getOriginalHostHeaderHost() {
		String host = originalHostHeader;
		if (host == null) {
			return null;
		}
		if (host.startsWith("[")) {
			int end = host.indexOf(']');
			return end > 0 ? host.substring(0, end + 1) : host;
		}
		int colon = host.indexOf(':');
		return colon >= 0 ? host.substring(0, colon) : host;
	}

	public String getOriginalRequestUri() {
		return originalRequestUri;
	}

	public void setOriginalRequestUri(String originalRequestUri) {
		this.originalRequestUri = originalRequestUri;
	}

	public String getRemoteAddrIp() {
		return remoteAddrIp;
	}

	public void setRemoteAddrIp(String remoteAddrIp) {
		this.remoteAddrIp = remoteAddrIp;
	}

	/** Set by the HTTP client when the target switched protocols: the open target connection to tunnel to. */
	public void setTunnel(Socket targetSocket, InputStream targetInput) {
		this.tunnelSocket = targetSocket;
		this.tunnelInput = targetInput;
	}

	public Socket getTunnelSocket() {
		return tunnelSocket;
	}

	public InputStream getTunnelInput() {
		return tunnelInput;
	}
}
