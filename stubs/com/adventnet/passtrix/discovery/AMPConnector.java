// Stand-in for the host's hook to the module: the module's access object, handed in at module start.
package com.adventnet.passtrix.discovery;

public class AMPConnector {
	public static volatile Object ampAccess;
}
