/*
 * Runs one call to a method of a user's hosted service. It builds the service's InvocationContext
 * reflectively from the request's context DTO, stores it in that class's thread-local and sets the
 * caller's token header. It then instantiates the service class, injects configuration values into
 * annotated fields and invokes the named method with the deserialized arguments. The constructor
 * resolves all reflective handles from the user's class loader, preferring the ten-argument
 * context constructor and falling back to the six-argument one. Every error inside runImpl becomes
 * an ExceptionWrapper, and the finally block clears headers and the thread-local before the result
 * is sent.
 */
package com.backendless.coderunner.runtime.task;

import com.backendless.coderunner.commons.exception.CodeRunnerException;
import com.backendless.coderunner.commons.protocol.AbstractRequest;
import com.backendless.coderunner.commons.protocol.InvocationContextDTO;
import com.backendless.coderunner.commons.protocol.InvocationResult;
import com.backendless.coderunner.commons.protocol.RequestServiceInvocation;
import com.backendless.coderunner.processor.ResponderProcessor;
import com.backendless.coderunner.runtime.executor.ExtendedRunnable;
import com.backendless.coderunner.util.ReflectionUtil;
import com.backendless.coderunner.util.ValueAdaptor;
import com.backendless.commons.exception.ExceptionWrapper;
import com.backendless.exceptions.BackendlessException;
import com.backendless.marketplace.model.BlConfigurationItem;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weborb.exceptions.ServiceException;
import weborb.reader.ArrayType;
import weborb.util.Invocation;
import weborb.util.io.Serializer;

/**
 * Pass invocation to the user's hosted service.
 * Wrap the request arguments into the service method input.
 * Wrap the service method output into the Result Object.
 * Wrap Exception.
 */
public final class ServiceInvocationTask extends ExtendedRunnable implements IInvocationTask
{
  private final static Logger log = LoggerFactory.getLogger( ServiceInvocationTask.class );
  private ClassLoader classLoader;
  private RequestServiceInvocation rsi;

  /**
   * After a successful constructor run exactly one of these two is non-null, and
   * createInvocationContext uses whichever it is.
   */
  Constructor invocationContextConstructorLegacy;
  Constructor invocationContextConstructor;
  /**
   * Value of InvocationContext's static threadLocal field; it is set to each new context and reset
   * to null when the run ends.
   */
  Object threadLocalInstance;
  Method setInThreadLocal;
  Object USER_TOKEN_KEY;
  Object instanceHeadersManager;
  Method addHeader;
  Method cleanHeaders;
  Method getHttpResponseHeaders;
  /**
   * Reassigned by every createInvocationContext call from the request.
   */
  InvocationContextDTO contextDTO;

  public ServiceInvocationTask( URLClassLoader classLoader, RequestServiceInvocation rsi )
  {
    super( rsi.getId(), rsi.getThreadCount() );

    this.classLoader = classLoader;
    this.rsi = rsi;

    try
    {
      Class invocationContextClass = classLoader.loadClass( "com.backendless.servercode.InvocationContext" );

      try
      {
        // Tries the newer constructor first; its absence is logged as a warning and triggers the
        // legacy lookup.
        invocationContextConstructor = invocationContextClass.getDeclaredConstructor( String.class, String.class, String.class,
                List.class, String.class, String.class, Map.class, Map.class, Map.class, Map.class );
        invocationContextConstructor.setAccessible( true );
      }
      catch( NoSuchMethodException ignore )
      {
        log.warn( "this is legacy InvocationContext", ignore );
      }

      if( invocationContextConstructor == null )
      {
        // If the legacy constructor is also missing, the outer catch ends setup here, and every
        // handle after this point stays null.
        invocationContextConstructorLegacy = invocationContextClass.getDeclaredConstructor( String.class, String.class, String.class,
                List.class, String.class, Map.class );
        invocationContextConstructorLegacy.setAccessible( true );
      }

      Field threadLocalField = invocationContextClass.getDeclaredField( "threadLocal" );
      threadLocalField.setAccessible( true );
      threadLocalInstance = threadLocalField.get( null );

      // set(Object) is looked up on the superclass of the field value's runtime class; runImpl and
      // createInvocationContext call it with a context and with null.
      setInThreadLocal = threadLocalInstance.getClass().getSuperclass().getMethod( "set", Object.class );

      getHttpResponseHeaders = invocationContextClass.getMethod( "getHttpResponseHeaders" );

      Class headersEnumClass = classLoader.loadClass( "com.backendless.HeadersManager$HeadersEnum" );

      USER_TOKEN_KEY = headersEnumClass.getField( "USER_TOKEN_KEY" ).get( null );

      Class headersManagerClass = classLoader.loadClass( "com.backendless.HeadersManager" );

      instanceHeadersManager = headersManagerClass.getMethod( "getInstance" ).invoke( null );

      addHeader = headersManagerClass.getMethod( "addHeader", headersEnumClass, String.class );

      cleanHeaders = headersManagerClass.getDeclaredMethod( "cleanHeaders" );
      cleanHeaders.setAccessible( true );
    }
    catch( ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | IllegalAccessException | InvocationTargetException e )
    {
      // Only logged; runImpl later fails on the null handles and reports that as the call's error.
      log.error( "Can't prepare InvocationContext for ServiceInvocationTask.", e );
    }
  }

  @Override
  public void runImpl()
  {
    // These three checks return without sending any result.
    if( classLoader == null )
    {
      log.debug( "Classloader is null..." );
      return;
    }

    if( rsi == null )
    {
      log.debug( "RequestServiceInvocation is null..." );
      return;
    }

    if( rsi.getClassName() == null )
    {
      log.debug( "Service class name is null..." );
      return;
    }

    log.trace( "Called invocation task: {}", this );

    // This runs before the try block; a failure while building the context is logged, and the
    // call fails before the service method runs.
    Object invocationContext = createInvocationContext();
    // Filled in by either the success path or the catch, then sent after the finally.
    InvocationResult invocationResult = new InvocationResult();

    try
    {
      // A null context becomes a CodeRunnerException, caught below and reported like any other
      // error, so the service method is never reached.
      if( invocationContext == null )
        throw new CodeRunnerException( "Error when set InvocationContext" );

      Class clazz = classLoader.loadClass( rsi.getClassName() );
      // Lookup is by name only; the argument count is checked separately against the deserialized
      // array.
      Method method = ReflectionUtil.findPublicMethodByName( clazz, rsi.getMethod() );
      Type[] argTypes = method.getGenericParameterTypes();
      Object instance = clazz.newInstance();
      // Arguments are deserialized with the runner's own Serializer and flag true, unlike the
      // reply, which uses the user-loader copy; for example a two-parameter method sent three
      // values fails with "Wrong number of arguments".
      ArrayType raw = (ArrayType) Serializer.fromBytes( rsi.getArguments(), 3, true );
      Object[] rawArgs = ( (Object[]) raw.getArray() );

      if( argTypes.length != rawArgs.length )
        throw new CodeRunnerException( "Wrong number of arguments" );

      // Configuration is injected before the call, so the service method sees the configured
      // values.
      setConfiguredFields( clazz, instance );

      // An Exception returned by the invoker is rethrown so that it is reported as the call's
      // error rather than serialized as a value.
      Object returnObject = Invocation.invoke( instance, method, rawArgs );

      if( returnObject instanceof Exception )
        throw (Exception) returnObject;

      // Void method
      if( method.getGenericReturnType() == void.class )
        invocationResult.setArguments( "void".getBytes() );
      else
      {
        byte[] returnArguments = serializeArguments( returnObject );
        invocationResult.setArguments( returnArguments );
      }

      // Headers are read from the context after the call, so any the method added are included.
      invocationResult.setHttpResponseHeaders( (Map) getHttpResponseHeaders.invoke( invocationContext ) );
    }
    catch( Throwable t )
    {
      // Catches Throwable, so errors as well as exceptions reach the caller wrapped.
      invocationResult.setException( wrapException( t ) );
    }
    finally
    {
      // Clears the token header, then resets the thread-local, so the thread keeps no context from
      // this call; failures here are ignored.
      try
      {
        cleanHeaders.invoke( null );
        setInThreadLocal.invoke( threadLocalInstance, (Object) null );
      }
      catch( Exception ignored )
      {
      }
    }

    // Sent for success and failure alike.
    ResponderProcessor.sendResult( rsi, invocationResult, classLoader );
  }

  /**
   * Serializes with the Serializer class from the user's loader, since the return value's classes
   * come from that loader. Any failure is logged and rethrown as a plain Exception, which runImpl
   * then wraps.
   */
  private byte[] serializeArguments( Object returnObject ) throws Exception
  {
    byte[] returnArguments;

    /**
     * We need here to work with weborb.util.io.Serializer in terms of the two ClassLoaders
     */
    try
    {
      Class serializer = classLoader.loadClass( "weborb.util.io.Serializer" );
      Method toBytes = serializer.getMethod( "toBytes", Object.class, int.class );
      returnArguments = (byte[]) toBytes.invoke( null, returnObject, 3 );
    }
    catch( Exception e )
    {
      log.error( "Error when serialize response from hosted service.", e );

      throw new Exception( "Error when serialize response from hosted service.", e );
    }

    return returnArguments;
  }

  private Object createInvocationContext()
  {
    // Requires a non-null DTO; a missing deviceType reaches both constructors as null.
    contextDTO = rsi.getInvocationContextDto();

    try
    {
      Object invocationContextInstance;

      // Both constructors receive the DTO's device type as its enum name, or null when absent; the
      // newer one also gets path, path and query params, and a response-header map.
      if( invocationContextConstructor != null )
      {
        invocationContextInstance = invocationContextConstructor.newInstance( contextDTO.appId, contextDTO.userId, contextDTO.userToken,
                contextDTO.userRoles, contextDTO.deviceType == null ? null : contextDTO.deviceType.name(), contextDTO.httpPath, contextDTO.httpHeaders,
                contextDTO.httpPathParams, contextDTO.httpQueryParams, contextDTO.httpResponseHeaders );
      }
      else
      {
        invocationContextInstance = invocationContextConstructorLegacy.newInstance( contextDTO.appId, contextDTO.userId, contextDTO.userToken,
                contextDTO.userRoles, contextDTO.deviceType == null ? null : contextDTO.deviceType.name(), contextDTO.httpHeaders );
      }

      // The context is published to the thread-local before the token header is added; if adding
      // the header fails, the thread-local is already set when null is returned.
      setInThreadLocal.invoke( threadLocalInstance, invocationContextInstance );

      if( contextDTO.userToken != null )
        addHeader.invoke( instanceHeadersManager, USER_TOKEN_KEY, contextDTO.userToken );

      return invocationContextInstance;
    }
    catch( IllegalAccessException | InvocationTargetException | InstantiationException e )
    {
      // Returns null after logging, which runImpl turns into a CodeRunnerException.
      log.error( "Error when set InvocationContext", e );
    }

    return null;
  }

  /**
   * For each configuration item, the field is looked up by name on the class itself only, so a
   * missing or inherited field raises NoSuchFieldException and fails the call. Fields without the
   * config annotation are skipped. A required field with a null or "" value throws
   * IllegalStateException, while a non-required one with an empty value is left untouched.
   * Non-empty values are converted by ValueAdaptor from the field's type name.
   */
  public void setConfiguredFields( Class aClass, Object instance ) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException
  {
    for( BlConfigurationItem confItem : rsi.getInvocationContextDto().configurationItems )
    {
      Field field = aClass.getDeclaredField( confItem.getName() );

      Annotation confAnnotation = null;
      // The annotation is matched by class name and required() is read reflectively, because the
      // annotation class belongs to the user's loader.
      for( Annotation ann : Arrays.asList( field.getDeclaredAnnotations() ) )
        if( ann.annotationType().getName().equals( "com.backendless.servercode.BackendlessConfig" ) )
        {
          confAnnotation = ann;
          break;
        }

      if( confAnnotation != null )
      {
        boolean isRequired = ( (Boolean) confAnnotation.annotationType().getMethod( "required" ).invoke( confAnnotation ) );

        if( isRequired && ( confItem.getValue() == null || confItem.getValue().isEmpty() ) )
          throw new IllegalStateException( "Required configuration \"" + confItem.getName() + "\" value is null or empty" );

        if( confItem.getValue() != null && !confItem.getValue().isEmpty() )
        {
          field.setAccessible( true );

          String type = field.getType().getName();
          Object valueObj = ValueAdaptor.getInstance().adapt( type, confItem.getValue() );

          field.set( instance, valueObj );
        }
      }
    }
  }

  /**
   * Builds one of two shapes. A ServiceException whose type names BackendlessException yields the
   * message, code and status of its client-side cause. Anything else gets a composed message; for
   * example an IllegalStateException "x" with no cause gives
   * ExceptionClass:"IllegalStateException"  {Msg:"x", Cause:"none"}. The exception class recorded
   * is always that of t itself.
   */
  private ExceptionWrapper wrapException( Throwable t )
  {
    ExceptionWrapper exceptionWrapper = new ExceptionWrapper();

    exceptionWrapper.setExceptionClass( t.getClass().getName() );

    ServiceException se = t instanceof ServiceException ? (ServiceException) t : null;
    StringBuilder message = new StringBuilder( 512 );

    if( se != null && se.type != null && se.type.equals( BackendlessException.class.getName() ) )
    {
      String msg = "";
      int code = 0;
      int httpStatusCode = 0;

      try
      {
        Class backendlessExceptionClass = classLoader.loadClass( BackendlessException.class.getName() );
        msg = (String) backendlessExceptionClass.getMethod( "getMessage" ).invoke( se.clientSideExceptionCause );
        String faultCode = (String) backendlessExceptionClass.getMethod( "getCode" ).invoke( se.clientSideExceptionCause );

        try
        {
          // A non-numeric or null fault code becomes 0.
          code = Integer.parseInt( faultCode );
        }
        catch( NumberFormatException e )
        {
          code = 0;
        }

        httpStatusCode = (int) backendlessExceptionClass.getMethod( "getHttpStatusCode" ).invoke( se.clientSideExceptionCause );
      }
      catch( ClassNotFoundException | InvocationTargetException | NoSuchMethodException | IllegalAccessException e )
      {
        log.error( "Error when wrap user exception", e );
      }

      // The status is set only when positive. If reflection fails, the message stays "" and the
      // code stays 0.
      if( httpStatusCode > 0 )
        exceptionWrapper.setHttpStatusCode( httpStatusCode );

      exceptionWrapper.setExceptionMessage( msg );
      exceptionWrapper.setCode( code );
    }
    else
    {
      if( se != null )
        message.append( "Type:\"" ).append( se.type ).append( "\", Description:\"" ).append( se.description ).append( "\", " );

      message.append( "ExceptionClass:\"" )
              .append( t.getClass().getSimpleName() )
              .append( "\" " );

      message.append( " {" )
              .append( "Msg:\"" ).append( t.getMessage() != null ? t.getMessage() + "\"" : "none\"" );

      message.append( ", Cause:\"" ).append( t.getCause() != null ? t.getCause().getMessage() + "\"" : "none\"" ).append( '}' );

      exceptionWrapper.setExceptionMessage( message.toString() );
    }

    return exceptionWrapper;
  }

  @Override
  public String toString()
  {
    return "ServiceInvocationTask{" +
            "classLoader=" + classLoader +
            ", rsi=" + rsi +
            '}';
  }

  @Override
  public String getApplicationId()
  {
    // Reads through rsi directly, with no null check.
    return rsi.getApplicationId();
  }

  @Override
  public ClassLoader getClassLoader()
  {
    return classLoader;
  }

  @Override
  public AbstractRequest getRequest()
  {
    return rsi;
  }
}
