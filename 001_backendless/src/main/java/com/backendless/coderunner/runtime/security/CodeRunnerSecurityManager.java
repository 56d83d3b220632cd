/*
 * Confines threads that run inside a task thread group, meaning a group whose parent is a
 * LogicThreadGroup, by running permission checks only for them and by capping how many threads
 * they may create. checkAccess lets a call through when its stack holds an excluded class, a
 * findTaskThreadGroup frame or Worker.execute. Otherwise it rejects access to a LogicThreadGroup
 * itself and compares the task group's active plus unstarted threads with the limit that
 * CodeExecutorHolder keeps for that group's name.
 */
package com.backendless.coderunner.runtime.security;

import com.backendless.coderunner.config.ConfigFactory;
import com.backendless.coderunner.runtime.executor.CodeExecutorHolder;
import com.backendless.coderunner.runtime.executor.LogicThreadGroup;
import com.backendless.coderunner.runtime.worker.JavaWorkerPool;
import com.backendless.util.NamedThreadFactory;

import java.lang.reflect.Field;
import java.security.AccessControlException;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

class CodeRunnerSecurityManager extends SecurityManager
{
  private static final List<String> excludedClasses = new ArrayList<>();

  private static Field nUnstartedThreadsField;

  static
  {
    try
    {
      // Reads ThreadGroup's private count of created but unstarted threads by reflection; without
      // this field the thread limit cannot be counted, so the process exits.
      nUnstartedThreadsField = ThreadGroup.class.getDeclaredField( "nUnstartedThreads" );
      nUnstartedThreadsField.setAccessible( true );
    }
    catch( NoSuchFieldException e )
    {
      System.exit( 1 );
    }
    excludedClasses.add( "weborb.client.ioEngine.HttpIOEngine" );

    excludedClasses.add( "sun.security.ssl.SSLSocketImpl$NotifyHandshakeThread" );

    excludedClasses.add( NamedThreadFactory.class.getName() );

    // The JAVA executor's pool makes its threads in the secure group.
    excludedClasses.add( JavaWorkerPool.class.getName() );

    excludedClasses.addAll( ConfigFactory.getConfig().getThreadManipulationClassExclusion() );
  }

  @Override
  public void checkAccess( ThreadGroup group )
  {
    Thread currentThread = Thread.currentThread();
    StackTraceElement[] stackTrace = currentThread.getStackTrace();

    for( StackTraceElement element : stackTrace )
    {
      // One matching frame exempts the whole call. The findTaskThreadGroup match stops endless
      // recursion, since ThreadGroup.getParent itself calls checkAccess.
      if( element.getMethodName().equals( "findTaskThreadGroup" ) ||
          excludedClasses.contains( element.getClassName() ) ||
          element.getClassName().equals( "com.backendless.coderunner.runtime.worker.Worker" ) &&
          element.getMethodName().equals( "execute" ) )
        return;
    }

    if( group.getClass() == LogicThreadGroup.class )
      throw new AccessControlException( "You have no permission to create thread in CodeRunner secure group." );

    ThreadGroup taskThreadGroup = findTaskThreadGroup( currentThread.getThreadGroup() );
    if( taskThreadGroup == null )
      return;

    int nUnstartedThreads = 0;
    try
    {
      nUnstartedThreads = (int) nUnstartedThreadsField.get( taskThreadGroup );
    }
    catch( IllegalAccessException e )
    {
      e.printStackTrace();
    }

    short maxThreadCount = CodeExecutorHolder.getInstance().getMaxThreadCount( taskThreadGroup.getName() );
    // With a limit of 3, two active threads and none unstarted give 2 < 3 and pass, while two
    // active and one unstarted give 3 and are refused.
    if( taskThreadGroup.activeCount() + nUnstartedThreads < maxThreadCount )
      return; //We are in the range of allowed threads

    throw new AccessControlException( "Cannot allocate new thread. You can remove this limitation by purchasing a function pack in Backendless Marketplace." );
  }

  static ThreadGroup findTaskThreadGroup( ThreadGroup group )
  {
    // A group without a parent is the root, so the walk ends there with null; the first group
    // found directly under a LogicThreadGroup is returned as the task group.
    if( group == null || group.getParent() == null )
      return null;

    if( group.getParent().getClass() == LogicThreadGroup.class )
      return group;

    return findTaskThreadGroup( group.getParent() );
  }

  @Override
  public void checkPermission( Permission permission )
  {
    if( checkOwnConditions( permission, null ) )
      super.checkPermission( permission );
  }

  @Override
  public void checkPermission( Permission permission, Object context )
  {
    if( checkOwnConditions( permission, context ) )
      super.checkPermission( permission, context );
  }


  /**
   * Returns true only for threads inside a task thread group, so both checkPermission overloads
   * run the standard check for them and skip it for every other thread; the context argument is
   * not read.
   */
  private boolean checkOwnConditions( Permission permission, Object context )
  {
    Thread currentThread = Thread.currentThread();
    ThreadGroup taskThreadGroup = findTaskThreadGroup( currentThread.getThreadGroup() );
    if( taskThreadGroup == null )
    {
      //you don't work in CodeRunner secure thread
      return false;
    }
    else
    {
      //your task is running
      return true;
    }
  }

}
