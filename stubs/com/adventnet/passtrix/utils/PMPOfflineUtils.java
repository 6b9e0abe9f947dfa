// Stand-in for the host's offline export options: per-user options (Ptrx_UserOptions, else the global setting).
package com.adventnet.passtrix.utils;

import com.adventnet.passtrix.PMPUtils;

public class PMPOfflineUtils {
	/** The user's OFFLINE_FILE_EXPORTED option: an offline copy of the passwords was exported. */
	public static boolean isOfflineFileExported(Long userId) {
		return PMPUtils.isUserOptionEnabled(userId, "OFFLINE_FILE_EXPORTED");
	}

	/** The status text of the user's offline copy; "" when none was exported (escaped for a JavaScript string when forScript). */
	public static String getOfflineFileStatus(Long userId, boolean forScript) {
		if (!isOfflineFileExported(userId)) {
			return "";
		}
		String text = I18NUtil.getMsg("java.PMPOfflineUtils.offline_file_exported");
		return forScript ? text.replace("\\", "\\\\").replace("'", "\\'") : text;
	}

	public static boolean isExportToXLSEnabled(Long userId) {
		return PMPUtils.isUserOptionEnabled(userId, "EXPORT_TO_XLS");
	}

	public static boolean isXLSReasonEnabled(Long userId) {
		return PMPUtils.isUserOptionEnabled(userId, "XLS_EXPORT_REASON");
	}
}
