/*
 * Build timestamp shown as the build date in the startup greeting.
 */
package com.backendless.coderunner;

public class Version {

  public static final String BUILD_DATE = "2019-09-26T07:09:53Z";
}
