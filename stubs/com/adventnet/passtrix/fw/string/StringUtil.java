// Stand-in for the host's string helper: a usable value is non-null, not blank and not the text "null".
package com.adventnet.passtrix.fw.string;

public class StringUtil {
	public static boolean isValid(String value) {
		return value != null && !value.trim().isEmpty() && !"null".equalsIgnoreCase(value.trim());
	}
}
