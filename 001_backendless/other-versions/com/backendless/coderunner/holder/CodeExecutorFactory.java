/*
 * Creates code executors for event handlers and for services. Each path first downloads the code,
 * then sets the application's external host URLs, then initializes the new executor. Any failure
 * along the way is logged with the version ids and rethrown as an IllegalStateException that wraps
 * the cause. Callers therefore get either an initialized executor or an exception.
 */
package com.backendless.coderunner.holder;

import com.backendless.coderunner.commons.protocol.AbstractRequest;
import com.backendless.coderunner.runtime.CodeExecutor;
import com.backendless.coderunner.util.CodeManagement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CodeExecutorFactory
{
  private static final Logger log = LoggerFactory.getLogger( CodeExecutorFactory.class );

  /**
   * Failures are logged and thrown, so the caller never gets (or caches) an executor whose init
   * never ran.
   */
  CodeExecutor createExecutor( String applicationId, String appVersionId )
  {
    // Event executors are always of type EVENT. init is the last step and runs only after the
    // download and the host setup succeeded.
    CodeExecutor executor = new CodeExecutor( applicationId, appVersionId, CodeExecutor.Type.EVENT );
    try
    {
      CodeManagement.getInstance().downloadCode( applicationId, appVersionId );
      ExternalHostHolder.getInstance().setUrls( applicationId );
      executor.init();
    }
    catch( Exception e )
    {
      log.error( "Can not create executor for appVersionId: " + appVersionId, e );
      throw new IllegalStateException( "Can not create executor", e );
    }

    return executor;
  }

  /**
   * In the service variant the caller picks the executor type, and init also receives the service
   * version and the original request.
   */
  CodeExecutor createExecutor( String applicationId, String appVersionId, String serviceVersionId, String fileType, AbstractRequest request, CodeExecutor.Type type )
  {
    CodeExecutor executor = new CodeExecutor( applicationId, appVersionId, type );
    try
    {
      // fileType is passed straight to the download together with the service version.
      CodeManagement.getInstance().downloadServiceCode( applicationId, appVersionId, serviceVersionId, fileType );
      ExternalHostHolder.getInstance().setUrls( applicationId );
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
