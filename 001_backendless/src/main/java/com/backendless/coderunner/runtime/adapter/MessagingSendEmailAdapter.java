/*
 * Turns the array arguments at positions 3 and 4 of the send-email event into Lists before
 * execution. Other arguments are left as they are, and nothing changes after execution.
 */
package com.backendless.coderunner.runtime.adapter;

import com.backendless.coderunner.commons.definition.IDefinition;
import com.backendless.coderunner.runtime.task.EventInvocationTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

public class MessagingSendEmailAdapter implements IArgumentAdapter {

  @Override
  public Object[] adaptBeforeExecuting(IDefinition def, EventInvocationTask invocationTask, Object[] args) throws Exception {
    args[3] = Arrays.stream((Object[]) args[3]).collect(Collectors.toList());
    // Position 4 may be null, in which case it becomes an empty list. Position 3 is streamed
    // directly and must be an array.
    args[4] = args[4] != null ? Arrays.stream((Object[]) args[4]).collect(Collectors.toList()) : new ArrayList<>();
    return args;
  }

  @Override
  public Object[] adaptAfterExecuting(IDefinition def, EventInvocationTask invocationTask, Object[] args, Object result) throws Exception {
    return args;
  }
}
