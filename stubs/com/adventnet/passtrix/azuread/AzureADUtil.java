// Stand-in for the host's Azure AD integration: the configured tenant domains (setting AZURE_AD_DOMAINS, comma separated).
package com.adventnet.passtrix.azuread;

import com.adventnet.passtrix.PMPUtils;

import java.util.ArrayList;
import java.util.List;

public class AzureADUtil {
	/** Empty when none is configured. */
	public static List<String> getAzureDomains() {
		List<String> domains = new ArrayList<>();
		String value = PMPUtils.getConfiguration("AZURE_AD_DOMAINS");
		if (value != null) {
			for (String domain : value.split(",")) {
				if (!domain.trim().isEmpty()) {
					domains.add(domain.trim());
				}
			}
		}
		return domains;
	}
}
