/*
 * Single custom event, id 801, of ACTION type. Its provider is always CUSTOM, so it has no before
 * or after phase.
 */
package com.backendless.coderunner.commons.definition;

public enum Custom implements IDefinition {
  handleEvent(801, Type.ACTION);

  private final int id;
  private final Type type;

  Custom(int id, Type type) {
    this.id = id;
    this.type = type;
  }

  @Override
  public int getId() {
    return id;
  }

  @Override
  public Provider getProvider() {
    return Provider.CUSTOM;
  }

  @Override
  public Type getType() {
    return type;
  }
}
