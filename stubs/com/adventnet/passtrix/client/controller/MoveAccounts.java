// Stand-in for the host's bulk account move: the flag that a move is running (none runs here).
package com.adventnet.passtrix.client.controller;

public class MoveAccounts {
	public static volatile boolean moveStarted = false;
}
