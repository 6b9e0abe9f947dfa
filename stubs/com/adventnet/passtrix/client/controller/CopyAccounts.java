// Stand-in for the host's bulk account copy: the flag that a copy is running (none runs here).
package com.adventnet.passtrix.client.controller;

public class CopyAccounts {
	public static volatile boolean copyStarted = false;
}
