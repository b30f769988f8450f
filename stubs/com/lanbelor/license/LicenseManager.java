// Stand-in for the outside licence-check library (com.lanbelor.license), written from its caller XdsSOAPServlet; it always refuses.
package com.lanbelor.license;

import com.lanbelor.license.ihe.Profile;

/**
 * Licence check of a product. There is no licence here: every profile is NOT_LICENSED, whatever
 * the settings or the date; the caller only logs that.
 */
public class LicenseManager {
	private LicenseManager() {
	}

	public static LicenseManager getInstance(Product product) {
		return new LicenseManager();
	}

	public ValidationStatus isLicensed(Profile profile) {
		return ValidationStatus.NOT_LICENSED;
	}
}
