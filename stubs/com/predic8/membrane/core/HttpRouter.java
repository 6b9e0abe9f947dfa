// Stand-in for the proxy library's HTTP router: opens a listener per proxy port and hands each connection to a handler.
package com.predic8.membrane.core;

import com.predic8.membrane.core.config.security.KeyStore;
import com.predic8.membrane.core.config.security.SSLParser;
import com.predic8.membrane.core.rules.ServiceProxy;
import com.predic8.membrane.core.transport.PortOccupiedException;
import com.predic8.membrane.core.transport.Transport;
import com.predic8.membrane.core.transport.http.HttpServerHandler;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * start() listens on every proxy's port (TLS with the key store of the proxy's SSLParser when it has one):
 * one accept thread per listener, a cached pool for the connections. A taken port fails start() with
 * PortOccupiedException; a key store that cannot be opened fails it with the key store's exception (a
 * wrong password has UnrecoverableKeyException as root cause). Threads are daemons.
 */
public class HttpRouter {

	private static final Logger logger = Logger.getLogger(HttpRouter.class.getName());

	private final Transport transport = new Transport();
	private final RuleManager ruleManager = new RuleManager();
	private final List<ServerSocket> listeners = new ArrayList<>();
	private final List<Thread> acceptors = new ArrayList<>();
	private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
	private ExecutorService pool;
	private volatile boolean running;

	public Transport getTransport() {
		return transport;
	}

	public RuleManager getRuleManager() {
		return ruleManager;
	}

	/** Kept for the callers; the stand-in never reloads configuration. */
	public void setHotDeploy(boolean hotDeploy) {
	}

	public boolean isRunning() {
		return running;
	}

	public synchronized void start() throws Exception {
		if (running) {
			return;
		}
		Map<Integer, List<ServiceProxy>> proxiesByPort = new LinkedHashMap<>();
		for (ServiceProxy proxy : ruleManager.getProxies()) {
			proxiesByPort.computeIfAbsent(proxy.getPort(), port -> new ArrayList<>()).add(proxy);
		}
		Map<ServerSocket, List<ServiceProxy>> opened = new LinkedHashMap<>();
		try {
			for (Map.Entry<Integer, List<ServiceProxy>> entry : proxiesByPort.entrySet()) {
				ServerSocket listener = open(entry.getKey(), entry.getValue().get(0).getSslInboundParser());
				listeners.add(listener);
				opened.put(listener, entry.getValue());
			}
		} catch (Exception e) {
			closeListeners();
			throw e;
		}
		ExecutorService connectionPool = Executors.newCachedThreadPool(task -> {
			Thread thread = new Thread(task, "proxy-connection");
			thread.setDaemon(true);
			return thread;
		});
		pool = connectionPool;
		running = true;
		for (Map.Entry<ServerSocket, List<ServiceProxy>> entry : opened.entrySet()) {
			ServerSocket listener = entry.getKey();
			Thread acceptor = new Thread(() -> accept(listener, entry.getValue(), connectionPool), "proxy-accept-" + listener.getLocalPort());
			acceptor.setDaemon(true);
			acceptor.start();
			acceptors.add(acceptor);
		}
	}

	public synchronized void stop() {
		running = false;
		closeListeners();
		// a listener blocked in accept() lets go of its port only when that call returns; a restart binds it again
		for (Thread acceptor : acceptors) {
			try {
				acceptor.join(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		acceptors.clear();
		for (Socket connection : connections) {
			close(connection);
		}
		connections.clear();
		if (pool != null) {
			pool.shutdownNow();
			pool = null;
		}
	}

	public void shutdown() {
		stop();
	}

	private void accept(ServerSocket listener, List<ServiceProxy> proxies, ExecutorService connectionPool) {
		while (running && !listener.isClosed()) {
			Socket connection;
			try {
				connection = listener.accept();
			} catch (IOException e) {
				if (running && !listener.isClosed()) {
					logger.log(Level.WARNING, "Accept failed on port " + listener.getLocalPort(), e);
					continue;
				}
				return;
			}
			connections.add(connection);
			try {
				connectionPool.execute(() -> {
					try {
						new HttpServerHandler(connection, proxies, transport).run();
					} finally {
						connections.remove(connection);
					}
				});
			} catch (RejectedExecutionException e) {
				connections.remove(connection);
				close(connection);
			}
		}
	}

	private static ServerSocket open(int port, SSLParser sslParser) throws Exception {
		ServerSocket listener = sslParser != null ? serverContext(sslParser).getServerSocketFactory().createServerSocket()
				: new ServerSocket();
		listener.setReuseAddress(true);
		try {
			listener.bind(new InetSocketAddress(port), 128);
		} catch (BindException e) {
			listener.close();
			throw new PortOccupiedException(port);
		}
		return listener;
	}

	/** The store and the key are opened with the key password. */
	private static SSLContext serverContext(SSLParser sslParser) throws Exception {
		KeyStore config = sslParser.getKeyStore();
		if (config == null || config.getLocation() == null) {
			throw new IllegalArgumentException("The TLS listener has no key store location");
		}
		String keyPassword = config.getKeyPassword();
		java.security.KeyStore keyStore = java.security.KeyStore.getInstance(config.getType() != null ? config.getType() : "JKS");
		try (InputStream in = new FileInputStream(config.getLocation())) {
			keyStore.load(in, keyPassword != null ? keyPassword.toCharArray() : null);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, keyPassword != null ? keyPassword.toCharArray() : new char[0]);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		return context;
	}

	private void closeListeners() {
		for (ServerSocket listener : listeners) {
			try {
				listener.close();
			} catch (IOException e) {
				logger.log(Level.FINE, "Closing listener failed", e);
			}
		}
		listeners.clear();
	}

	private static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
