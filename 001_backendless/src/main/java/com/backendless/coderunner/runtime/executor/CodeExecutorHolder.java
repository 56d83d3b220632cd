/*
 * Hands out the CodeExecutor for each request from one process-wide instance. Local runs share one
 * debug executor that createDebugExecutor sets up, and parse requests get a fresh executor each
 * time. All other executors are kept in an in-memory Ehcache keyed by application and app version,
 * plus service version for services. They stay there until removeExecutors drops them by exact key
 * or by key prefix. The holder also keeps per-thread-group thread limits, which workers set while
 * a task runs and remove when it ends.
 */
package com.backendless.coderunner.runtime.executor;

import com.backendless.coderunner.GlobalState;
import com.backendless.coderunner.commons.model.BLModel;
import com.backendless.coderunner.commons.protocol.AbstractRequest;
import com.backendless.coderunner.commons.protocol.RequestServiceInvocation;
import com.backendless.coderunner.config.Config;
import com.backendless.coderunner.runtime.CodeExecutor;
import com.backendless.util.logger.Logger;

import java.net.URLClassLoader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.PersistenceConfiguration;

/**
 * Holder for CodeExecutor.
 */
public class CodeExecutorHolder
{
  private static CodeExecutorHolder ourInstance = new CodeExecutorHolder();

  public static CodeExecutorHolder getInstance()
  {
    return ourInstance;
  }

  /**
   * Shared with any cache of the same name through addCacheIfAbsent. It is eternal, so entries
   * never expire by time, and it lives only in this process's memory, so executors are rebuilt on
   * first use after a restart.
   */
  private Cache cache = (Cache) CacheManager.getInstance().addCacheIfAbsent(
          new Cache( new CacheConfiguration( CodeExecutorHolder.class.getName(), 0 ).eternal( true )
                             .persistence( new PersistenceConfiguration().strategy( PersistenceConfiguration.Strategy.NONE ) ) ) );
  /**
   * Set only by createDebugExecutor; until then it is null, which makes getExecutor throw in local
   * mode.
   */
  private CodeExecutor debugExecutor = null;
  /**
   * Thread limits of running tasks, by the name of the task's thread group.
   */
  private final Map<String, Short> maxThreadCounts = new ConcurrentHashMap<>();

  private CodeExecutorHolder()
  {
  }

  /**
   * Keys join their parts with underscores: app "A", version "V" and service version "S" give
   * "A_V_S". The shorter forms are prefixes of the longer ones, which removeExecutors relies on.
   */
  public String getKey( String appId, String appVersionId, String serviceVersionId )
  {
    return appId + '_' + appVersionId + '_' + serviceVersionId;
  }

  public String getKey( String appId, String appVersionId )
  {
    return appId + '_' + appVersionId;
  }

  public String getKey( String appId )
  {
    return appId;
  }

  /**
   * Local runs use one executor over the class loader that build made. Every request gets it
   * whenever GlobalState.isLocal().
   */
  public void createDebugExecutor( URLClassLoader classLoader, BLModel model )
  {
    // The debug executor is of type EVENT and bound to the configured application id, whatever
    // type getExecutor is later asked for.
    CodeExecutor executor = new CodeExecutor( Config.getApplicationId(), CodeExecutor.Type.EVENT );
    executor.setClassLoader( classLoader );
    debugExecutor = executor;
  }

  /**
   * The executor of the request's kind, made and cached on first use and then initialised for the
   * request. A parse executor is made anew for each request.
   */
  public CodeExecutor getExecutor( AbstractRequest request, CodeExecutor.Type type ) throws Exception
  {
    CodeExecutor executor;
    if( GlobalState.isLocal() )
    {
      executor = debugExecutor;
      if( executor == null )
        throw new IllegalStateException( "Business logic is not built yet: run the build command first" );
    }
    else if( type == CodeExecutor.Type.SERVICE_PARSER )
    {
      executor = new CodeExecutor( request.getApplicationId(), type );
    }
    else
    {
      // Service executors are cached per service version, so a SERVICE request must be a
      // RequestServiceInvocation. Other kinds share one executor per app version.
      String key = type == CodeExecutor.Type.SERVICE
                   ? getKey( request.getApplicationId(), request.getAppVersionId(), ( (RequestServiceInvocation) request ).getServiceVersionId() )
                   : getKey( request.getApplicationId(), request.getAppVersionId() );
      Element element = cache.get( key );
      if( element != null )
      {
        executor = (CodeExecutor) element.getObjectValue();
      }
      else
      {
        executor = new CodeExecutor( request.getApplicationId(), type );
        cache.put( new Element( key, executor ) );
      }
    }

    // Cached executors are re-initialised with every request, not only when first made.
    executor.init( request );
    return executor;
  }

  public short getMaxThreadCount( String threadGroupName )
  {
    // A group with no recorded limit may use one thread.
    return maxThreadCounts.getOrDefault( threadGroupName, (short) 1 );
  }

  public void setMaxThreadCount( String threadGroupName, short maxThreadCount )
  {
    maxThreadCounts.put( threadGroupName, maxThreadCount );
  }

  public void removeMaxThreadCount( String threadGroupName )
  {
    maxThreadCounts.remove( threadGroupName );
  }

  public void removeExecutors( String appId, String appVersionId, String serviceVersionId )
  {
    if( serviceVersionId != null )
    {
      cache.remove( getKey( appId, appVersionId, serviceVersionId ) );
      return;
    }

    String partialKey;
    // With no service version, removal widens to every key of the app version, or to every key of
    // the whole app when the version is null too.
    if( appVersionId == null )
    {
      partialKey = getKey( appId );
    }
    else
    {
      partialKey = getKey( appId, appVersionId );
    }

    for( Object key : cache.getKeys() )
    {
      try
      {
        String strKey = (String) key;
        if( strKey.startsWith( partialKey ) )
          cache.remove( strKey );
      }
      catch( Exception e )
      {
        // A key that is not a String is logged and skipped, and removal of the other keys goes on.
        Logger.error( "Can not convert key from ehcache to String", e );
      }
    }
  }

}
