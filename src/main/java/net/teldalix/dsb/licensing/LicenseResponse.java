/*
 * Plain data holder with public fields for a license's key, status codes, client name and
 * protected-site lists; it has no behavior.
 */
package net.teldalix.dsb.licensing;

import java.util.ArrayList;

public class LicenseResponse {
   public String licenseKey;
   public boolean malwareActive;
   public int licenseStatus;
   public String status;
   public String clientName;
   public int licenseId;
   public ArrayList<String> protectedSites;
   public ArrayList<String> descriptionProtectedSites;
}
