/*
 * Picks the argument adapter for an event definition. The five adapters are created once in the
 * singleton and shared by every call.
 */
package com.backendless.coderunner.runtime.adapter;

import com.backendless.coderunner.commons.definition.Data;
import com.backendless.coderunner.commons.definition.IDefinition;
import com.backendless.coderunner.commons.definition.Messaging;
import com.backendless.coderunner.commons.definition.User;

/**
 * The argument adapter of each event: data events, user find-by-id, messaging after-poll and
 * send-email have their own; every other event gets the default one.
 */
public final class AdapterFactory {
  private static final AdapterFactory instance = new AdapterFactory();

  private final IArgumentAdapter persistenceAdapter = new PersistenceAdapter();
  private final IArgumentAdapter userFindByIdAdapter = new UserFindByIdAdapter();
  private final IArgumentAdapter messagingAfterPollAdapter = new MessagingAfterPollAdapter();
  private final IArgumentAdapter messagingSendEmailAdapter = new MessagingSendEmailAdapter();
  private final IArgumentAdapter defaultAdapter = new DefaultAdapter();

  public static AdapterFactory getInstance() {
    return instance;
  }

  private AdapterFactory() {
  }

  public IArgumentAdapter getAdapter(IDefinition definition) {
    // The checks run in order: any Data definition comes first.
    if (definition instanceof Data) {
      return persistenceAdapter;
    }
    // These are reference comparisons, so only these exact constants select this adapter.
    if (definition == User.beforeFindById || definition == User.afterFindById) {
      return userFindByIdAdapter;
    }
    if (definition == Messaging.afterPoll) {
      return messagingAfterPollAdapter;
    }
    if (definition == Messaging.beforeSendEmail || definition == Messaging.afterSendEmail) {
      return messagingSendEmailAdapter;
    }
    // A null definition fails every check above and gets the default adapter.
    return defaultAdapter;
  }
}
