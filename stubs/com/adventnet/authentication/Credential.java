// Stand-in for the host's user credential: who is signed in and from which host.
package com.adventnet.authentication;

public class Credential {
	private final String loginName;
	private final Long userId;
	private final String hostName;

	public Credential(String loginName, Long userId, String hostName) {
		this.loginName = loginName;
		this.userId = userId;
		this.hostName = hostName;
	}

	public String getLoginName() {
		return loginName;
	}

	public Long getUserId() {
		return userId;
	}

	/** The client's address. */
	public String getHostName() {
		return hostName;
	}
}
