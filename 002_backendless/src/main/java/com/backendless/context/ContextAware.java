/*
 * Exposes the Context that an implementing object carries, through a single getter.
 */
package com.backendless.context;

public interface ContextAware {

  Context getContext();
}
