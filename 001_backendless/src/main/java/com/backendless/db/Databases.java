/*
 * Lists three database names as constants; name() returns each exact spelling.
 */
package com.backendless.db;

public enum Databases {

  main_backendless,
  backendless,
  ip2location,

}
