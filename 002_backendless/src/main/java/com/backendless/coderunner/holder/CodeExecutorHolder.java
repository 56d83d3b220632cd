package com.backendless.coderunner.holder;

import com.backendless.coderunner.GlobalState;
import com.backendless.coderunner.commons.model.EventHandlersModel;
import com.backendless.coderunner.commons.protocol.AbstractRequest;
import com.backendless.coderunner.commons.protocol.InitAppData;
import com.backendless.coderunner.config.Config;
import com.backendless.coderunner.runtime.CodeExecutor;
import com.backendless.util.logger.Logger;

import java.net.URLClassLoader;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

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
   * All executors live in the ehcache named after this class.
   */
  private Cache cache = CacheManager.getInstance().getCache( CodeExecutorHolder.class.getName() );
  private CodeExecutorFactory factory = new CodeExecutorFactory();
  private CodeExecutor debugExecutor = null;

  private CodeExecutorHolder()
  {
  }

  /**
   * Keys join the ids with '_', e.g. "a1", "v2", "s3" give "a1_v2_s3". removeExecutors relies on
   * the shorter forms being prefixes of the longer ones.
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
   * Local runs build one executor from Config values instead of a request. Event handler and
   * hosted service lookups return it whenever GlobalState.isLocal().
   */
  public void createDebugExecutor( URLClassLoader classLoader, EventHandlersModel eventHandlersModel )
  {
    AbstractRequest request = new AbstractRequest()
    {{
      applicationId = Config.getApplicationId();
      initAppData = new InitAppData( Config.getSecretKey(), Config.getAppVersion(), Config.getServerUrl() );
    }};

    debugExecutor = factory.createDebugExecutor( request, classLoader, eventHandlersModel, CodeExecutor.Type.EVENT );
  }

  public CodeExecutor getExecutorEventHandlers( AbstractRequest request )
  {
    if( GlobalState.isLocal() )
      return debugExecutor;

    String key = getKey( request.getApplicationId(), request.getAppVersionId() );
    Element element = cache.get( key );
    CodeExecutor executor;

    if( element != null )
    {
      executor = (CodeExecutor) element.getObjectValue();
    }
    else
    {
      executor = factory.createExecutor( request );
      // An executor whose init failed is cached too. It stays until it is removed or recreated.
      cache.put( new Element( key, executor ) );
    }

    return executor;
  }

  /**
   * Clears the old executor's handler model and class loader so the discarded instance holds
   * neither. Then a fresh executor is built and cached.
   */
  public void recreateExecutorEventHandlers( AbstractRequest request )
  {
    Element element = cache.removeAndReturnElement( getKey( request.getApplicationId(), request.getAppVersionId() ) );

    if( element != null )
    {
      CodeExecutor executor = (CodeExecutor) element.getObjectValue();
      executor.setEventHandlersModel( null );
      executor.setClassLoader( null );
    }

    getExecutorEventHandlers( request );
  }

  public CodeExecutor getExecutorHostedService( String appId, String appVersionId, String serviceVersionId, String fileName,
                                                AbstractRequest request )
  {
    if( GlobalState.isLocal() )
      return debugExecutor;

    String key = getKey( appId, appVersionId, serviceVersionId );

    Element element = cache.get( key );
    CodeExecutor executor;

    if( element != null )
    {
      executor = (CodeExecutor) element.getObjectValue();
    }
    else
    {
      executor = factory.createExecutor( appId, appVersionId, serviceVersionId, fileName, request, CodeExecutor.Type.SERVICE );
      cache.put( new Element( key, executor ) );
    }

    return executor;
  }

  public void recreateExecutorHostedService( String appId, String appVersionId, String serviceVersionId, String fileType )
  {
    // Only the class loader is cleared here, since service executors are built without a handler
    // model.
    Element element = cache.removeAndReturnElement( getKey( appId, appVersionId, serviceVersionId ) );

    if( element != null )
    {
      CodeExecutor executor = (CodeExecutor) element.getObjectValue();
      executor.setClassLoader( null );
    }

    getExecutorHostedService( appId, appVersionId, serviceVersionId, fileType, null );
  }

  /**
   * Always builds a new executor, replacing any cached one under appId_appVersionId_fileName. Both
   * cache timeouts are the request timeout in whole seconds. For example, 30000 ms gives 30 and
   * 1500 ms gives 1.
   */
  public CodeExecutor getExecutorParseService( String appId, String appVersionId, String fileName, AbstractRequest request )
  {
    String key = getKey( appId, appVersionId, fileName );

    CodeExecutor executor = factory.createExecutor( appId, appVersionId, "parse_service-" + fileName, fileName, request, CodeExecutor.Type.SERVICE_PARSER );
    cache.put( new Element( key, executor, Boolean.valueOf( true ), Integer.valueOf( request.getTimeout() / 1000 ),
                            Integer.valueOf( request.getTimeout() / 1000 ) ), false );
    return executor;
  }

  /**
   * With a service version id, exactly one key is removed. Otherwise every key starting with
   * appId, or with appId_appVersionId, is removed by plain string prefix.
   */
  public void removeExecutors( String appId, String appVersionId, String serviceVersionId )
  {
    if( serviceVersionId != null )
    {
      cache.remove( getKey( appId, appVersionId, serviceVersionId ) );
      return;
    }

    String partialKey;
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
        // A non-String key is logged and skipped, so the loop continues.
        String strKey = (String) key;
        if( strKey.startsWith( partialKey ) )
          cache.remove( strKey );
      }
      catch( Exception e )
      {
        Logger.error( "Can not convert key from ehcache to String", e );
      }
    }
  }

}
