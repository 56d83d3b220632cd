/*
 * Holds per-thread request identifiers (auth key, developer id, app id, API key, device type and
 * table) in a ThreadLocal. Each thread lazily receives its own fresh Context on first access, and
 * every static accessor reads or writes that thread's instance. The user id and user token are not
 * stored here; they are fetched from an injected IContext, with the user id looked up by the
 * current thread's app id. The headers provider, by contrast, is one static value shared by all
 * threads.
 */
package com.backendless.context;

import com.backendless.InstanceType;
import com.backendless.commons.DeviceType;
import com.backendless.inject.InjectorService;
import com.backendless.services.ThreadService;

import java.util.HashMap;
import java.util.Optional;

import org.slf4j.MDC;

public class Context
{
  public static final String DEFAULT_APPLICATION_ID = "main_application";
  private String authKey;
  private String developerId;
  /**
   * Defaulted, so a thread that never calls setAppId still reports "main_application".
   */
  private String appId = DEFAULT_APPLICATION_ID;
  private String apiKey;
  private DeviceType deviceType;
  private String table;

  /**
   * initialValue gives each thread a new Context the first time get is called on that thread.
   */
  private static final ThreadLocal<Context> context = ThreadService.createNewThreadLocal(new ThreadLocal<Context>()
  {
    @Override
    protected Context initialValue()
    {
      return new Context();
    }
  });

  /**
   * This field is shared across threads, not per-thread; the default provider returns a new empty
   * map on every call.
   */
  private static IHeadersProvider headersProvider = () -> new HashMap<>();

  /**
   * Replaces only the calling thread's instance; after setting null, get returns null and every
   * accessor here throws NullPointerException.
   */
  public static void setContext( Context ctx )
  {
    context.set( ctx );
  }

  public static Context getContext()
  {
    return context.get();
  }

  public static String getAuthKey()
  {
    return context.get().authKey;
  }

  public static void setAuthKey( String authKey )
  {
    context.get().authKey = authKey;
  }

  public static String getDeveloperId()
  {
    return context.get().developerId;
  }

  public static void setDeveloperId( String developerId )
  {
    context.get().developerId = developerId;
  }

  public static String getAppId()
  {
    return context.get().appId;
  }

  public static void setAppId( String appId )
  {
    context.get().appId = appId;
    // Also puts the lowercased app id into the logging MDC; a null appId throws
    // NullPointerException here, after the field has already been set.
    MDC.put( "appId", appId.toLowerCase() );
  }

  public static String getApiKey()
  {
    return context.get().apiKey;
  }

  public static void setApiKey( String apiKey )
  {
    context.get().apiKey = apiKey;
  }

  public static String getUserId()
  {
    // The user id is resolved through the injected IContext, keyed by this thread's app id.
    return InjectorService.injector().getInstance( IContext.class ).getUserId( getAppId() );
  }

  public static Optional<DeviceType> getDeviceType()
  {
    DeviceType deviceType = context.get().deviceType;
    // An empty Optional means setDeviceType was never called on this thread or was given null.
    return Optional.ofNullable( deviceType );
  }

  public static void setDeviceType( DeviceType deviceType )
  {
    context.get().deviceType = deviceType;
  }

  public static String getUserToken()
  {
    return InjectorService.injector().getInstance( IContext.class ).getUserToken();
  }

  public static InstanceType getMode()
  {
    return InstanceType.CURRENT_INSTANCE_TYPE;
  }

  public static String getTable()
  {
    return context.get().table;
  }

  public static void setTable( String table )
  {
    context.get().table = table;
  }

  public static void initializeHeadersProvider( IHeadersProvider headersProvider )
  {
    Context.headersProvider = headersProvider;
  }

  public static IHeadersProvider getHeadersProvider()
  {
    return headersProvider;
  }
}
