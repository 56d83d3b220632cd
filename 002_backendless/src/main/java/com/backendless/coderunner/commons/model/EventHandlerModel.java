/*
 * Holds one event handler binding for JSON: an event id, whether it runs asynchronously, a target
 * and a provider string, with chained setters and unknown properties ignored on reading.
 */
package com.backendless.coderunner.commons.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EventHandlerModel {

  private int eventId;
  /**
   * Boxed, yet the setter never stores null: it starts false, and setAsync refuses null with a
   * NullPointerException, keeping the old value.
   */
  private Boolean async = false;
  private String target;
  private String provider;

  public EventHandlerModel() {
  }

  public int getEventId() {
    return eventId;
  }

  public EventHandlerModel setEventId(int eventId) {
    this.eventId = eventId;
    return this;
  }

  public Boolean getAsync() {
    return async;
  }

  public EventHandlerModel setAsync(Boolean async) {
    if (async == null) {
      throw new NullPointerException("async property can not be null");
    }

    this.async = async;
    return this;
  }

  public String getTarget() {
    return target;
  }

  public EventHandlerModel setTarget(String target) {
    this.target = target;
    return this;
  }

  public String getProvider() {
    return provider;
  }

  public EventHandlerModel setProvider(String provider) {
    this.provider = provider;
    return this;
  }

  @Override
  public String toString() {
    return "EventHandlerModel{" + "eventId=" + eventId + ", async=" + async + ", target='" + target + '\'' + ", provider='" + provider + '\'' + '}';
  }
}
