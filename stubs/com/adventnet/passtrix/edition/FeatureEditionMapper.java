// Stand-in for the host's edition and licence map: this installation is the remote-access-only edition, unlicensed.
package com.adventnet.passtrix.edition;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FeatureEditionMapper {
	/** Edition number of the remote-access-only edition. */
	public static final byte RAM_EDITION = 5;

	public static boolean isRAMOnly() {
		return true;
	}

	public static boolean isPAM() {
		return false;
	}

	/** A licence check: always false here; no key, setting or date makes it true. */
	public static boolean isRAMLicensed() {
		return false;
	}

	public static boolean isStandardEdition() {
		return false;
	}

	public static boolean isStandardNGEdition() {
		return false;
	}

	public static byte getCurrentEdition() {
		return RAM_EDITION;
	}

	/** Licensed product components: the licence module name and the property holding the licensed count. */
	public enum ProductComponent {
		RAM("RAM", "NumberOfConnectionUsers");

		public final Map<String, Object> mainComponentName;

		ProductComponent(String componentName, String componentProperty) {
			Map<String, Object> map = new HashMap<>();
			map.put("ComponentName", componentName);
			map.put("ComponentProperty", componentProperty);
			mainComponentName = Collections.unmodifiableMap(map);
		}
	}
}
