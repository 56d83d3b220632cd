/*
 * File events with ids 301 to 304, in BEFORE/AFTER pairs for uploading and for deleting a file or
 * directory; every constant reports the FILES provider.
 */
package com.backendless.coderunner.commons.definition;

public enum File implements IDefinition {
  beforeUpload(301, Type.BEFORE),
  afterUpload(302, Type.AFTER),
  beforeDeleteFileOrDirectory(303, Type.BEFORE),
  afterDeleteFileOrDirectory(304, Type.AFTER);

  private final int id;
  private final Type type;

  File(int id, Type type) {
    this.id = id;
    this.type = type;
  }

  @Override
  public int getId() {
    return id;
  }

  @Override
  public Provider getProvider() {
    return Provider.FILES;
  }

  @Override
  public Type getType() {
    return type;
  }
}
