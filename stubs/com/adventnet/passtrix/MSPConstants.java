// Stand-in for the host's multi-organisation constants: the download address of the browser add-on for IE.
package com.adventnet.passtrix;

public class MSPConstants {
	public static final String IE_ADDON_URL = "/addons/ie/BrowserAddon.exe";
}
