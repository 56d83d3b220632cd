/*
 * Declares a factory producing an IRemotePersistence for a given class and Context.
 */
package com.backendless.util.persistence;

import com.backendless.context.Context;

public interface IRemotePersistenceFactory<T extends IRemotePersistence> {

  IRemotePersistence get(Class<?> clazz, Context context);
}
