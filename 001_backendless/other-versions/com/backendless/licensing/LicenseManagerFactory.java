/*
 * Holds one JWTLicenseManager created when the class loads, and get returns that same instance on
 * every call.
 */
package com.backendless.licensing;

public class LicenseManagerFactory
{

  private static final LicenseManager licenseManager = new JWTLicenseManager();

  public static LicenseManager get() {
    return licenseManager;
  }

}
