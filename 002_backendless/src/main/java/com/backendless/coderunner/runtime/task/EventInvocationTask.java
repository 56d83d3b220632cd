/*
 * Executes one business-logic event for a request: it instantiates the provider class from the
 * given loader, deserializes and adapts the arguments, checks access, invokes the matching method
 * and sends back the adapted, serialized result. HeadersManager is reached only by reflection,
 * prepared once in the constructor, so the caller's user token can be attached before the call and
 * headers cleared afterwards. Asynchronous requests end right after the invocation or, on failure,
 * through CloudModeHelper error actions without a reply. Synchronous ones end in
 * ResponderProcessor.sendResult with arguments or a wrapped exception, unless the thread is
 * stopped with ThreadDeath.
 */
package com.backendless.coderunner.runtime.task;

import com.backendless.coderunner.commons.definition.Custom;
import com.backendless.coderunner.commons.definition.IDefinition;
import com.backendless.coderunner.commons.definition.Timer;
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
import com.backendless.commons.exception.ExceptionWrapper;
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

public final class EventInvocationTask extends ExtendedRunnable implements IInvocationTask
{
  private static final Logger log = Logger.getLogger(EventInvocationTask.class.getName());
  private static final org.slf4j.Logger timersLogger = CustomLoggerFactory.TIMERS.getLogger();
  private static final EventDefinitionHolder holder = EventDefinitionHolder.getInstance();
  private static final AdapterFactory adapterFactory = AdapterFactory.getInstance();

  private ClassLoader classLoader;
  private RequestMethodInvocation rmi;
  private String provider;
  /**
   * These four are resolved through the task's class loader so they act on the HeadersManager that
   * user code sees; they stay null when the constructor's reflection fails, which is only logged.
   */
  Object userTokenKey;
  Object instanceHeadersManager;
  Method addHeader;
  Method cleanHeaders;

  public EventInvocationTask(ClassLoader classLoader, RequestMethodInvocation rmi, String provider) {
    super(rmi.getId(), rmi.getThreadCount());
    this.classLoader = classLoader;
    this.rmi = rmi;
    this.provider = provider;

    /*prepare headersEnum for custom classLoader*/
    try {
      Class headersEnumClass = classLoader.loadClass("com.backendless.HeadersManager$HeadersEnum");
      userTokenKey = headersEnumClass.getField("USER_TOKEN_KEY").get(null);

      Class headersManagerClass = classLoader.loadClass("com.backendless.HeadersManager");
      instanceHeadersManager = headersManagerClass.getMethod("getInstance").invoke(null);
      addHeader = headersManagerClass.getMethod("addHeader", headersEnumClass, String.class);

      // getDeclaredMethod together with setAccessible lets cleanHeaders be called even when it is
      // not public.
      cleanHeaders = headersManagerClass.getDeclaredMethod("cleanHeaders");
      cleanHeaders.setAccessible(true);

    } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | IllegalAccessException | InvocationTargetException e) {
      log.log(Level.SEVERE, "Can't prepare HeadersManager class from backendless.jar.", e);
    }
  }

  @Override
  public void runImpl() {
    log.fine("Called invocation task:" + this);
    // After cleanUp both rmi and provider are null, so a task run after cleanup returns without
    // sending anything.
    if (classLoader == null || rmi == null || provider == null) {
      log.fine("Something is null in InvocationTask...");
      return;
    }

    final InvocationResult invocationResult = new InvocationResult();

    try {

      final IDefinition definition = holder.getDefinitionById(rmi.getEventId());
      final Class clazz = classLoader.loadClass(provider);
      final Object instance = clazz.newInstance();
      final Class serializerClass = classLoader.loadClass(Serializer.class.getName());
      // The arguments arrive as bytes and are rebuilt with the loader's Serializer, so the objects
      // belong to the user's classes; the adapter may then reshape them, and element 0 is treated
      // as the RunnerContext from here on.
      Object[] arguments = (Object[]) serializerClass.getMethod("fromBytes", byte[].class, int.class, boolean.class).invoke(null, rmi.getArguments(), 3, false);
      IArgumentAdapter adapter = adapterFactory.getAdapter(definition);
      arguments = adapter.adaptBeforeExecuting(definition, this, arguments);
      final Class runnerContextClass = classLoader.loadClass(RunnerContext.class.getName());
      Object context = arguments[0];

      if (definition == Custom.handleEvent) {
        List<String> userRoleList = (List) runnerContextClass.getMethod("getUserRole").invoke(context);
        // A null role list from the context is passed on as a null array rather than an empty one.
        String[] userRoles = userRoleList == null ? null : userRoleList.toArray(new String[userRoleList.size()]);
        String userId = (String) runnerContextClass.getMethod("getUserId").invoke(context);

        AccessValidator.validateAccess(clazz, userRoles, userId);
      }

      // Timer executions skip the token; for other definitions a non-null token is put into
      // HeadersManager while the user method runs and is cleared in the finally block.
      if(definition != Timer.execute) {
        String userToken = (String) runnerContextClass.getMethod("getUserToken").invoke(context);
        if (userToken != null) {
          addHeader.invoke(instanceHeadersManager, userTokenKey, userToken);
        }
      }

      Method targetMethod = findMethod(clazz, definition, arguments.length);
      Object result = targetMethod.invoke(instance, arguments);
      // Asynchronous requests skip result adaptation, response headers and sending; the finally
      // block still clears the headers.
      if (rmi.getAsync())
        return;

      arguments = adapter.adaptAfterExecuting(definition, this, arguments, result);

      Method getHttpResponseHeaders = runnerContextClass.getMethod("getHttpResponseHeaders");
      getHttpResponseHeaders.setAccessible(true);

      // Response headers set by user code are copied into the result only when the context returns
      // a non-null map.
      Object headers = getHttpResponseHeaders.invoke(context);
      if (headers != null) {
        invocationResult.setHttpResponseHeaders((Map) headers);
      }

      byte[] serializedArguments = (byte[]) serializerClass.getMethod("toBytes", Object.class, int.class).invoke(null, arguments, 3);
      invocationResult.setArguments(serializedArguments);

    } catch (ThreadDeath e) {

      // A stopped thread sends nothing, even for a synchronous request; only an asynchronous one
      // reports the stop through CloudModeHelper.
      if (rmi.getAsync()) {
        CloudModeHelper.performErrorActions(rmi, e.getMessage(), "Business logic execution has been stopped, with message: " + e.getMessage());
      }
      return;
    } catch (AccessControlException e) {
      ExceptionWrapper wrappedException = ExceptionHelper.wrapException(e, classLoader, this);
      invocationResult.setException(wrappedException);

      if (rmi.getAsync()) {
        CloudModeHelper.performErrorActions(rmi, e.getMessage(), "Business logic execution has been stopped, due to security restriction: " + wrappedException.toString());
        return;
      }
    } catch (InvocationTargetException e) {
      // ExceptionHelper unwraps this to the user method's own exception; the log message prefers
      // the outer message and falls back to the target's.
      ExceptionWrapper wrappedException = ExceptionHelper.wrapException(e, classLoader, this);
      invocationResult.setException(wrappedException);

      Throwable t = e.getTargetException();
      String logMsg = e.getMessage() == null ? t.getMessage() : e.getMessage();

      if (rmi.getAsync()) {
        CloudModeHelper.performErrorActions(rmi, logMsg, "Business logic execution has been stopped, due to error: " + wrappedException.toString());
        return;
      }
    } catch (Throwable e) {
      // Any other failure, such as a missing class or an adapter error, is wrapped; in the async
      // case it is not stored because no result is sent.
      ExceptionWrapper wrappedException = ExceptionHelper.wrapException(e, classLoader, this);
      if (rmi.getAsync()) {
        CloudModeHelper.performErrorActions(rmi, e.getMessage(), "Business logic execution has been stopped, due to unhandled error: " + wrappedException.toString());
        return;
      } else {
        invocationResult.setException(wrappedException);
      }
    } finally {
      try {
        // Runs on every exit, including the early returns, so the token added above does not
        // remain in HeadersManager; any failure, including a cleanHeaders that was never resolved,
        // is ignored.
        cleanHeaders.invoke(null);
      } catch (Exception e) {
      }
    }

    ResponderProcessor.sendResult(rmi, invocationResult, classLoader);
  }

  /**
   * Returns the first public method, inherited ones included, named after the definition. For
   * Custom.handleEvent any overload matches; otherwise the parameter count must equal argsSize.
   * Example: with beforeCreate(ctx) and beforeCreate(ctx, item) and two arguments, the second is
   * chosen. Returns null when nothing matches, and which of several matches wins depends on
   * getMethods order, which Java leaves unspecified.
   */
  private static Method findMethod(Class clazz, IDefinition definition, int argsSize) {
    Method[] methods = clazz.getMethods();
    for (Method method : methods) {
      if (method.getName().equals(definition.name())) {
        if (definition == Custom.handleEvent) {
          return method;
        } else {
          if (method.getParameterTypes().length == argsSize || definition.getId() == Custom.handleEvent.getId()) {
            return method;
          }
        }
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return "InvocationTask[ appId:" + getApplicationId() + " ]";
  }

  @Override
  public ClassLoader getClassLoader() {
    return this.classLoader;
  }

  @Override
  public AbstractRequest getRequest() {
    return getRmi();
  }

  @Override
  public String getApplicationId() {
    return rmi == null ? null : rmi.getApplicationId();
  }

  @Override
  public void cleanUp() {
    // Clears the request and provider after the base cleanup, so getApplicationId then returns
    // null and runImpl does nothing.
    super.cleanUp();
    rmi = null;
    provider = null;
  }

  public RequestMethodInvocation getRmi() {
    return rmi;
  }
}
