/*
 * Data-table events with ids 101 to 114, in pairs where odd ids are BEFORE and even ids are AFTER;
 * every constant reports the DATA provider. Each one also records which handler argument holds the
 * table's objects.
 */
package com.backendless.coderunner.commons.definition;

public enum Data implements IDefinition {
  /**
   * Create and update point at argument 1. Remove and every find variant use -1, so no argument is
   * taken as table objects for them.
   */
  beforeCreate(101, Type.BEFORE, 1),
  afterCreate(102, Type.AFTER, 1),
  beforeUpdate(103, Type.BEFORE, 1),
  afterUpdate(104, Type.AFTER, 1),
  beforeRemove(105, Type.BEFORE, -1),
  afterRemove(106, Type.AFTER, -1),
  beforeFindById(107, Type.BEFORE, -1),
  afterFindById(108, Type.AFTER, -1),
  beforeFind(109, Type.BEFORE, -1),
  afterFind(110, Type.AFTER, -1),
  beforeFirst(111, Type.BEFORE, -1),
  afterFirst(112, Type.AFTER, -1),
  beforeLast(113, Type.BEFORE, -1),
  afterLast(114, Type.AFTER, -1);

  private final int id;
  private final Type type;
  /**
   * Index of the handler argument that holds the table's objects, -1 when none.
   */
  private final int genericArgIndex;

  Data(int id, Type type, int genericArgIndex) {
    this.id = id;
    this.type = type;
    this.genericArgIndex = genericArgIndex;
  }

  @Override
  public int getId() {
    return id;
  }

  @Override
  public Provider getProvider() {
    return Provider.DATA;
  }

  @Override
  public Type getType() {
    return type;
  }

  public int getGenericArgIndex() {
    return genericArgIndex;
  }
}
