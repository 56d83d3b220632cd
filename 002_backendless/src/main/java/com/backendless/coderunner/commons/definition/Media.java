/*
 * Media events with ids 501 to 503, all of ACTION type, so none has a before or after phase; each
 * reports the MEDIA provider.
 */
package com.backendless.coderunner.commons.definition;

public enum Media implements IDefinition {
  acceptConnection(501, Type.ACTION),
  streamCreated(502, Type.ACTION),
  streamFinished(503, Type.ACTION);

  private final int id;
  private final Type type;

  Media(int id, Type type) {
    this.id = id;
    this.type = type;
  }

  @Override
  public int getId() {
    return id;
  }

  @Override
  public Provider getProvider() {
    return Provider.MEDIA;
  }

  @Override
  public Type getType() {
    return type;
  }
}
