// Stand-in for the host's message lookup: bundle ApplicationResources, else the key itself; {0} arguments filled.
package com.adventnet.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18N {
	public static String getMsg(String key, Object... args) {
		String text = key;
		try {
			ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources");
			if (key != null && bundle.containsKey(key)) {
				text = bundle.getString(key);
			}
		} catch (MissingResourceException e) {
			// no bundle: the key stands for itself
		}
		if (text == null || args == null || args.length == 0) {
			return text;
		}
		try {
			return MessageFormat.format(text, args);
		} catch (IllegalArgumentException e) {
			return text;
		}
	}
}
