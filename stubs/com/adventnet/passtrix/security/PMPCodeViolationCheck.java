// Stand-in for the host's file access guard: a file may be used only inside its home folder (no path escapes).
package com.adventnet.passtrix.security;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

public class PMPCodeViolationCheck {
	private static final Logger LOGGER = Logger.getLogger(PMPCodeViolationCheck.class.getName());

	/** Same as the four-argument form without the delete check. */
	public static boolean isFileAccessAllowed(String homeDir, String filePath, boolean isRead) {
		return isFileAccessAllowed(homeDir, filePath, isRead, false);
	}

	/**
	 * True when filePath (absolute, or relative to homeDir) resolves inside homeDir after following links and "..";
	 * with isRead the file must also be a readable regular file, with isDelete its folder must be writable.
	 */
	public static boolean isFileAccessAllowed(String homeDir, String filePath, boolean isRead, boolean isDelete) {
		if (homeDir == null || filePath == null) {
			return false;
		}
		try {
			File home = new File(homeDir).getCanonicalFile();
			File path = new File(filePath);
			File file = (path.isAbsolute() ? path : new File(home, filePath)).getCanonicalFile();
			boolean inside = file.toPath().startsWith(home.toPath()) && !file.equals(home);
			if (!inside) {
				LOGGER.warning("access outside " + home + " refused: " + filePath);
				return false;
			}
			if (isRead && !(file.isFile() && file.canRead())) {
				return false;
			}
			return !isDelete || (file.getParentFile() != null && file.getParentFile().canWrite());
		} catch (IOException e) {
			LOGGER.warning("path not resolvable: " + filePath);
			return false;
		}
	}
}
