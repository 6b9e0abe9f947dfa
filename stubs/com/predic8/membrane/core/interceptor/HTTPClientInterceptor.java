// Stand-in for the proxy library's HTTP client step: sends the request to the exchange's first destination and keeps the answer.
package com.predic8.membrane.core.interceptor;

import com.predic8.membrane.core.HttpRouter;
import com.predic8.membrane.core.exchange.Exchange;
import com.predic8.membrane.core.http.Request;
import com.predic8.membrane.core.http.Response;
import com.predic8.membrane.core.transport.http.HttpIO;
import com.predic8.membrane.core.transport.ssl.StaticSSLContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

/**
 * Opens a new connection per request ("Connection: close"), follows no redirect and keeps the target's
 * status code and reason. An https destination is opened with the StaticSSLContext in the exchange
 * property "SSL_CONTEXT" (the JVM default context without it); TLS failures leave as SSLException.
 * With the property "use-websocket" set the Upgrade is passed on, and a 101 answer leaves the target
 * connection open on the exchange for the listener to tunnel.
 */
public class HTTPClientInterceptor extends AbstractInterceptor {

	private static final int CONNECT_TIMEOUT = 30000;
	private static final int READ_TIMEOUT = 300000;
	private static final Set<String> NOT_FORWARDED = Set.of("host", "connection", "keep-alive", "proxy-connection",
			"transfer-encoding", "te", "trailer", "upgrade", "content-length", "expect");

	/** The client keeps no state of the router. */
	public void init(HttpRouter router) {
	}

	@Override
	public Outcome handleRequest(Exchange exchange) throws Exception {
		// Only the first destination is ever tried, and a failure is never retried. The library's
		// HTTP client retries failed calls and moves on to the other destinations in the list.
		URL url = new URL(exchange.getDestinations().get(0));
		boolean websocket = Boolean.TRUE.equals(exchange.getProperty("use-websocket"));
		Request request = exchange.getRequest();
		// Unlike this stub, the library's HTTP client keeps keep-alive connections in a pool and
		// reuses them.
		Socket socket = connect(exchange, url);
		boolean tunnel = false;
		try {
			socket.setSoTimeout(READ_TIMEOUT);
			List<String> extra = new ArrayList<>();
			extra.add("Host: " + url.getHost() + (url.getPort() != -1 ? ":" + url.getPort() : ""));
			String method = request.getMethod().toUpperCase();
			if (request.getBody().length > 0 || method.equals("POST") || method.equals("PUT") || method.equals("PATCH")) {
				extra.add("Content-Length: " + request.getBody().length);
			}
			String upgrade = request.getHeader().getFirstValue("Upgrade");
			if (websocket && upgrade != null) {
				extra.add("Connection: Upgrade");
				extra.add("Upgrade: " + upgrade);
			} else {
				extra.add("Connection: close");
			}
			String target = url.getFile().isEmpty() ? "/" : url.getFile();
			HttpIO.write(new BufferedOutputStream(socket.getOutputStream()), request.getMethod() + " " + target + " HTTP/1.1",
					request.getHeader(), NOT_FORWARDED, extra, request.getBody());

			InputStream in = new BufferedInputStream(socket.getInputStream());
			Response response = readResponse(in, method, websocket);
			exchange.setResponse(response);
			if (websocket && response.getStatusCode() == 101) {
				socket.setSoTimeout(0);
				exchange.setTunnel(socket, in);
				tunnel = true;
			}
			return Outcome.RETURN;
		} finally {
			if (!tunnel) {
				socket.close();
			}
		}
	}

	private static Response readResponse(InputStream in, String method, boolean websocket) throws IOException {
		while (true) {
			String statusLine = HttpIO.readLine(in);
			if (statusLine == null) {
				throw new EOFException("The target closed the connection without an answer");
			}
			String[] parts = statusLine.split(" ", 3);
			if (parts.length < 2 || !parts[0].startsWith("HTTP/")) {
				throw new IOException("Bad status line from the target: " + statusLine);
			}
			Response response = new Response();
			response.setStatusCode(Integer.parseInt(parts[1].trim()));
			response.setStatusMessage(parts.length > 2 ? parts[2] : "");
			HttpIO.readHeader(in, response.getHeader());
			int code = response.getStatusCode();
			if (code == 101 && websocket) {
				return response;
			}
			if (code < 200) {
				continue; // 100 Continue and other interim answers
			}
			if (!method.equals("HEAD") && code != 204 && code != 304) {
				response.setBody(HttpIO.readBody(in, response.getHeader(), true));
			}
			return response;
		}
	}

	private static Socket connect(Exchange exchange, URL url) throws IOException {
		String host = url.getHost();
		if (host.startsWith("[") && host.endsWith("]")) {
			host = host.substring(1, host.length() - 1);
		}
		int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
		Socket plain = new Socket();
		try {
			plain.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
			if (!"https".equalsIgnoreCase(url.getProtocol())) {
				return plain;
			}
			SSLSocket ssl = (SSLSocket) sslContext(exchange).getSocketFactory().createSocket(plain, host, port, true);
			// Host names are checked as https does, unless the host application set its own default verifier.
			HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
			boolean jdkVerifier = verifier.getClass().getName().startsWith(HttpsURLConnection.class.getName() + "$");
			if (jdkVerifier) {
				SSLParameters parameters = ssl.getSSLParameters();
				parameters.setEndpointIdentificationAlgorithm("HTTPS");
				ssl.setSSLParameters(parameters);
			}
			ssl.setSoTimeout(CONNECT_TIMEOUT);
			ssl.startHandshake();
			if (!jdkVerifier && !verifier.verify(host, ssl.getSession())) {
				throw new SSLPeerUnverifiedException("Host name " + host + " does not match the certificate");
			}
			return ssl;
		} catch (IOException e) {
			plain.close();
			throw e;
		}
	}

	private static SSLContext sslContext(Exchange exchange) throws IOException {
		Object context = exchange.getProperty("SSL_CONTEXT");
		if (context instanceof StaticSSLContext) {
			return ((StaticSSLContext) context).getSslContext();
		}
		try {
			return SSLContext.getDefault();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
