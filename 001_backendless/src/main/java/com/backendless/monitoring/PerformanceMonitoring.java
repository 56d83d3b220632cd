/*
 * Intercepts method calls, and only while this logger has debug enabled, times each call in
 * wall-clock milliseconds. After the call returns, it logs the method name, declaring class and
 * elapsed time.
 */
package com.backendless.monitoring;

import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerformanceMonitoring implements MethodInterceptor
{
  public final static Logger logger = LoggerFactory.getLogger( "PerformanceMonitoring" );

  @Override
  public Object invoke( MethodInvocation methodInvocation ) throws Throwable
  {
    // With debug off, the call proceeds with no timing work at all.
    if( !logger.isDebugEnabled() )
      return methodInvocation.proceed();

    long start = System.currentTimeMillis();
    // An exception thrown here propagates without any log line.
    Object result = methodInvocation.proceed();
    Method method = methodInvocation.getMethod();
    logger.debug( "Method: '" + method.getName() + "' from '" + method.getDeclaringClass().getName() + "'" +
                    " invoked for " + ( System.currentTimeMillis() - start ) );
    return result;
  }
}
