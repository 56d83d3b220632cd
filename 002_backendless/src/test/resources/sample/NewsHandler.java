/*
 * Sample messaging handler for the news asset that overrides only afterPoll, and with an empty
 * body, so polls get no extra behaviour from it.
 */
package sample;

import com.backendless.messaging.Message;
import com.backendless.servercode.ExecutionResult;
import com.backendless.servercode.RunnerContext;
import com.backendless.servercode.annotation.Asset;
import com.backendless.servercode.handler.MessagingHandler;

@Asset("news")
public class NewsHandler extends MessagingHandler {
  @Override
  public void afterPoll(RunnerContext context, String subscriptionId, ExecutionResult<Message[]> result) {
  }
}
