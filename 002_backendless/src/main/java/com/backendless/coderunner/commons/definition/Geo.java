/*
 * Geo-point events with ids 401 to 404, in BEFORE/AFTER pairs for adding and removing a point;
 * every constant reports the GEO provider.
 */
package com.backendless.coderunner.commons.definition;

public enum Geo implements IDefinition {
  beforeAddPoint(401, Type.BEFORE),
  afterAddPoint(402, Type.AFTER),
  beforeRemovePoint(403, Type.BEFORE),
  afterRemovePoint(404, Type.AFTER);

  private final int id;
  private final Type type;

  Geo(int id, Type type) {
    this.id = id;
    this.type = type;
  }

  @Override
  public int getId() {
    return id;
  }

  @Override
  public Provider getProvider() {
    return Provider.GEO;
  }

  @Override
  public Type getType() {
    return type;
  }
}
