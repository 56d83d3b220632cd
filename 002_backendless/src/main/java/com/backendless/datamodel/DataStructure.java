/*
 * A named data structure that reports whether it is a view.
 */
package com.backendless.datamodel;

public interface DataStructure {

  String getName();

  Boolean getIsView();

}
