// Stand-in for the proxy library's base proxy rule: the target a proxy forwards to by default.
package com.predic8.membrane.core.rules;

public abstract class AbstractServiceProxy {

	private Target target;

	public Target getTarget() {
		return target;
	}

	public void setTarget(Target target) {
		this.target = target;
	}

	public static class Target {

		private final String host;
		private final int port;

		public Target(String host, int port) {
			this.host = host;
			this.port = port;
		}

		public String getHost() {
			return host;
		}

		public int getPort() {
			return port;
		}
	}
}
