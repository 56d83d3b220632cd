/*
 * Common accessors that Converter relies on to look up view enum constants.
 */
package com.backendless.datamodel.enums.view;

public interface FunctionAndOperatorRepresentationDescriptor {

  int getId();

  String getDisplayName();

  String getSqlName();

}
