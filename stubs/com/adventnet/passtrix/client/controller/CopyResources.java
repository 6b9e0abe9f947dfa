// Stand-in for the host's bulk resource copy: the flag that a copy is running (none runs here).
package com.adventnet.passtrix.client.controller;

public class CopyResources {
	public static volatile boolean copyStarted = false;
}
