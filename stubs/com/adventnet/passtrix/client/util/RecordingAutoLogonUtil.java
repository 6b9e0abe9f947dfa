// Stand-in for the host's recording helper: file sizes and the one pending job that saves recordings to the backup location.
package com.adventnet.passtrix.client.util;

import com.adventnet.passtrix.runnable.SecondaryRecordedSessionSaveJob;

import java.io.File;

public class RecordingAutoLogonUtil {
	/** The queued backup job while it waits for the backup location; null when none is queued. */
	public static volatile SecondaryRecordedSessionSaveJob saveRecSessionSecondaryRunnable;

	/** The file's size in whole megabytes, rounded up (0 for an empty or missing file). */
	public static Long getFileSizeInMB(File file) {
		long bytes = file == null ? 0L : file.length();
		return (bytes + 1024L * 1024L - 1) / (1024L * 1024L);
	}
}
