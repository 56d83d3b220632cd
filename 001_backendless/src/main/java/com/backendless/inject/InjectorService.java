/*
 * Holds a single Guice injector, created with no modules at class load and shared by every caller;
 * SettingsConfig.getInstance obtains its instance through it.
 */
package com.backendless.inject;

import com.google.inject.Guice;
import com.google.inject.Injector;

/**
 * The back end's dependency injector.
 */
public final class InjectorService
{
  private static final Injector injector = Guice.createInjector();

  private InjectorService()
  {
  }

  public static Injector injector()
  {
    return injector;
  }
}
