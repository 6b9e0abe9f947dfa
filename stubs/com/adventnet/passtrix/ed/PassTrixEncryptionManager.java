// Stand-in for the host's encryption key manager: the master key file's path (folder: setting pmp.key.dir, else <server.dir>/conf).
package com.adventnet.passtrix.ed;

import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.utils.StandAloneUtils;

import java.io.File;

public class PassTrixEncryptionManager {
	/** <key folder>/pmp_key.key, absolute. */
	public static String getMasterKeyFilePath() {
		String dir = PMPUtils.getConfiguration("pmp.key.dir");
		if (dir == null || dir.trim().isEmpty()) {
			String serverDir = PMPUtils.getConfiguration("server.dir");
			dir = new File(serverDir == null ? "./data" : serverDir, "conf").getPath();
		}
		return new File(dir.trim(), StandAloneUtils.keyFileName).getAbsoluteFile().toPath().normalize().toString();
	}
}
