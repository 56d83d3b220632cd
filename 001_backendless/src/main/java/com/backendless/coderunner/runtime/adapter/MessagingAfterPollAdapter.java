package com.backendless.coderunner.runtime.adapter;

import com.backendless.coderunner.commons.definition.IDefinition;
import com.backendless.coderunner.runtime.task.EventInvocationTask;
import com.backendless.messaging.Message;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

public class MessagingAfterPollAdapter implements IArgumentAdapter
{

  /**
   * The last argument holds the execution result. Its getResult and setResult are looked up
   * reflectively because its class may belong to another loader; a null execution result makes
   * getClass throw, while a null value inside it passes through.
   */
  @Override
  public Object[] adaptBeforeExecuting( IDefinition definition, EventInvocationTask invocationTask, Object[] args ) throws Exception
  {
    Object executionResult = args[ args.length - 1 ];
    Class<?> resultClass = executionResult.getClass();
    Method getResultMethod = resultClass.getMethod( "getResult" );
    Method setResultMethod = resultClass.getMethod( "setResult", Object.class );
    Object object = getResultMethod.invoke( executionResult );
    boolean isArray = object != null && object.getClass().isArray();
    if( isArray )
    {
      int length = Array.getLength( object );
      // Only an empty array is replaced, with a Message[] from the task's loader so handler code
      // gets its own Message type. Non-empty arrays and non-arrays pass through unchanged.
      if( length == 0 )
      {
        // replace an empty result with an empty Message array from the task's class loader
        Class<?> messageClass = invocationTask.getClassLoader().loadClass( Message.class.getName() );
        Object messageArray = Array.newInstance( messageClass, 0 );
        setResultMethod.invoke( executionResult, messageArray );
      }
    }
    return args;
  }

  @Override
  public Object[] adaptAfterExecuting( IDefinition def, EventInvocationTask invocationTask, Object[] args, Object result ) throws Exception
  {
    return args;
  }

}
