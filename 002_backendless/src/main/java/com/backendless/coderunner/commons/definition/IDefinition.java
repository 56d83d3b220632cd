package com.backendless.coderunner.commons.definition;

/**
 * One event that a handler method may take: its id on the wire, the handler method name and its
 * provider.
 */
public interface IDefinition {
  int getId();

  String name();

  Provider getProvider();

  Type getType();
}
