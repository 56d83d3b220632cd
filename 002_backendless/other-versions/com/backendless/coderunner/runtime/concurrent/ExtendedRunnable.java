/*
 * Base for tasks run by workers: subclasses put their work in runImpl, while run wraps it so that
 * no Throwable escapes to the thread. Each task carries an application id, a class loader and a
 * timeout in milliseconds. cleanUp clears the weborb ThreadContext and nulls both the id and the
 * loader.
 */
package com.backendless.coderunner.runtime.concurrent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weborb.util.ThreadContext;

public abstract class ExtendedRunnable implements Runnable {

    protected String applicationId;
    protected ClassLoader classLoader;
    /**
     * Defaults to 30 seconds; a negative value is only replaced when getTimeout reads it.
     */
    protected int timeout = 30 * 1000;
    private static final Logger log = LoggerFactory.getLogger(ExtendedRunnable.class);

    @Override
    public final void run() {
        // we need prevent thread die it our work is to execute resource and handle exception
        try {
            // Any Throwable, errors included, is only printed to stderr, not logged or rethrown.
            runImpl();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public abstract void runImpl();

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public int getTimeout() {
        // A negative timeout is replaced and stored on read, so -1 becomes 120000 from then on;
        // zero passes through unchanged.
        if (timeout < 0) {
            log.error("Timeout for application with id '" + applicationId + "' is negative '" + timeout + "' will be used 120 sec ");
            timeout = 120 * 1000;
        }

        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void cleanUp() {
        ThreadContext.cleanup();
        classLoader = null;
        applicationId = null;
    }

}
