/*
 * Runs one event-handler call for user code. It loads the provider class through the task's class
 * loader and deserializes the request arguments with the Serializer class as that loader sees it.
 * An argument adapter chosen by the event definition reshapes the arguments; custom events are
 * access-checked, and the caller's user token is set as a header before the matching method is
 * invoked. For synchronous requests it serializes the adapted arguments and any response headers
 * back. The constructor resolves the header manager reflectively for runImpl; errors are turned
 * into ExceptionWrapper objects by wrapException, and asynchronous requests report errors through
 * CloudModeHelper instead of sending a result.
 */
package com.backendless.coderunner.runtime.task;

import com.backendless.coderunner.commons.definition.Custom;
import com.backendless.coderunner.commons.definition.IDefinition;
import com.backendless.coderunner.commons.definition.Timer;
import com.backendless.coderunner.commons.exception.CodeRunnerException;
import com.backendless.coderunner.commons.holder.EventDefinitionHolder;
import com.backendless.coderunner.commons.protocol.AbstractRequest;
import com.backendless.coderunner.commons.protocol.InvocationResult;
import com.backendless.coderunner.commons.protocol.RequestMethodInvocation;
import com.backendless.coderunner.processor.ResponderProcessor;
import com.backendless.coderunner.runtime.adapter.AdapterFactory;
import com.backendless.coderunner.runtime.adapter.IArgumentAdapter;
import com.backendless.coderunner.runtime.executor.ExtendedRunnable;
import com.backendless.coderunner.runtime.validator.AccessValidator;
import com.backendless.coderunner.util.CloudModeHelper;
import com.backendless.commons.exception.BackendlessServerException;
import com.backendless.commons.exception.ExceptionWrapper;
import com.backendless.exceptions.BackendlessException;
import com.backendless.servercode.RunnerContext;
import com.backendless.util.logger.CustomLoggerFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessControlException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import weborb.util.io.Serializer;

public final class EventInvocationTask extends ExtendedRunnable implements IInvocationTask {

  private static final Logger log = Logger.getLogger( EventInvocationTask.class.getName() );

  private static final org.slf4j.Logger timersLogger = CustomLoggerFactory.TIMERS.getLogger();

  /**
   * Shared lookup from a request's event id to its event definition; the definition drives adapter
   * choice, access checks, header handling and method lookup.
   */
  private static final EventDefinitionHolder holder = EventDefinitionHolder.getInstance();

  private static final AdapterFactory adapterFactory = AdapterFactory.getInstance();

  /**
   * Loader of the user's code; every class that user code also sees is resolved through it, so
   * objects passed back and forth belong to the same class copies.
   */
  private ClassLoader classLoader;

  private RequestMethodInvocation rmi;

  /**
   * Fully qualified name of the class whose handler is invoked; a fresh instance is created on
   * every run.
   */
  private String provider;

  /**
   * Reflective handles into the header-manager class as loaded by classLoader; any not yet
   * resolved when the constructor's lookup fails stay null.
   */
  Object USER_TOKEN_KEY;
  Object instanceHeadersManager;
  Method addHeader;
  Method cleanHeaders;

  public EventInvocationTask( ClassLoader classLoader, RequestMethodInvocation rmi, String provider )
  {
    super( rmi.getId(), rmi.getThreadCount() );

    this.classLoader = classLoader;
    this.rmi = rmi;
    this.provider = provider;

    // The header manager is reached through classLoader rather than a direct reference, because
    // the static state that matters is the one held by the copy of the class that user code loads.
    try
    {
      Class headersEnumClass = classLoader.loadClass( "com.backendless.HeadersManager$HeadersEnum" );

      USER_TOKEN_KEY = headersEnumClass.getField( "USER_TOKEN_KEY" ).get( null );

      Class headersManagerClass = classLoader.loadClass( "com.backendless.HeadersManager" );

      instanceHeadersManager = headersManagerClass.getMethod( "getInstance" ).invoke( null );

      addHeader = headersManagerClass.getMethod( "addHeader", headersEnumClass, String.class );

      // The clean method may be non-public, hence getDeclaredMethod plus setAccessible; runImpl
      // invokes it with a null target, which works only for a static method.
      cleanHeaders = headersManagerClass.getDeclaredMethod( "cleanHeaders" );
      cleanHeaders.setAccessible( true );
    }
    catch( ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | IllegalAccessException | InvocationTargetException e )
    {
      // A failed lookup is only logged; the task is still built and fails later when it reaches a
      // missing handle.
      log.log( Level.SEVERE, "Can't prepare HeadersManager class from backendless.jar.", e );
    }
  }

  @Override
  public void runImpl()
  {
    log.fine( "Called invocation task:" + this );

    // cleanUp nulls rmi and provider, so a task run after cleanUp returns here without sending any
    // result.
    if( classLoader == null || rmi == null || provider == null )
    {
      log.fine( "Something is null in InvocationTask..." );
      return;
    }

    InvocationResult invocationResult = new InvocationResult();

    try
    {
      IDefinition definition = holder.getDefinitionById( rmi.getEventId() );
      Class clazz = classLoader.loadClass( provider );
      Object instance = clazz.newInstance();

      // This Serializer is the copy from the user's loader, not the imported one, so deserialized
      // objects are instances of the user's classes; the same format argument 3 is used again for
      // toBytes below.
      Class serializerClass = classLoader.loadClass( Serializer.class.getName() );

      Object[] arguments = (Object[]) serializerClass
              .getMethod( "fromBytes", byte[].class, int.class, boolean.class )
              .invoke( null, rmi.getArguments(), 3, false );

      // Get the specific implementation of the IArgumentAdapter interface.
      IArgumentAdapter adapter = adapterFactory.getAdapter( definition );

      // The adapter may return a different array; the code below relies on element 0 being the
      // runner context.
      arguments = adapter.adaptBeforeExecuting( definition, this, arguments );

      // get userRoles and userId from context and perform validating
      Class runnerContextClass = classLoader.loadClass( RunnerContext.class.getName() );
      Object context = arguments[ 0 ];

      // Only custom events are access-checked; a null role list is passed to the validator as null
      // rather than as an empty array.
      if( definition == Custom.handleEvent )
      {
        List<String> userRoleList = (List<String>) runnerContextClass.getMethod( "getUserRole" ).invoke( context );

        String[] userRoles = ( userRoleList == null ) ? null : userRoleList.toArray( new String[ userRoleList.size() ] );
        String userId = (String) runnerContextClass.getMethod( "getUserId" ).invoke( context );

        AccessValidator.validateAccess( clazz, userRoles, userId );
      }

      // Timer executions skip this step; for every other event a non-null caller token is stored
      // in the header manager while the handler runs.
      if( definition != Timer.execute )
      {
        String userToken = (String) runnerContextClass.getMethod( "getUserToken" ).invoke( context );
        if( userToken != null )
        {
          addHeader.invoke( instanceHeadersManager, USER_TOKEN_KEY, userToken );
        }
      }

      // findMethod matches on the definition's name and, for most events, on the argument count
      // after adapting.
      Method method = findMethod( clazz, definition, arguments.length );
      Object result = method.invoke( instance, arguments );

      // asynchronous invocations send no result back
      if( rmi.getAsync() )
        return;

      // What goes back to the caller is the adapted argument array, into which the adapter can
      // fold the handler's result.
      arguments = adapter.adaptAfterExecuting( definition, this, arguments, result );

      Method getHttpResponseHeaders = runnerContextClass.getMethod( "getHttpResponseHeaders" );
      getHttpResponseHeaders.setAccessible( true );
      Object headers = getHttpResponseHeaders.invoke( context );
      if( headers != null )
      {
        //noinspection unchecked
        invocationResult.setHttpResponseHeaders( (Map) headers );
      }

      byte[] serializedArguments = (byte[]) serializerClass
              .getMethod( "toBytes", Object.class, int.class )
              .invoke( null, arguments, 3 );

      invocationResult.setArguments( serializedArguments );
    }
    catch( ThreadDeath e )
    {
      // A stopped thread returns before sendResult in both the async and the sync case.
      if( rmi.getAsync() )
        CloudModeHelper.performErrorActions( rmi, e.getMessage(), "Business logic execution has been stopped, with message: " + e.getMessage() );

      return;
    }
    catch( AccessControlException e )
    {
      // Access violations from validateAccess or the runtime are wrapped; synchronous requests
      // fall through to sendResult with the exception set.
      ExceptionWrapper wrappedException = wrapException( e, classLoader );
      invocationResult.setException( wrappedException );

      if( rmi.getAsync() )
      {
        CloudModeHelper.performErrorActions( rmi, e.getMessage(), "Business logic execution has been stopped, due to security restriction: " + wrappedException.toString() );
        return;
      }
    }
    catch( InvocationTargetException e )
    {
      ExceptionWrapper wrappedException = wrapException( e, classLoader );
      invocationResult.setException( wrappedException );

      Throwable t = e.getTargetException();
      // Prefers the reflective wrapper's own message and falls back to the handler's exception
      // message for the log.
      String logMsg = e.getMessage() == null ? t.getMessage() : e.getMessage();

      if( rmi.getAsync() )
      {
        CloudModeHelper.performErrorActions( rmi, logMsg, "Business logic execution has been stopped, due to error: " + wrappedException.toString() );
        return;
      }
    }
    catch( Throwable e )
    {
      // Any other failure is wrapped the same way; for synchronous requests the exception is
      // attached after the async check and the result is still sent.
      ExceptionWrapper wrappedException = wrapException( e, classLoader );

      if( rmi.getAsync() )
      {
        CloudModeHelper.performErrorActions( rmi, e.getMessage(), "Business logic execution has been stopped, due to unhandled error: " + wrappedException.toString() );
        return;
      }

      invocationResult.setException( wrappedException );
    }
    finally
    {
      // The finally also runs on the async return after invocation, so the token header is cleared
      // on every exit from the try; errors while clearing are ignored.
      try
      {
        cleanHeaders.invoke( null );
      }
      catch( Exception ignored )
      {
      }
    }

    // Every async path has returned before this point, so only synchronous requests send a result
    // here.
    ResponderProcessor.sendResult( rmi, invocationResult, classLoader );
  }

  /**
   * Unwraps t to the exception worth reporting and records its class and message. For example, an
   * InvocationTargetException whose target has an AccessControlException cause, which itself has
   * cause X, yields X. Server and runner exceptions keep their own class and contribute their
   * code. Any other throwable is replaced by its cause when it has one.
   */
  public static ExceptionWrapper wrapException( Throwable t, ClassLoader classLoader )
  {
    ExceptionWrapper wrapper = new ExceptionWrapper();

    if( t instanceof AccessControlException )
      t = t.getCause() == null ? t : t.getCause();
    else if( t instanceof InvocationTargetException )
    {
      t = ( (InvocationTargetException) t ).getTargetException();

      // unwrap an access violation nested in the target exception
      if( t.getCause() != null && t.getCause() instanceof AccessControlException )
        t = t.getCause().getCause() == null ? t : t.getCause().getCause();
    }
    else if( t instanceof BackendlessServerException )
      wrapper.setCode( ( (BackendlessServerException) t ).getCode() );
    else if( t instanceof CodeRunnerException )
      wrapper.setCode( ( (CodeRunnerException) t ).getCode() );
    else
      t = t.getCause() == null ? t : t.getCause();

    wrapper.setExceptionClass( t.getClass().getName() );
    wrapper.setExceptionMessage( t.getMessage() );

    // The check compares class names, since the thrown object can come from the user's loader
    // where an instanceof check against this loader's class would fail. Message, code and status
    // are then read through the class as loaded by the given loader.
    if( t.getClass().getName().equals( BackendlessException.class.getName() ) )
    {
      String msg = "";
      int code = 0;
      int httpStatusCode = 0;

      try
      {
        Class backendlessExceptionClass = classLoader.loadClass( BackendlessException.class.getName() );
        msg = (String) backendlessExceptionClass.getMethod( "getMessage" ).invoke( t );

        String faultCode = (String) backendlessExceptionClass.getMethod( "getCode" ).invoke( t );

        // A non-numeric or null fault code becomes 0; for example "1000" gives 1000 and "abc"
        // gives 0.
        try
        {
          code = Integer.parseInt( faultCode );
        }
        catch( NumberFormatException e )
        {
          code = 0;
        }

        httpStatusCode = (int) backendlessExceptionClass.getMethod( "getHttpStatusCode" ).invoke( t );
      }
      catch( ClassNotFoundException | InvocationTargetException | NoSuchMethodException | IllegalAccessException e )
      {
        log.log( Level.SEVERE, "Error when wrap user exception. " + e.getMessage(), e );
      }

      // The status is set only when positive, leaving the wrapper's default otherwise. If
      // reflection fails, the message becomes "" and the code becomes 0.
      if( httpStatusCode > 0 )
        wrapper.setHttpStatusCode( httpStatusCode );

      wrapper.setExceptionMessage( msg );
      wrapper.setCode( code );
    }
    return wrapper;
  }

  /**
   * Scans public methods, inherited ones included, for the definition's name. For the custom
   * handler any overload with that name wins, while other definitions need a parameter count equal
   * to argsSize. Because getMethods has no defined order, the choice among several matching
   * overloads is not fixed. Returns null when nothing matches.
   */
  private static Method findMethod( Class clazz, IDefinition definition, int argsSize )
  {
    Method[] methods = clazz.getMethods();

    for( Method method : methods )
    {
      if( method.getName().equals( definition.name() ) )
      {
        if( definition == Custom.handleEvent )
          return method;
        else if( method.getParameterTypes().length == argsSize || definition.getId() == Custom.handleEvent.getId() )
          return method;
      }
    }
    return null;
  }

  @Override
  public String toString()
  {
    return "InvocationTask[ appId:" + getApplicationId() + " ]";
  }

  @Override
  public ClassLoader getClassLoader()
  {
    return classLoader;
  }

  @Override
  public AbstractRequest getRequest()
  {
    return getRmi();
  }

  @Override
  public String getApplicationId()
  {
    // Null after cleanUp, which clears rmi.
    return rmi == null ? null : rmi.getApplicationId();
  }

  @Override
  public void cleanUp()
  {
    // Only the request and provider name are dropped; classLoader and the reflective handles stay
    // referenced.
    super.cleanUp();

    rmi = null;
    provider = null;
  }

  public RequestMethodInvocation getRmi()
  {
    return rmi;
  }

}
