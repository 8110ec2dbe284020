package net.teldalix.dsb.licensing;

import android.content.Context;

import net.teldalix.dsb.licensing.protected_sites.ProtectedSite;

/** For tests outside this package: stores what the licence check would have let in, a licence and its protected sites. */
public final class LicenceSeed {
	private LicenceSeed() {
	}

	public static void licence(Context context, String lk, String... sites) {
		License license = new License();
		license.licenseKey = lk;
		LicenseProvider.getInstance(LicensingDAOContext.getInstance(context)).createLicense(license);
		for (String url : sites) {
			ProtectedSite site = new ProtectedSite();
			site.url = url;
			site.lk = lk;
			new LicensingController(context).saveProtectedSite(site);
		}
	}
}
