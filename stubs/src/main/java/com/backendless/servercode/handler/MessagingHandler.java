/* Stand-in for the customers' SDK, which no package registry serves: the base class that handlers of these events extend. */
package com.backendless.servercode.handler;

import com.backendless.messaging.Message;
import com.backendless.servercode.ExecutionResult;
import com.backendless.servercode.RunnerContext;

import java.util.List;

public abstract class MessagingHandler {
  public void beforePublish(RunnerContext context, Object message, String channel) throws Exception {
  }

  public void afterPublish(RunnerContext context, Object message, String channel, ExecutionResult<String> result) throws Exception {
  }

  public void beforePoll(RunnerContext context, String subscriptionId) throws Exception {
  }

  public void afterPoll(RunnerContext context, String subscriptionId, ExecutionResult<Message[]> result) throws Exception {
  }

  public void beforeSendEmail(RunnerContext context, String subject, String body, List<String> recipients, List<String> attachments) throws Exception {
  }

  public void afterSendEmail(RunnerContext context, String subject, String body, List<String> recipients, List<String> attachments, ExecutionResult<Object> result) throws Exception {
  }
}
