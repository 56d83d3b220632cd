/*
 * Builds CodeExecutor instances for the holder package in three ways. The debug variant is wired
 * with a class loader and handler model from the caller, and an init failure there is only logged.
 * The two other variants first fetch code, either the event-handler code or one hosted-service
 * file. They then make sure the application's allowed external hosts are loaded in
 * ExternalHostHolder before init runs. Any failure in those steps is logged and rethrown as
 * IllegalStateException.
 */
package com.backendless.coderunner.holder;

import com.backendless.coderunner.commons.model.EventHandlersModel;
import com.backendless.coderunner.commons.protocol.AbstractRequest;
import com.backendless.coderunner.runtime.CodeExecutor;
import com.backendless.coderunner.util.CodeManagement;

import java.net.URLClassLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creator of CodeExecutor.
 */
class CodeExecutorFactory
{
  private final static Logger log = LoggerFactory.getLogger( CodeExecutorFactory.class );

  /**
   * The class loader and handler model are set before init runs; nothing is downloaded and no
   * allowed hosts are loaded on this path.
   */
  CodeExecutor createDebugExecutor( AbstractRequest request, URLClassLoader classLoader,
                                    EventHandlersModel eventHandlersModel, CodeExecutor.Type type )
  {
    CodeExecutor codeExecutor = new CodeExecutor( request.getApplicationId(), request.getAppVersionId(), type );
    codeExecutor.setClassLoader( classLoader );
    codeExecutor.setEventHandlersModel( eventHandlersModel );

    try
    {
      codeExecutor.init( request );
    }
    catch( Exception e )
    {
      // The exception is swallowed and the executor is returned whatever init did, so a caller
      // cannot tell from the result that init failed.
      log.error( "Can not create executor for appVersionId: " + request.getAppVersionId(), e );
    }

    return codeExecutor;
  }

  /**
   * Code download and allowed-host loading happen before init so that init sees both. Any failure
   * is logged and thrown, so the holder caches no half-built executor.
   */
  CodeExecutor createExecutor( AbstractRequest request )
  {
    CodeExecutor executor = new CodeExecutor( request.getApplicationId(), request.getAppVersionId(), CodeExecutor.Type.EVENT );

    try
    {
      CodeManagement.getInstance().downloadCodeForEventHandlers( request.getApplicationId(), request.getAppVersionId() );
      ExternalHostHolder.getInstance().getOrCreateAllowedHostsForApp( request.getApplicationId() );
      executor.init( request );
    }
    catch( Exception e )
    {
      log.error( "Can not create executor for appVersionId: " + request.getAppVersionId(), e );
      throw new IllegalStateException( "Can not create executor", e );
    }

    return executor;
  }

  /**
   * Works like the event variant but for a hosted service: the code fetched is the named file for
   * serviceVersionId, init gets that id with the request, and the executor type comes from the
   * caller instead of being EVENT.
   */
  CodeExecutor createExecutor( String appId, String appVersionId, String serviceVersionId, String fileName, AbstractRequest request,
                               CodeExecutor.Type type )
  {
    CodeExecutor executor = new CodeExecutor( appId, appVersionId, type );

    try
    {
      CodeManagement.getInstance().downloadCodeForHostedService( appId, appVersionId, serviceVersionId, fileName );
      ExternalHostHolder.getInstance().getOrCreateAllowedHostsForApp( appId );
      executor.init( serviceVersionId, request );
    }
    catch( Exception e )
    {
      log.error( "Can not create executor for appVersionId: " + appVersionId + " and serviceVersionId: " + serviceVersionId, e );
      throw new IllegalStateException( "Can not create executor", e );
    }

    return executor;
  }
}
