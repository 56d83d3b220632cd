/*
 * Process-wide singleton that caches executors in an Ehcache cache named after this class, so each
 * code version is downloaded and initialized once. Event executors are keyed by appVersionId
 * alone. Service executors use applicationId_appVersionId_serviceVersionId, and parser executors
 * use the same key with a _rai suffix. In LOCAL mode every event lookup returns one shared debug
 * executor instead of using the cache. The remove methods evict entries by exact key or by key
 * prefix, so the next lookup builds a fresh executor.
 */
package com.backendless.coderunner.holder;

import com.backendless.coderunner.GlobalState;
import com.backendless.coderunner.commons.protocol.AbstractRequest;
import com.backendless.coderunner.commons.protocol.InvocationContextDTO;
import com.backendless.coderunner.commons.protocol.RequestServiceInvocation;
import com.backendless.coderunner.config.Config;
import com.backendless.coderunner.runtime.CodeExecutor;
import com.backendless.util.logger.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

public class CodeExecutorHolder
{
  /**
   * Created eagerly at class load, so the cache must already be configured when the class is first
   * touched.
   */
  private static CodeExecutorHolder ourInstance = new CodeExecutorHolder();

  public static CodeExecutorHolder getInstance()
  {
    return ourInstance;
  }

  private Cache cache;
  private CodeExecutorFactory factory;
  private CodeExecutor debugExecutor;

  private CodeExecutorHolder()
  {
    debugExecutor = null;
    // The cache is looked up by name, so a cache with this exact name must exist in the
    // CacheManager configuration.
    cache = CacheManager.getInstance().getCache( CodeExecutorHolder.class.getName() );
    factory = new CodeExecutorFactory();
  }

  public CodeExecutor getExecutor( String applicationId, String appVersionId )
  {
    // In LOCAL mode the arguments are ignored. The lock ensures that concurrent callers all get
    // the same debug executor.
    if( GlobalState.TYPE == GlobalState.Type.LOCAL )
    {
      synchronized( this )
      {
        if( debugExecutor == null )
        {
          // Both ids come from Config.getApplicationId. The executor is constructed directly,
          // without the factory's code download or init.
          debugExecutor = new CodeExecutor( Config.getApplicationId(), Config.getApplicationId(), CodeExecutor.Type.EVENT );
        }
        return debugExecutor;
      }
    }
    Element element = cache.get( appVersionId );
    if( element != null )
    {
      return (CodeExecutor) element.getObjectValue();
    }
    else
    {
      // The factory throws on failure, so a failed creation never reaches the cache.
      CodeExecutor executor = factory.createExecutor( applicationId, appVersionId );
      element = new Element( appVersionId, executor );
      cache.put( element );
      return executor;
    }
  }

  public void recreateExecutor( String applicationId, String appVersionId )
  {
    Element element = cache.get( appVersionId );

    if( element != null )
    {
      // The entry is evicted first so that the getExecutor call below misses the cache and builds
      // a new executor. The old executor's model and class loader are cleared so it holds no
      // reference to them.
      cache.remove( appVersionId );

      CodeExecutor executor = (CodeExecutor) element.getObjectValue();
      executor.setEventHandlersModel( null );
      executor.setClassLoader( null );
    }
    // create new CodeExecutor
    getExecutor( applicationId, appVersionId );
  }

  public CodeExecutor getExecutor( String applicationId, String appVersionId, String serviceVersionId, String fileType, AbstractRequest request )
  {
    // For example, ids a, v and s give the key a_v_s. This key is distinct from the event key v
    // and from the parser key a_v_s_rai.
    String key = applicationId + "_" + appVersionId + "_" + serviceVersionId;
    Element element = cache.get( key );
    CodeExecutor executor = null;
    if( element != null )
    {
      executor = (CodeExecutor) element.getObjectValue();
    }
    else
    {
      executor = factory.createExecutor( applicationId, appVersionId, serviceVersionId, fileType, request, CodeExecutor.Type.SERVICE );
      element = new Element( key, executor );
      cache.put( element );
    }
    // The invocation context is set on every call, including cache hits, so each request carries
    // its own user and device data.
    if( request instanceof RequestServiceInvocation )
    {
      setInvocationContext( (RequestServiceInvocation) request, executor.getClassLoader() );
    }
    return executor;
  }

  public void setInvocationContext( RequestServiceInvocation rsi, ClassLoader loader )
  {
    InvocationContextDTO contextDTO = rsi.getInvocationContextDto();
    try
    {
      // The class is loaded through the executor's own loader so that the static context being set
      // is the copy the service code sees.
      Class invocationContext = loader.loadClass( "com.backendless.servercode.InvocationContext" );
      Method method = invocationContext.getDeclaredMethod( "setContext", String.class, String.class, List.class, String.class );
      method.setAccessible( true );
      // setContext is static, so the receiver is null. A missing device type is passed as null
      // rather than as a name.
      method.invoke( null, contextDTO.appId, contextDTO.userId, contextDTO.userRoles, contextDTO.deviceType == null ? null : contextDTO.deviceType.name() );
    }
    catch( ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e )
    {
      // Errors are only logged, and the caller still receives its executor without a context set.
      Logger.error( "Error when set InvocationContext", e );
      e.printStackTrace();
    }
  }

  public CodeExecutor getExecutorRai( String applicationId, String appVersionId, String serviceVersionId, String fileType, AbstractRequest request )
  {
    // Uses type SERVICE_PARSER. Unlike the service lookup, this method does not set an invocation
    // context.
    String key = applicationId + "_" + appVersionId + "_" + serviceVersionId + "_rai";
    Element element = cache.get( key );
    if( element != null )
    {
      return (CodeExecutor) element.getObjectValue();
    }
    else
    {
      CodeExecutor executor = factory.createExecutor( applicationId, appVersionId, serviceVersionId, fileType, request, CodeExecutor.Type.SERVICE_PARSER );
      element = new Element( key, executor );
      cache.put( element );
      return executor;
    }
  }

  public boolean removeExecutorFromCache( String complexId )
  {
    // Returns true only when an entry with that exact key was present.
    return cache.remove( complexId );
  }

  public int removeExecutorsForAppVersion( String firstPartOfId )
  {
    List keys = cache.getKeys();
    String strKey;
    int removedKeys = 0;
    for( Object key : keys )
    {
      try
      {
        strKey = (String) key;
        // This is a plain prefix test: the prefix a_v matches a_v_s and a_v_s_rai.
        if( strKey.startsWith( firstPartOfId ) )
        {
          cache.remove( strKey );
          removedKeys++;
        }
      }
      catch( Exception e )
      {
        // Keys that are not Strings are logged and skipped, and the loop continues with the next
        // key.
        Logger.error( "Can not convert key from ehcache to String", e );
      }
    }
    return removedKeys;
  }
}
