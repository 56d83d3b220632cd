/*
 * Before a user find-by-id event runs, an empty array at argument position 2 is replaced with an
 * empty String[]. Null, non-empty arrays and all values after execution are left unchanged.
 */
package com.backendless.coderunner.runtime.adapter;

import com.backendless.coderunner.commons.definition.IDefinition;
import com.backendless.coderunner.runtime.task.EventInvocationTask;

public class UserFindByIdAdapter implements IArgumentAdapter {

  @Override
  public Object[] adaptBeforeExecuting(IDefinition definition, EventInvocationTask invocationTask, Object[] args) throws Exception {
    Object[] objects = (Object[]) args[2];
    if (objects != null && objects.length == 0) {
      args[2] = new String[0];
    }
    return args;
  }

  @Override
  public Object[] adaptAfterExecuting(IDefinition def, EventInvocationTask invocationTask, Object[] args, Object result) throws Exception {
    return args;
  }

}
