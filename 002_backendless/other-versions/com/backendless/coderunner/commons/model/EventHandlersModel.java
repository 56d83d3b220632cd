/*
 * Holds a mutable set of event handlers and timers, tagged with an application id and a version
 * id. Handlers and timers share the one set and are told apart only by isTimer, which the two
 * count methods, and so toString, use to split it.
 */
package com.backendless.coderunner.commons.model;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class EventHandlersModel
{
  /**
   * Starts empty, so the counts give 0 and the lookup gives null until handlers arrive;
   * setHandlers swaps in the caller's set, which addAll then writes into.
   */
  private Set<EventHandler> handlers = new HashSet<>();
  private String applicationId;
  private String appVersionId;

  public EventHandlersModel()
  {
  }

  public String getApplicationId()
  {
    return applicationId;
  }

  public void setApplicationId( String applicationId )
  {
    this.applicationId = applicationId;
  }

  public String getAppVersionId()
  {
    return appVersionId;
  }

  public void setAppVersionId( String appVersionId )
  {
    this.appVersionId = appVersionId;
  }

  public Set<EventHandler> getHandlers()
  {
    return handlers;
  }

  public void setHandlers( Set<EventHandler> handlers )
  {
    this.handlers = handlers;
  }

  public int countEventHandlers()
  {
    return (int) handlers.stream().filter( eventHandler -> !eventHandler.isTimer() ).count();
  }

  public int countTimers()
  {
    return (int) handlers.stream().filter( EventHandler::isTimer ).count();
  }

  public void addAll( Collection<EventHandler> handler )
  {
    handlers.addAll( handler );
  }

  /**
   * Linear scan that needs both the id and the target to match; with a HashSet the iteration order
   * is not fixed, so if two handlers match, either may come back.
   */
  public EventHandler getEventHandler( int eventId, String target )
  {
    for( EventHandler handler : handlers )
    {
      if( handler.getId() != eventId || !handler.getTarget().equals( target ) )
        continue;

      return handler;
    }

    return null;
  }

  @Override
  public String toString()
  {
    return "EventModel{" +
            "timers=" + countTimers() +
            ", eventHandlers=" + countEventHandlers() +
            '}';
  }
}
