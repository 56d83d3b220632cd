/*
 * Base for tasks handed to the executor, carrying an id, an application id, a class loader, a
 * thread limit and a timeout. Its final run() calls the subclass's runImpl() and prints anything
 * thrown instead of rethrowing it, so a failing task never propagates out of the worker thread.
 * cleanUp() clears the thread's weborb context and drops the class loader reference.
 */
package com.backendless.coderunner.runtime.executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weborb.util.ThreadContext;

public abstract class ExtendedRunnable implements Runnable
{
  protected String id;
  protected String applicationId;

  private final short maxThreadCount;
  protected ClassLoader classLoader;
  protected int timeout = 30000;

  private static final Logger log = LoggerFactory.getLogger( ExtendedRunnable.class );

  public ExtendedRunnable()
  {
    // The default id joins "randomID_" with the current time in milliseconds, and the thread limit
    // defaults to 1.
    this( "randomID_" + System.currentTimeMillis(), (short) 1 );
  }

  public ExtendedRunnable( String id, short maxThreadCount )
  {
    this.id = id;
    this.maxThreadCount = maxThreadCount;
  }

  public final short getMaxThreadCount()
  {
    return maxThreadCount;
  }

  @Override
  public final void run()
  {
    try
    {
      runImpl();
    }
    catch( Throwable t )
    {
      t.printStackTrace();
    }
  }

  public String getId()
  {
    return id;
  }

  public abstract void runImpl();

  public ClassLoader getClassLoader()
  {
    return classLoader;
  }

  public void setClassLoader( ClassLoader classLoader )
  {
    this.classLoader = classLoader;
  }

  public int getTimeout()
  {
    // A negative timeout is logged and overwritten with 120,000 ms, so -5 becomes 120000 on this
    // and every later call; zero is returned unchanged.
    if( timeout < 0 )
    {
      log.error( "Timeout for application with id '" + applicationId + "' is negative '" + timeout + "' will be used 120 sec " );
      timeout = 120_000;
    }

    return timeout;
  }

  public ExtendedRunnable setTimeout( final int timeout )
  {
    this.timeout = timeout;
    return this;
  }

  public String getApplicationId()
  {
    return applicationId;
  }

  public void setApplicationId( String applicationId )
  {
    this.applicationId = applicationId;
  }

  public void cleanUp()
  {
    ThreadContext.cleanup();
    classLoader = null;
  }

}
