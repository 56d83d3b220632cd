/*
 * User events with ids 201 to 210, in BEFORE/AFTER pairs for register, login, update, remove and
 * find by id; odd ids are BEFORE and even ids AFTER, and each reports the USER provider. Some
 * names match Data's, but the ids do not overlap.
 */
package com.backendless.coderunner.commons.definition;

public enum User implements IDefinition {
  beforeRegister(201, Type.BEFORE),
  afterRegister(202, Type.AFTER),
  beforeLogin(203, Type.BEFORE),
  afterLogin(204, Type.AFTER),
  beforeUpdate(205, Type.BEFORE),
  afterUpdate(206, Type.AFTER),
  beforeRemove(207, Type.BEFORE),
  afterRemove(208, Type.AFTER),
  beforeFindById(209, Type.BEFORE),
  afterFindById(210, Type.AFTER);

  private final int id;
  private final Type type;

  User(int id, Type type) {
    this.id = id;
    this.type = type;
  }

  @Override
  public int getId() {
    return id;
  }

  @Override
  public Provider getProvider() {
    return Provider.USER;
  }

  @Override
  public Type getType() {
    return type;
  }
}
