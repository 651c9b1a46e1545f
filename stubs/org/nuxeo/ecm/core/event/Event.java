/*
 * Plain stand-in for a Nuxeo Platform event.
 */
package org.nuxeo.ecm.core.event;

/**
 * Nuxeo's Event is an interface instead.
 */
public class Event {

    private final String name;

    private final EventContext context;

    public Event(String name, EventContext context) {
        this.name = name;
        this.context = context;
    }

    public String getName() {
        return name;
    }

    public EventContext getContext() {
        return context;
    }
}
