/*
 * Holds the handler set for one application ID and version, splits it into timers and other event
 * handlers by isTimer, and looks one up by event ID plus a target string. The set starts empty, is
 * handed out live by getHandlers, and grows through addAll, where duplicates collapse as the set's
 * equality decides.
 */
package com.backendless.coderunner.commons.model;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class EventHandlersModel {
  private String applicationId;
  private String appVersionId;
  private Set<EventHandler> handlers = new HashSet<>();

  public EventHandlersModel() {
  }

  public String getApplicationId() {
    return applicationId;
  }

  public void setApplicationId(String applicationId) {
    this.applicationId = applicationId;
  }

  public String getAppVersionId() {
    return appVersionId;
  }

  public void setAppVersionId(String appVersionId) {
    this.appVersionId = appVersionId;
  }

  public Set<EventHandler> getHandlers() {
    return handlers;
  }

  public void setHandlers(Set<EventHandler> handlers) {
    this.handlers = handlers;
  }

  /**
   * Counts handlers whose isTimer is false, so this count and countTimers always add up to the set
   * size.
   */
  public int countEventHandlers() {
    return (int) handlers.stream()
            .filter(eventHandler -> !eventHandler.isTimer())
            .count();
  }

  public int countTimers() {
    return (int) handlers.stream()
            .filter(EventHandler::isTimer)
            .count();
  }

  public void addAll(Collection<EventHandler> handler) {
    handlers.addAll(handler);
  }

  /**
   * Returns the first match in hash-set order among handlers with this ID; a timer matches on its
   * name and, if the name differs, falls through to the same target check every non-timer gets;
   * null when nothing matches.
   */
  public EventHandler getEventHandler(int eventId, String target) {
    for (EventHandler handler : handlers) {
      if (handler.getId() != eventId) {
        continue;
      }
      if (handler.isTimer() && handler.getName().equals(target)) {
        return handler;
      } else if (handler.getTarget().equals(target)) {
        return handler;
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return "EventModel{"
            + "timers=" + countTimers()
            + ", eventHandlers=" + countEventHandlers()
            + '}';
  }
}
