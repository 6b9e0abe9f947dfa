// Stand-in for the host's message helper: bundle ApplicationResources, else the key itself; {0} arguments filled; user languages.
package com.adventnet.passtrix.utils;

import com.adventnet.i18n.I18N;
import com.adventnet.passtrix.PMPUtils;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class I18NUtil {
	/** Whether users may choose their own language (the page code resets it to true). */
	public static boolean isLanguageAllowed = true;

	public static String getMsg(String key) {
		return I18N.getMsg(key, new Object[0]);
	}

	public static String getMsg(String key, Object... args) {
		return I18N.getMsg(key, args);
	}

	/** The message from the given bundle when it holds the key, else the key itself. */
	public static String getMsg(ResourceBundle bundle, String key, Object... args) {
		String text = bundle != null && key != null && bundle.containsKey(key) ? bundle.getString(key) : key;
		if (text == null || args == null || args.length == 0) {
			return text;
		}
		try {
			return MessageFormat.format(text, args);
		} catch (IllegalArgumentException e) {
			return text;
		}
	}

	public static ResourceBundle getDefaultResourceBundle() {
		return ResourceBundle.getBundle("ApplicationResources");
	}

	/** The user's LANGUAGE option, else setting DEFAULTUSERLANGUAGE, else "en". */
	public static String getUserLanguageCode(Long userId) {
		String code = QueryUtil.queryString("SELECT OPTION_VALUE FROM Ptrx_UserOptions WHERE USER_ID = ? AND OPTION_NAME = ?", userId, "LANGUAGE");
		if (code == null || code.trim().isEmpty()) {
			code = PMPUtils.getConfiguration("DEFAULTUSERLANGUAGE");
		}
		return code == null || code.trim().isEmpty() ? "en" : code.trim();
	}
}
