// Stand-in for the host's message lookup: bundle ApplicationResources, else the key itself; {0} arguments filled.
package com.adventnet.i18n;

import com.adventnet.passtrix.utils.I18NUtil;

public class I18N {
	public static String getMsg(String key, Object... args) {
		return I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(), key, args);
	}
}
