// Stand-in for the host's backup job: copies recordings missing from the backup location once that location is reachable.
package com.adventnet.passtrix.runnable;

import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.client.util.RecordingAutoLogonUtil;
import com.calvodex.passtrix.framework.Threads.PMPJSON;
import com.calvodex.passtrix.framework.factory.PasstrixAPIFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SecondaryRecordedSessionSaveJob implements Runnable {
	private static final Logger LOGGER = Logger.getLogger(SecondaryRecordedSessionSaveJob.class.getName());
	private static final long RETRY_MILLIS = 5 * 60 * 1000L;
	private final PMPJSON properties;

	/** properties: "orgIds", the organisations whose recordings wait for the backup location. */
	public SecondaryRecordedSessionSaveJob(PMPJSON properties) {
		this.properties = properties;
	}

	public PMPJSON getProperties() {
		return properties;
	}

	/**
	 * When the backup location is set and reachable, copies each recording file of the recordings folder that the backup
	 * lacks (same relative path) and clears the queued job; otherwise logs and runs again after RETRY_MILLIS.
	 */
	@Override
	public void run() {
		String backupLocation = PMPUtils.getBackupExternalRecSessionLocation();
		Path backup = "NOTSET".equals(backupLocation) ? null : Paths.get(PMPUtils.getRecordingFolder(true));
		if (backup == null || !(backup.toFile().mkdirs() || backup.toFile().isDirectory())) {
			LOGGER.info("backup location not reachable; recordings of organisations " + properties.getArrayList("orgIds", String.class) + " wait");
			PasstrixAPIFactory.getThreadsApi().postNewJob(this, RETRY_MILLIS);
			return;
		}
		Path primary = Paths.get(PMPUtils.getRecordingFolder(false));
		if (Files.isDirectory(primary)) {
			List<Path> files;
			try (Stream<Path> walk = Files.walk(primary)) {
				files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, "cannot list " + primary, e);
				return;
			}
			for (Path file : files) {
				Path target = backup.resolve(primary.relativize(file));
				try {
					if (!Files.exists(target)) {
						Files.createDirectories(target.getParent());
						Files.copy(file, target);
					}
				} catch (IOException e) {
					LOGGER.log(Level.SEVERE, "cannot copy " + file + " to " + target, e);
				}
			}
		}
		LOGGER.info("recordings copied to backup location " + backup + File.separator);
		RecordingAutoLogonUtil.saveRecSessionSecondaryRunnable = null;
	}
}
