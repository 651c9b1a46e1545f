/*
 * Plain stand-in for the Nuxeo Platform event context: its properties.
 */
package org.nuxeo.ecm.core.event;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class EventContext {

    protected final Map<String, Serializable> properties = new HashMap<>();

    public Serializable getProperty(String key) {
        return properties.get(key);
    }
}
