/*
 * Exercises WorkerPool by hand. After a 10 s pause it initializes Config and submits two batches
 * of 30 timed tasks, 20 s apart. Each task prints a line, sleeps 50 ms and reports a timeout of
 * 100 along with this class's class loader. A final 100 s sleep keeps main alive while the pool
 * works.
 */
package com.backendless.coderunner;

import com.backendless.coderunner.config.Config;
import com.backendless.coderunner.runtime.concurrent.ExtendedRunnable;
import com.backendless.coderunner.runtime.pool.WorkerPool;

public class ThreadTest
{
  public static void main( String[] args ) throws Exception
  {
    Thread.sleep(10000);
    Config.init();
    for( int i = 0; i < 30; i++ )
    {
      // Each loop iteration creates and submits a separate anonymous task.
      WorkerPool.getInstance().executeWithTimeOut( new ExtendedRunnable()
      {
        @Override
        public void runImpl()
        {
          System.out.println( "HELLO VASIA!!!" );
          try
          {
            Thread.sleep( 50 );
          }
          catch( InterruptedException e )
          {
            e.printStackTrace();
          }
        }

        @Override
        public int getTimeout()
        {
          return 100;
        }

        @Override
        public ClassLoader getClassLoader()
        {
          return ThreadTest.class.getClassLoader();
        }
      } );
    }

    // The 20 s gap gives the first batch's 50 ms tasks time to finish, so the second batch is
    // submitted to a pool that has been idle.
    Thread.sleep( 20000 );

    for( int i = 0; i < 30; i++ )
    {
      WorkerPool.getInstance().executeWithTimeOut( new ExtendedRunnable()
      {
        @Override
        public void runImpl()
        {
          System.out.println( "HELLO VASIA!!!" );
          try
          {
            Thread.sleep( 50 );
          }
          catch( InterruptedException e )
          {
            e.printStackTrace();
          }
        }

        @Override
        public int getTimeout()
        {
          return 100;
        }

        @Override
        public ClassLoader getClassLoader()
        {
          return ThreadTest.class.getClassLoader();
        }
      } );
    }

    // Keeps main from returning while the second batch runs, so its output can still appear.
    Thread.sleep( 100000 );
  }
}
