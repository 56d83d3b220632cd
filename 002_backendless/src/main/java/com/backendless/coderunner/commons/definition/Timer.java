/*
 * Single timer event, id 701, of ACTION type, whose provider is always TIMER; the constant name
 * execute is the name its handler method takes.
 */
package com.backendless.coderunner.commons.definition;

public enum Timer implements IDefinition {
  execute(701, Type.ACTION);

  private final int id;
  private final Type type;

  Timer(int id, Type type) {
    this.id = id;
    this.type = type;
  }

  @Override
  public int getId() {
    return id;
  }

  @Override
  public Provider getProvider() {
    return Provider.TIMER;
  }

  @Override
  public Type getType() {
    return type;
  }
}
