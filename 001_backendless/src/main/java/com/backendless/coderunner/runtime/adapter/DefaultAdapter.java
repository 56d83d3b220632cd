/*
 * Converts an array result held in the user-side execution result into a List before an AFTER
 * event handler runs. Arguments are returned unchanged after execution.
 */
package com.backendless.coderunner.runtime.adapter;

import com.backendless.coderunner.commons.definition.IDefinition;
import com.backendless.coderunner.commons.definition.Type;
import com.backendless.coderunner.runtime.task.EventInvocationTask;
import com.backendless.servercode.ExecutionResult;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class DefaultAdapter implements IArgumentAdapter {

  /**
   * The last argument must be an execution result object; its getResult and setResult methods are
   * reached by reflection on its runtime class. A null or non-array result is left alone. An array
   * is copied element by element into a new ArrayList of the same length, which is set back as the
   * result.
   */
  public static void convertExecutionResultFromArrayToList(Object[] args) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
    final Object executionResultObj = args[args.length - 1];
    final Class<?> executionResultClass = executionResultObj.getClass();

    final Method getResultMethod = executionResultClass.getMethod("getResult");
    final Method setResultMethod = executionResultClass.getMethod("setResult", Object.class);

    final Object result = getResultMethod.invoke(executionResultObj);
    if (result != null && result.getClass().isArray()) {
      final Object[] arrayResult = (Object[]) result;
      final ArrayList<Object> newResult = new ArrayList<>(arrayResult.length);
      for (Object anArrayResult : arrayResult) {
        newResult.add(anArrayResult);
      }
      setResultMethod.invoke(executionResultObj, newResult);
    }
  }

  @Override
  public Object[] adaptBeforeExecuting(IDefinition def, EventInvocationTask invocationTask, Object[] args) throws Exception {
    if (def.getType() == Type.AFTER) {
      final Class<?> executionResultClass = args[args.length - 1].getClass();
      final Class<?> executionResultClassFromUserCode = invocationTask.getClassLoader().loadClass(ExecutionResult.class.getName());
      // Only the ExecutionResult class as defined by the task's own class loader qualifies. An
      // object whose class comes from another loader is left untouched.
      if (executionResultClass.equals(executionResultClassFromUserCode)) {
        convertExecutionResultFromArrayToList(args);
      }
    }
    return args;
  }

  @Override
  public Object[] adaptAfterExecuting(IDefinition def, EventInvocationTask invocationTask, Object[] args, Object result) throws Exception {
    return args;
  }
}
