// Stand-in for the host's product naming: the product name from setting PRODUCT_NAME.
package com.adventnet.passtrix;

public class ProductUtil {
	/** The name sent in the gateway's Server header: setting PRODUCT_NAME, "Access Manager" when unset. */
	public static String getProductName() {
		String name = PMPUtils.getConfiguration("PRODUCT_NAME");
		return MSPUtil.isValid(name) ? name : "Access Manager";
	}
}
