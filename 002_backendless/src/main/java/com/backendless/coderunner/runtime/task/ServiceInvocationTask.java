/*
 * Runs one call of a hosted service method through the given class loader and sends back either
 * its serialized return value or a wrapped exception. The constructor uses reflection on classes
 * from that loader to find an InvocationContext constructor (newer or legacy shape), the context's
 * thread-local holder and the HeadersManager header methods, and keeps them in fields. runImpl
 * builds a context and puts it, with the user-token header, on the running thread. It then creates
 * the service object, injects configuration fields, decodes and checks the arguments, invokes the
 * method and collects the return bytes and response headers. A finally block clears the headers
 * and context, and the result goes out through ResponderProcessor.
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
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weborb.exceptions.ServiceException;
import weborb.reader.ArrayType;
import weborb.util.Invocation;
import weborb.util.io.Serializer;

/**
 * Class creates for each user service function call.
 */
public final class ServiceInvocationTask extends ExtendedRunnable implements IInvocationTask {

    private static final Logger log = LoggerFactory.getLogger(ServiceInvocationTask.class);

    /**
     * Every reflective lookup goes through this loader, so the types found are the ones the
     * service code itself resolves.
     */
    private ClassLoader classLoader;
    private RequestServiceInvocation rsi;
    /**
     * The constructor sets at most one of these two; createInvocationContext uses the newer one
     * when it is present.
     */
    private Constructor invocationContextConstructorLegacy;
    private Constructor invocationContextConstructor;
    /**
     * This holds the value of InvocationContext's static threadLocal field. setInThreadLocal
     * stores a context in it, and passing null clears it.
     */
    private Object threadLocalInstance;
    private Method setInThreadLocal;
    private Object userTokenKey;
    private Object instanceHeadersManager;
    private Method addHeader;
    private Method cleanHeaders;
    private Method getHttpResponseHeaders;

    public ServiceInvocationTask(URLClassLoader classLoader, RequestServiceInvocation rsi) {
        super(rsi.getId(), rsi.getThreadCount());
        this.classLoader = classLoader;
        this.rsi = rsi;

        try {
            Class<?> invocationContextClass = classLoader.loadClass("com.backendless.servercode.InvocationContext");

            try {
                // The newer shape takes eleven arguments in this order: appId, userId, userToken,
                // userLocale, userRoles, deviceType name, httpPath, httpHeaders, httpPathParams,
                // httpQueryParams, httpResponseHeaders.
                this.invocationContextConstructor = invocationContextClass.getDeclaredConstructor(String.class, String.class, String.class, String.class, List.class, String.class, String.class,   Map.class, Map.class, Map.class, Map.class);
                this.invocationContextConstructor.setAccessible(true);
            } catch (NoSuchMethodException ignore) {
                // A missing newer constructor is only logged, and the legacy lookup below takes
                // over.
                log.warn("this is legacy InvocationContext",ignore);
            }

            if (invocationContextConstructor==null){
                // The legacy shape takes six arguments: appId, userId, userToken, userRoles,
                // deviceType name, httpHeaders.
                invocationContextConstructorLegacy = invocationContextClass.getDeclaredConstructor(String.class, String.class, String.class, List.class, String.class, Map.class);
                invocationContextConstructorLegacy.setAccessible(true);
            }


            Field threadLocalField = invocationContextClass.getDeclaredField("threadLocal");
            threadLocalField.setAccessible(true);
            this.threadLocalInstance = threadLocalField.get(null);
            // The set method is looked up on the superclass of the value's runtime class, not on
            // the runtime class itself.
            this.setInThreadLocal = this.threadLocalInstance.getClass().getSuperclass().getMethod("set", Object.class);

            this.getHttpResponseHeaders = invocationContextClass.getMethod("getHttpResponseHeaders");

            Class<?> headersEnumClass = classLoader.loadClass("com.backendless.HeadersManager$HeadersEnum");
            // The enum constant is read as a static field, so the target is null; it is the key
            // under which createInvocationContext adds the user token.
            this.userTokenKey = headersEnumClass.getField("USER_TOKEN_KEY").get(null);

            Class<?> headersManagerClass = classLoader.loadClass("com.backendless.HeadersManager");
            this.instanceHeadersManager = headersManagerClass.getMethod("getInstance").invoke(null);
            this.addHeader = headersManagerClass.getMethod("addHeader", headersEnumClass, String.class);
            // Taken with getDeclaredMethod and made accessible. It is later invoked with a null
            // target, so it must be static.
            this.cleanHeaders = headersManagerClass.getDeclaredMethod("cleanHeaders");
            this.cleanHeaders.setAccessible(true);

        } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | IllegalAccessException | InvocationTargetException e) {
            // Any lookup failure is only logged, so the task is still built with the remaining
            // fields left null.
            log.error("Can't prepare InvocationContext for ServiceInvocationTask." , e);
        }
    }

    /**
     * Run service function and send response.
     */
    @Override
    public void runImpl() {
        // These three guards return without calling ResponderProcessor, so no result is sent for
        // such a request.
        if (classLoader == null) {
            log.debug("Classloader is null...");
            return;
        }

        if (rsi == null) {
            log.debug("RequestServiceInvocation is null...");
            return;
        }

        if (rsi.getClassName() == null) {
            log.debug("Service class name is null...");
            return;
        }

        log.trace("Called invocation task: {}", this);

        // The context and user-token header are installed before the user method runs, so the
        // service code sees them for its whole call. On a reflective failure this is null, and the
        // call fails before the service method runs.
        Object invocationContext = createInvocationContext();

        InvocationResult invocationResult = new InvocationResult();

        try {
            if (invocationContext == null) {
                throw new CodeRunnerException("Error when set InvocationContext");
            }
            Class clazz = classLoader.loadClass(this.rsi.getClassName());
            Method method = ReflectionUtil.findPublicMethodByName(clazz, this.rsi.getMethod());
            Type[] argTypes = method.getGenericParameterTypes();
            final Object instance = clazz.newInstance();

            // The arguments arrive as one serialized array. The same format number 3 is passed to
            // toBytes in serializeArguments for the return value.
            ArrayType raw = (ArrayType) Serializer.fromBytes(this.rsi.getArguments(), 3, true);
            Object[] rawArgs = (Object[]) raw.getArray();


            // Only the count is checked here, not the types; for example, a two-parameter method
            // given three values fails with CodeRunnerException, which the catch turns into the
            // result's exception.
            if (argTypes.length != rawArgs.length) {
                throw new CodeRunnerException("Wrong number of arguments");
            }

            // Configuration is injected after the arguments are decoded and before the call, so
            // the method sees the configured field values.
            setConfiguredFields(clazz, instance);

            final Object returnObject = Invocation.invoke(instance, method, rawArgs);
            // An Exception object returned by the invocation is rethrown so the catch wraps it
            // like a thrown one. A method that returns an Exception as its value is treated the
            // same way.
            if (returnObject instanceof Exception) {
                throw (Exception) returnObject;
            }

            // Void methods send the bytes of the text "void" in place of serialized data.
            if (method.getGenericReturnType() == void.class) {
                invocationResult.setArguments("void".getBytes());
            } else {
                byte[] returnArguments = serializeArguments(returnObject);
                invocationResult.setArguments(returnArguments);
            }

            // Response headers are read from the context after the method has run, so headers set
            // during the call are included; this is reached only on success.
            invocationResult.setHttpResponseHeaders((Map<String, Object>)this.getHttpResponseHeaders.invoke(invocationContext));

        } catch (Throwable t) {
            // Catching Throwable also turns Errors raised by the service into a wrapped exception
            // on the result.
            invocationResult.setException(wrapException(t));
        } finally {
            // Headers and the context are cleared even when the call fails, so the user token and
            // context set in createInvocationContext do not carry over to the next task run on this
            // thread; a failure here is ignored so the result is still sent.
            try {
                cleanHeaders.invoke(null); // call static cleanHeaders() in HeadersManager
                this.setInThreadLocal.invoke(this.threadLocalInstance, (Object) null);
            }catch (Exception ignore){}
        }

        // The result is sent after cleanup, on success and on failure alike.
        ResponderProcessor.sendResult(rsi, invocationResult, classLoader);
    }

    /**
     * Returns serialized object.
     *
     * @param returnObject object
     * @return serialized object
     * @throws Exception if serialization fails
     */
    private byte[] serializeArguments(Object returnObject) throws Exception{
        try {
            // Serializer is loaded through the task's loader instead of using the imported class
            // that fromBytes uses, so toBytes is the copy that loader resolves.
            Class<?> serializer = classLoader.loadClass("weborb.util.io.Serializer");
            Method toBytes = serializer.getMethod("toBytes", Object.class, int.class);
            return (byte[]) toBytes.invoke(null, returnObject, 3);
        } catch (Exception e) {
            log.error("Error when serialize response from hosted service.", e);
            throw new Exception("Error when serialize response from hosted service.", e);
        }
    }

    /**
     * Returns null when a reflective step fails, which runImpl turns into a CodeRunnerException
     * before any user code runs.
     */
    private Object createInvocationContext() {
        InvocationContextDTO contextDTO = this.rsi.getInvocationContextDto();

        try {
            Object invocationContextInstance;
            if (this.invocationContextConstructor!=null){
                // The device type enum is passed by name, or as null when absent.
                invocationContextInstance = this.invocationContextConstructor.newInstance(contextDTO.appId, contextDTO.userId, contextDTO.userToken, contextDTO.userLocale, contextDTO.userRoles, (contextDTO.deviceType == null ? null : contextDTO.deviceType.name()), contextDTO.httpPath, contextDTO.httpHeaders, contextDTO.httpPathParams,contextDTO.httpQueryParams,contextDTO.httpResponseHeaders);
            }else{
                // The legacy constructor has no slots for userLocale, httpPath, the path and query
                // parameters or the response headers, so those DTO values are dropped.
                invocationContextInstance = this.invocationContextConstructorLegacy.newInstance(contextDTO.appId, contextDTO.userId, contextDTO.userToken, contextDTO.userRoles, (contextDTO.deviceType == null ? null : contextDTO.deviceType.name()), contextDTO.httpHeaders);
            }

            this.setInThreadLocal.invoke(this.threadLocalInstance, invocationContextInstance); // stores the context in InvocationContext's thread local

            // Without a token no header is added, which leaves HeadersManager as cleanHeaders last
            // left it.
            if (contextDTO.userToken != null) {
                this.addHeader.invoke(instanceHeadersManager, this.userTokenKey, contextDTO.userToken); // adds the user token header
            }

            return invocationContextInstance;
        } catch (IllegalAccessException | InvocationTargetException | InstantiationException e) {
            log.error("Error when set InvocationContext", e);
        }

        return null;
    }

    /**
     * Each configuration item must name a field declared on the service class itself. A missing or
     * inherited field throws NoSuchFieldException, which fails the whole call.
     */
    public void setConfiguredFields(final Class aClass, final Object instance) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        for (BlConfigurationItem confItem : this.rsi.getInvocationContextDto().configurationItems) {
            Field field = aClass.getDeclaredField(confItem.getName());
            Annotation confAnnotation = null;

            for (final Annotation ann : field.getDeclaredAnnotations()) {
                // The annotation is matched by class name rather than by a type literal, so the
                // check works whichever loader defined it. Fields without it are skipped even when
                // an item names them.
                if (ann.annotationType().getName().equals("com.backendless.servercode.BackendlessConfig")) {
                    confAnnotation = ann;
                    break;
                }
            }

            if (confAnnotation != null) {
                final boolean isRequired = (boolean) confAnnotation.annotationType().getMethod("required").invoke(confAnnotation);

                // A required item with a null or empty value throws, for example a required item
                // "apiKey" with value "". An optional empty item is skipped, leaving the field at
                // its default.
                if (isRequired && (confItem.getValue() == null || confItem.getValue().isEmpty())) {
                    throw new IllegalStateException("Required configuration \"" + confItem.getName() + "\" value is null or empty");
                } else if (confItem.getValue()!=null&&!confItem.getValue().isEmpty()){

                    field.setAccessible(true);

                    final String type = field.getType().getName();

                    // The field's type name, such as int or java.lang.String, selects how the
                    // string value is converted.
                    Object valueObj = ValueAdaptor.getInstance().adapt(type, confItem.getValue());
                    field.set(instance, valueObj);

                }

            }

        }
    }

    /**
     * Builds one of two shapes: the message, code and HTTP status of a BackendlessException
     * carried by a ServiceException, or a single descriptive message for anything else.
     */
    private ExceptionWrapper wrapException(Throwable t) {
        ExceptionWrapper exceptionWrapper = new ExceptionWrapper();
        exceptionWrapper.setExceptionClass(t.getClass().getName());
        ServiceException se = (t instanceof ServiceException) ? (ServiceException) t : null;

        StringBuilder message = new StringBuilder(512);

        // The getters are called through the BackendlessException class of the task's loader,
        // because clientSideExceptionCause is an instance from that loader.
        if (se != null && se.type != null && se.type.equals(BackendlessException.class.getName())) {

            String msg = "";
            int code = 0;
            int httpStatusCode = 0;

            try {
                Class<?> backendlessExceptionClass = classLoader.loadClass(BackendlessException.class.getName());

                msg = (String) backendlessExceptionClass.getMethod("getMessage").invoke(se.clientSideExceptionCause);
                String faultCode = (String) backendlessExceptionClass.getMethod("getCode").invoke(se.clientSideExceptionCause);
                try {
                    // A non-numeric or null code becomes 0; for example "1000" gives 1000, and
                    // "abc" gives 0.
                    code = Integer.parseInt(faultCode);
                } catch (NumberFormatException e) {
                    code = 0;
                }
                httpStatusCode = (int) backendlessExceptionClass.getMethod("getHttpStatusCode").invoke(se.clientSideExceptionCause);

            } catch (ClassNotFoundException | InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
                // After a reflective failure, the empty message and zero code set below are still
                // sent.
                log.error("Error when wrap user exception", e);
            }

            // A status of 0 or less leaves the wrapper's HTTP status unset.
            if (httpStatusCode > 0) {
                exceptionWrapper.setHttpStatusCode(httpStatusCode);
            }
            exceptionWrapper.setExceptionMessage(msg);
            exceptionWrapper.setCode(code);
        } else {
            if (se != null) {
                message.append("Type:\"").append(se.type).append("\", Description:\"").append(se.description).append("\", ");
            }
            // For an IllegalStateException with message "x" and no cause, this yields:
            // ExceptionClass:"IllegalStateException"  {Msg:"x", Cause:"none"}, with the Type and
            // Description prefix added only for a ServiceException.
            message.append("ExceptionClass:\"").append(t.getClass().getSimpleName()).append("\" ");
            message.append(" {Msg:\"").append(t.getMessage() != null ? (t.getMessage() + "\"") : "none\"");
            message.append(", Cause:\"").append(t.getCause() != null ? (t.getCause().getMessage() + "\"") : "none\"");
            message.append('}');
            exceptionWrapper.setExceptionMessage(message.toString());
        }

        return exceptionWrapper;
    }

    @Override
    public String toString() {
        return "ServiceInvocationTask{" + "classLoader=" + classLoader + ", rsi=" + rsi + '}';
    }

    @Override
    public String getApplicationId() {
        return rsi.getApplicationId();
    }

    @Override
    public ClassLoader getClassLoader() {
        return this.classLoader;
    }

    @Override
    public AbstractRequest getRequest() {
        return this.rsi;
    }
}
