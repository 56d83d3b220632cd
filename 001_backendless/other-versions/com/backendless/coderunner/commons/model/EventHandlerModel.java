/*
 * Describes one event handler binding: a numeric event id, whether it runs asynchronously, the
 * target it applies to, and the name of the class that provides it. Setters return this so a
 * handler can be built in one chained expression, as the parser does.
 */
package com.backendless.coderunner.commons.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EventHandlerModel {
    private int eventId;
    /**
     * Boxed but kept non-null: it starts as false and setAsync rejects null, so getAsync never
     * returns null.
     */
    private Boolean async = false;
    private String target;
    private String provider;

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

    /**
     * Rejects null with a NullPointerException instead of storing it. An autoboxed primitive
     * argument can never trigger this.
     */
    public EventHandlerModel setAsync(Boolean async) {
        if (async == null)
            throw new NullPointerException("async property can not be null");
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
        return "EventHandlerModel{" +
                "eventId=" + eventId +
                ", async=" + async +
                ", target='" + target + '\'' +
                ", provider='" + provider + '\'' +
                '}';
    }
}
