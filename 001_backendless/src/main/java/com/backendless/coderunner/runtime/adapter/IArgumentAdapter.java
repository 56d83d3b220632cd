package com.backendless.coderunner.runtime.adapter;

import com.backendless.coderunner.commons.definition.IDefinition;
import com.backendless.coderunner.runtime.task.EventInvocationTask;

/**
 * Turns the arguments of an event into what the handler method takes, and its results back.
 */
public interface IArgumentAdapter {
  Object[] adaptBeforeExecuting(IDefinition definition, EventInvocationTask invocationTask, Object[] args) throws Exception;

  Object[] adaptAfterExecuting(IDefinition definition, EventInvocationTask invocationTask, Object[] args, Object result) throws Exception;
}
