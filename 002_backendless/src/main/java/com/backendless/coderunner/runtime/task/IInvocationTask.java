/*
 * Contract for a runnable task that serves one request for one application.
 */
package com.backendless.coderunner.runtime.task;

import com.backendless.coderunner.commons.protocol.AbstractRequest;

public interface IInvocationTask extends Runnable
{
    String getApplicationId();

    ClassLoader getClassLoader();

    int getTimeout();

    AbstractRequest getRequest();
}
