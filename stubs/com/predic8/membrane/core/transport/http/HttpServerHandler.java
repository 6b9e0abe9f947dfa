// Stand-in for the proxy library's connection handler: reads requests from one client connection, runs the chain, writes the answers.
package com.predic8.membrane.core.transport.http;

import com.predic8.membrane.core.exchange.Exchange;
import com.predic8.membrane.core.http.Request;
import com.predic8.membrane.core.http.Response;
import com.predic8.membrane.core.interceptor.Interceptor;
import com.predic8.membrane.core.interceptor.Outcome;
import com.predic8.membrane.core.rules.AbstractServiceProxy;
import com.predic8.membrane.core.rules.ServiceProxy;
import com.predic8.membrane.core.transport.Transport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpServerHandler implements Runnable {

	private static final Logger logger = Logger.getLogger(HttpServerHandler.class.getName());
	private static final int IDLE_TIMEOUT = 60000;
	private static final Set<String> NOT_COPIED = Set.of("content-length", "transfer-encoding", "connection", "keep-alive");
	private static final Set<String> NOT_COPIED_ON_SWITCH = Set.of("content-length", "transfer-encoding");

	private final Socket socket;
	private final List<ServiceProxy> proxies;
	private final Transport transport;

	/** proxies: those listening on this connection's port; transport: the router's, run after a proxy's own interceptors. */
	public HttpServerHandler(Socket socket, List<ServiceProxy> proxies, Transport transport) {
		this.socket = socket;
		this.proxies = proxies;
		this.transport = transport;
	}

	public int getLocalPort() {
		return socket.getLocalPort();
	}

	@Override
	public void run() {
		try (Socket s = socket) {
			s.setSoTimeout(IDLE_TIMEOUT);
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			boolean keepAlive = true;
			while (keepAlive) {
				Request request = readRequest(in, out);
				if (request == null) {
					return;
				}
				keepAlive = isKeepAlive(request);
				Exchange exchange = new Exchange(this);
				Response response = handle(exchange, request);
				Socket target = exchange.getTunnelSocket();
				if (target != null && response.getStatusCode() == 101) {
					writeResponse(out, request, response, false);
					tunnel(in, out, exchange);
					return;
				}
				if (target != null) {
					target.close();
				}
				writeResponse(out, request, response, keepAlive);
			}
		} catch (IOException e) {
			logger.log(Level.FINE, "Client connection ended: " + e.getMessage(), e);
		}
	}

	private Request readRequest(InputStream in, OutputStream out) throws IOException {
		String line = HttpIO.readLine(in);
		while (line != null && line.isEmpty()) {
			line = HttpIO.readLine(in);
		}
		if (line == null) {
			return null;
		}
		String[] parts = line.split(" ");
		if (parts.length != 3 || !parts[2].startsWith("HTTP/")) {
			throw new IOException("Bad request line: " + line);
		}
		Request request = new Request();
		request.setMethod(parts[0]);
		request.setUri(parts[1]);
		request.setVersion(parts[2]);
		HttpIO.readHeader(in, request.getHeader());
		if ("100-continue".equalsIgnoreCase(request.getHeader().getFirstValue("Expect"))) {
			request.getHeader().removeFields("Expect");
			out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		}
		request.setBody(HttpIO.readBody(in, request.getHeader(), false));
		return request;
	}

	private static boolean isKeepAlive(Request request) {
		String connection = request.getHeader().getFirstValue("Connection");
		if (connection != null && connection.toLowerCase().contains("close")) {
			return false;
		}
		return !"HTTP/1.0".equals(request.getVersion()) || (connection != null && connection.toLowerCase().contains("keep-alive"));
	}

	/**
	 * Runs the proxy's interceptors, then the transport's, until one does not answer CONTINUE; then runs
	 * handleResponse in reverse order over those that answered CONTINUE. ABORT sends the response set, or a 500.
	 */
	private Response handle(Exchange exchange, Request request) {
		ServiceProxy proxy = null;
		for (ServiceProxy candidate : proxies) {
			if (candidate.matches(request.getMethod(), request.getUri())) {
				proxy = candidate;
				break;
			}
		}
		if (proxy == null) {
			return Response.ResponseBuilder.newInstance().status(404, "Not Found").contentType("text/plain;charset=UTF-8")
					.body("No proxy for " + request.getMethod() + " " + request.getUri()).build();
		}
		exchange.setRequest(request);
		exchange.setRemoteAddrIp(socket.getInetAddress().getHostAddress());
		String host = request.getHeader().getFirstValue("Host");
		exchange.setOriginalHostHeader(host != null ? host : socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort());
		exchange.setOriginalRequestUri(request.getUri());
		AbstractServiceProxy.Target target = proxy.getTarget();
		if (target != null) {
			// This stub always builds an http destination from the target, while Membrane uses an
			// https address when the target has SSL configured.
			exchange.getDestinations().add("http://" + target.getHost() + ":" + target.getPort() + request.getUri());
		}

		// In Membrane the transport's chain matches the proxy and runs that proxy's interceptors
		// partway through itself. This stub instead runs all of the proxy's interceptors before
		// every transport interceptor.
		List<Interceptor> chain = new ArrayList<>(proxy.getInterceptors());
		chain.addAll(transport.getInterceptors());
		List<Interceptor> passed = new ArrayList<>();
		try {
			Outcome outcome = Outcome.CONTINUE;
			for (Interceptor interceptor : chain) {
				if (interceptor.getFlow().contains(Interceptor.Flow.REQUEST)) {
					outcome = interceptor.handleRequest(exchange);
					if (outcome != Outcome.CONTINUE) {
						break;
					}
				}
				passed.add(interceptor);
			}
			// Here ABORT only stops the chain and picks the response. Membrane's flow controller
			// would also call handleAbort on the interceptors that already passed, which this stub
			// never does.
			if (outcome == Outcome.ABORT || exchange.getResponse() == null) {
				return exchange.getResponse() != null ? exchange.getResponse() : error(null);
			}
			for (int i = passed.size() - 1; i >= 0; i--) {
				Interceptor interceptor = passed.get(i);
				if (interceptor.getFlow().contains(Interceptor.Flow.RESPONSE) && interceptor.handleResponse(exchange) == Outcome.ABORT) {
					break;
				}
			}
			return exchange.getResponse() != null ? exchange.getResponse() : error(null);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while handling " + request.getMethod() + " " + request.getUri(), e);
			return error(e);
		}
	}

	private static Response error(Exception e) {
		return Response.ResponseBuilder.newInstance().status(500, "Internal Server Error").contentType("text/plain;charset=UTF-8")
				.body(e == null ? "The request could not be handled." : "The request could not be handled: " + e).build();
	}

	private static void writeResponse(OutputStream out, Request request, Response response, boolean keepAlive) throws IOException {
		int code = response.getStatusCode();
		List<String> extra = new ArrayList<>();
		byte[] body = null;
		boolean head = "HEAD".equalsIgnoreCase(request.getMethod());
		if (code == 101) {
			HttpIO.write(out, "HTTP/1.1 101 " + response.getStatusMessage(), response.getHeader(), NOT_COPIED_ON_SWITCH, extra, null);
			return;
		}
		if (code >= 200 && code != 204 && code != 304) {
			String length = head ? response.getHeader().getFirstValue("Content-Length") : String.valueOf(response.getBody().length);
			if (length != null) {
				extra.add("Content-Length: " + length);
			}
			body = head ? null : response.getBody();
		}
		extra.add(keepAlive ? "Connection: keep-alive" : "Connection: close");
		HttpIO.write(out, "HTTP/1.1 " + code + " " + response.getStatusMessage(), response.getHeader(), NOT_COPIED, extra, body);
	}

	private void tunnel(InputStream clientIn, OutputStream clientOut, Exchange exchange) throws IOException {
		Socket target = exchange.getTunnelSocket();
		try (target) {
			socket.setSoTimeout(0);
			OutputStream targetOut = target.getOutputStream();
			Thread upstream = new Thread(() -> {
				HttpIO.pump(clientIn, targetOut);
				close(target);
			}, "proxy-tunnel-" + getLocalPort());
			upstream.setDaemon(true);
			upstream.start();
			HttpIO.pump(exchange.getTunnelInput(), clientOut);
		} finally {
			close(socket);
		}
	}

	private static void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
