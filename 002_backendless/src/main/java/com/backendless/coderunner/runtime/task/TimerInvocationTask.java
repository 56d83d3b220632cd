/*
 * Runs a timer's user class: loads the named class through the given loader, creates it with its
 * no-argument constructor and calls its declared method named by Timer.execute. Nothing is
 * returned to a caller. Failures are wrapped by ExceptionHelper and reported through
 * CloudModeHelper.performErrorActions, with a message that depends on the kind of failure. A null
 * loader or class name instead throws NullPointerException out of runImpl.
 */
package com.backendless.coderunner.runtime.task;

import com.backendless.coderunner.commons.definition.Timer;
import com.backendless.coderunner.commons.protocol.AbstractRequest;
import com.backendless.coderunner.runtime.executor.ExtendedRunnable;
import com.backendless.coderunner.util.CloudModeHelper;
import com.backendless.commons.exception.ExceptionWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessControlException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimerInvocationTask extends ExtendedRunnable implements IInvocationTask {

    private static final Logger log = LoggerFactory.getLogger("TimerInvocationTask");

    private final ClassLoader classLoader;
    private final String className;
    private final AbstractRequest abstractRequest;

    public TimerInvocationTask(ClassLoader classLoader, String className, AbstractRequest abstractRequest) {
        this.classLoader = classLoader;
        this.className = className;
        this.abstractRequest = abstractRequest;
    }

    @Override
    public void runImpl() {
        log.info("Called timer task {}", this);

        if (classLoader == null) {
            // it's trouble situation, so we stop executing
            log.error("Classloader is null in TimerInvocationTask...");
            throw new NullPointerException("Class loader is null in TimerInvocationTask");
        }

        if (className == null) {
            // it's trouble situation, so we stop executing
            log.error("ClassName is null in TimerInvocationTask...");
            throw new NullPointerException("ClassName is null in TimerInvocationTask");
        }

        try {
            Class clazz = classLoader.loadClass(className);
            Object instance = clazz.newInstance();
            // The method must be declared on the class itself and take no parameters. An inherited
            // or missing one raises NoSuchMethodException, which is handled by the last catch.
            Method m = clazz.getDeclaredMethod(Timer.execute.name());
            m.invoke(instance);
        } catch (AccessControlException e) {
            ExceptionWrapper wrappedException = ExceptionHelper.wrapException(e, classLoader, this);
            CloudModeHelper.performErrorActions(
                    abstractRequest, e.getMessage(),
                    "Business logic execution has been stopped, due to security restriction: " + wrappedException.toString()
            );
        } catch (InvocationTargetException e) {
            Throwable targetException = e.getTargetException();
            if (targetException instanceof ThreadDeath) {
                // ThreadDeath is not reported as an error.
            } else {
                ExceptionWrapper wrappedException = ExceptionHelper.wrapException(e, classLoader, this);
                // When the wrapper carries no message of its own, the target exception's message
                // is logged.
                String logMsg = (e.getMessage() == null) ? targetException.getMessage() : e.getMessage();
                CloudModeHelper.performErrorActions(
                        abstractRequest, logMsg,
                        "Business logic execution has been stopped, due to error: " + wrappedException.toString()
                );
            }
        } catch (Throwable e) {
            // Anything else, such as a missing class, a failed constructor or a missing method, is
            // reported as an unhandled error.
            ExceptionWrapper wrappedException = ExceptionHelper.wrapException(e, classLoader, this);
            CloudModeHelper.performErrorActions(
                    abstractRequest, e.getMessage(),
                    "Business logic execution has been stopped, due to unhandled error: " + wrappedException.toString()
            );
        }
    }

    @Override
    public String toString() {
        return "TimerInvocationTask{" +
                "className='" + className + '\'' +
                ", abstractRequest=" + abstractRequest +
                '}';
    }

    @Override
    public AbstractRequest getRequest() {
        return this.abstractRequest;
    }

    @Override
    public String getApplicationId() {
        // Unlike ServiceInvocationTask, this checks for a null request and returns null instead of
        // failing.
        return abstractRequest == null ? null : abstractRequest.getApplicationId();
    }
}
