// Stand-in for the proxy library's error for a listener port that is already taken.
package com.predic8.membrane.core.transport;

public class PortOccupiedException extends Exception {

	public PortOccupiedException(int port) {
		super("Port " + port + " is already in use.");
	}
}
