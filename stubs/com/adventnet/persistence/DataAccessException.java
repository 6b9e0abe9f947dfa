// Stand-in for the host's persistence exception: a checked exception for failed database work.
package com.adventnet.persistence;

public class DataAccessException extends Exception {
	public DataAccessException(String message) {
		super(message);
	}

	public DataAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
