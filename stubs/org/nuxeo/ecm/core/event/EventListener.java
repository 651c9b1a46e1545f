/*
 * Plain stand-in for the Nuxeo Platform synchronous event listener.
 */
package org.nuxeo.ecm.core.event;

public interface EventListener {

    void handleEvent(Event event);
}
