/*
 * Declares a factory producing an IPersistence for a given class and Context.
 */
package com.backendless.util.persistence;

import com.backendless.context.Context;

public interface IPersistenceFactory<T extends IPersistence> {

  IPersistence get(Class<?> clazz, Context context);
}
