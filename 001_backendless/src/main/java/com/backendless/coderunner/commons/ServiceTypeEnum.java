/*
 * Lists the service categories. Each pairs a numeric id and display name with a Provider and the
 * definitions returned by that definition enum's values(). The constructor copies each
 * definition's id into eventIds, so getByEventId can map an event id back to its service by
 * scanning every constant. Lookups by id and by display name also scan values(); those two return
 * null when nothing matches, while the event-id lookup throws.
 */
package com.backendless.coderunner.commons;

import com.backendless.coderunner.commons.definition.Custom;
import com.backendless.coderunner.commons.definition.Data;
import com.backendless.coderunner.commons.definition.File;
import com.backendless.coderunner.commons.definition.Geo;
import com.backendless.coderunner.commons.definition.IDefinition;
import com.backendless.coderunner.commons.definition.Media;
import com.backendless.coderunner.commons.definition.Messaging;
import com.backendless.coderunner.commons.definition.Provider;
import com.backendless.coderunner.commons.definition.Timer;
import com.backendless.coderunner.commons.definition.User;

public enum ServiceTypeEnum {
    /**
     * Arguments in order: id, display name, provider, definitions, phased flag, contextual flag.
     */
    USER_SERVICE(1, "Users", Provider.USER, User.values(), true, false),
    PERSISTENCE_SERVICE(2, "Data Tables", Provider.DATA, Data.values(), true, true),
    MEDIA_SERVICE(3, "Media", Provider.MEDIA, Media.values(), false, false),
    FILES_SERVICE(4, "Files", Provider.FILES, File.values(), true, true),
    MESSAGING_SERVICE(5, "Messaging", Provider.MESSAGING, Messaging.values(), true, true),
    GEO_SERVICE(6, "Geolocation", Provider.GEO, Geo.values(), true, true),
    CUSTOM_EVENTS(7, "Custom Events", Provider.CUSTOM, Custom.values(), false, false),
    TIMERS(8, "Timers", Provider.TIMER, Timer.values(), false, false);

    private final String frontendName;
    private final int id;
    private final Provider provider;
    /**
     * Filled once per constant. getDefinitions and getEventIds return these arrays themselves, so
     * anything written into them is seen by every later caller.
     */
    private final IDefinition[] definitions;
    private final int[] eventIds;
    private final boolean phased;
    private final boolean contextual;

    ServiceTypeEnum(int id, String frontendName, Provider provider, IDefinition[] definitions, boolean phased,
                    boolean contextual) {
        this.id = id;
        this.frontendName = frontendName;
        this.provider = provider;
        this.definitions = definitions;
        // Parallel to definitions: eventIds[i] equals definitions[i].getId(). For example, a
        // definition enum with three constants yields a three-element array.
        this.eventIds = new int[definitions.length];
        for (int i = 0; i < definitions.length; i++) {
            this.eventIds[i] = definitions[i].getId();
        }
        this.phased = phased;
        this.contextual = contextual;
    }

    /**
     * Returns the first constant, in declaration order, whose eventIds contain the id, so if two
     * services share an id the earlier one wins. Throws IllegalArgumentException when no service
     * has it.
     */
    public static ServiceTypeEnum getByEventId(int eventId) {
        for (ServiceTypeEnum service : values()) {
            for (int id : service.getEventIds())
                if (id == eventId)
                    return service;
        }
        throw new IllegalArgumentException("No service for event ID " + eventId);
    }

    /**
     * Matches ignoring case, e.g. "data tables" finds PERSISTENCE_SERVICE. A null name matches
     * nothing, since equalsIgnoreCase(null) is false, and yields null.
     */
    public static ServiceTypeEnum getByFrontendName(String name) {
        for (ServiceTypeEnum service : values()) {
            if (service.getFrontendName().equalsIgnoreCase(name))
                return service;
        }
        return null;
    }

    /**
     * Returns null for an id outside 1 to 8, e.g. 0 or 9.
     */
    public static ServiceTypeEnum getById(int id) {
        for (ServiceTypeEnum service : values()) {
            if (service.id == id)
                return service;
        }
        return null;
    }

    public IDefinition[] getDefinitions() {
        return definitions;
    }

    public int[] getEventIds() {
        return eventIds;
    }

    public String getFrontendName() {
        return frontendName;
    }

    public int getId() {
        return id;
    }

    public Provider getProvider() {
        return provider;
    }

    public boolean isPhased() {
        return phased;
    }

    public boolean isContextual() {
        return contextual;
    }
}
