/*
 * Produces the DbContext for a given application Context.
 */
package com.backendless.context;

public interface IDatabaseContextProvider {

  DbContext loadApplicationContext(Context context);
}
