/*
 * Plain stand-in for a Nuxeo Platform document property: its value and whether it changed since the load.
 */
package org.nuxeo.ecm.core.api.model;

import java.io.Serializable;

public class Property {

    private final Serializable value;

    private final boolean dirty;

    public Property(Serializable value, boolean dirty) {
        this.value = value;
        this.dirty = dirty;
    }

    public Serializable getValue() {
        return value;
    }

    public boolean isDirty() {
        return dirty;
    }
}
