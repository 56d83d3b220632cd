/*
 * Sample custom event named shout, allowed by annotation only to the admin role, that answers a
 * one-entry map with the text argument in upper case.
 */
package sample;

import com.backendless.servercode.RunnerContext;
import com.backendless.servercode.annotation.BackendlessEvent;
import com.backendless.servercode.annotation.RolesAllowed;
import com.backendless.servercode.handler.CustomEventHandler;

import java.util.Collections;
import java.util.Map;

@BackendlessEvent("shout")
@RolesAllowed("admin")
public class ShoutEvent extends CustomEventHandler {
  @Override
  public Map<String, Object> handleEvent(RunnerContext context, Map<String, Object> eventArgs) {
    // A missing text argument becomes "null" through String.valueOf, so the answer is NULL.
    return Collections.singletonMap("text", String.valueOf(eventArgs.get("text")).toUpperCase());
  }
}
