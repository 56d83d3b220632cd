/*
 * Mutable holder for license details whose setters return this for chaining, as getFromToken does
 * when filling it from token claims. Unknown JSON properties are ignored, so extra fields in a
 * license-server reply do not fail deserialization in getFromCloud.
 */
package com.backendless.licensing;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LicenseInfo
{

  private String companyName;
  /**
   * Stays 0 when never set.
   */
  private int instances;
  private Date expiration;


  public String getCompanyName() {
    return companyName;
  }

  public LicenseInfo setCompanyName(String companyName) {
    this.companyName = companyName;
    return this;
  }

  public int getInstances() {
    return instances;
  }

  public LicenseInfo setInstances(int instances) {
    this.instances = instances;
    return this;
  }

  public Date getExpiration() {
    return expiration;
  }

  public LicenseInfo setExpiration(Date expiration) {
    this.expiration = expiration;
    return this;
  }

  @Override
  public String toString() {
    return "LicenseInfo{" +
        "companyName='" + companyName + '\'' +
        ", instances=" + instances +
        ", expiration=" + expiration +
        '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    LicenseInfo that = (LicenseInfo) o;
    return instances == that.instances &&
        Objects.equals(companyName, that.companyName) &&
        Objects.equals(expiration, that.expiration);
  }

  @Override
  public int hashCode() {

    return Objects.hash(companyName, instances, expiration);
  }
}
