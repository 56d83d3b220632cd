/*
 * Messaging events with ids 601 to 606, in BEFORE/AFTER pairs for publish, poll and sending email;
 * odd ids are BEFORE, even ids are AFTER, and each reports the MESSAGING provider.
 */
package com.backendless.coderunner.commons.definition;

public enum Messaging implements IDefinition {
  beforePublish(601, Type.BEFORE),
  afterPublish(602, Type.AFTER),
  beforePoll(603, Type.BEFORE),
  afterPoll(604, Type.AFTER),
  beforeSendEmail(605, Type.BEFORE),
  afterSendEmail(606, Type.AFTER);

  private final int id;
  private final Type type;

  Messaging(int id, Type type) {
    this.id = id;
    this.type = type;
  }

  @Override
  public int getId() {
    return id;
  }

  @Override
  public Provider getProvider() {
    return Provider.MESSAGING;
  }

  @Override
  public Type getType() {
    return type;
  }
}
