/*
 * Runs a timer's business logic by loading the named class through the given class loader,
 * creating an instance with its no-argument constructor and reflectively calling its declared
 * method whose name is `Timer.execute.name()`. A null loader or class name throws before any
 * reflection. Every failure inside the reflective steps is caught and not rethrown. It is wrapped
 * by `EventInvocationTask.wrapException` and handed to `CloudModeHelper.performErrorActions`, with
 * a message naming the kind of failure. A `ThreadDeath` raised by the timer code is dropped
 * without any report.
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

        // These checks sit outside the try, so the `NullPointerException` reaches the caller
        // instead of being reported through `performErrorActions`.
        if (classLoader == null) {
            log.error("Classloader is null in TimerInvocationTask...");
            throw new NullPointerException("Class loader is null in TimerInvocationTask");
        }
        if (className == null) {
            log.error("ClassName is null in TimerInvocationTask...");
            throw new NullPointerException("ClassName is null in TimerInvocationTask");
        }

        try {

            // Any failure here or in the next two steps (class not found, no usable no-argument
            // constructor, no such method) falls through to the catch-all `Throwable` handler.
            Class clazz = classLoader.loadClass(className);
            Object instance = clazz.newInstance();
            // `getDeclaredMethod` finds only a parameterless method declared on this exact class,
            // not one it inherits.
            Method m = clazz.getDeclaredMethod(Timer.execute.name());
            m.invoke(instance);

        } catch (AccessControlException e) {

            // `Method.invoke` wraps whatever the timer method throws, so this handler sees
            // security denials raised outside that call, such as in the constructor.
            ExceptionWrapper wrappedException = EventInvocationTask.wrapException(e, classLoader);
            CloudModeHelper.performErrorActions(
                    abstractRequest,
                    e.getMessage(),
                    "Business logic execution has been stopped, due to security restriction: " + wrappedException.toString()
            );

        } catch (InvocationTargetException e) {

            // This is the exception the timer code itself threw.
            Throwable targetException = e.getTargetException();

            // `ThreadDeath` is what `Thread.stop` raises in the stopped thread, so this case
            // produces no report.
            if (!(targetException instanceof ThreadDeath)) {
                ExceptionWrapper wrappedException = EventInvocationTask.wrapException(e, classLoader);

                // An `InvocationTargetException` built around a cause often has no message of its
                // own, so the target's message is used for the log line.
                String logMsg = e.getMessage() == null ? targetException.getMessage() : e.getMessage();

                CloudModeHelper.performErrorActions(
                        abstractRequest,
                        logMsg,
                        "Business logic execution has been stopped, due to error: " + wrappedException.toString()
                );
            }

        } catch (Throwable e) {
            // This handler catches the class-loading, instantiation and lookup failures, plus any
            // other `Throwable`.
            ExceptionWrapper wrappedException = EventInvocationTask.wrapException(e, classLoader);
            CloudModeHelper.performErrorActions(
                    abstractRequest,
                    e.getMessage(),
                    "Business logic execution has been stopped, due to unhandled error: " + wrappedException.toString()
            );
        }

    }

    @Override
    public String toString() {
        // The class loader is left out of the text, and the whole request is printed.
        return "TimerInvocationTask{" +
                "className='" + className + '\'' +
                ", abstractRequest=" + abstractRequest +
                '}';
    }

    @Override
    public AbstractRequest getRequest() {
        return abstractRequest;
    }

    @Override
    public String getApplicationId() {

        // This is null-safe, so a task built without a request reports no application id instead
        // of throwing.
        return abstractRequest == null ? null : abstractRequest.getApplicationId();
    }

}
