/*
 * Plain stand-in for the Nuxeo bulk status.
 */
package org.nuxeo.ecm.core.bulk.message;

import java.io.Serializable;

public class BulkStatus implements Serializable {

    public enum State {
        /**
         * Two states only; Nuxeo also has SCHEDULED, ABORTED and others.
         */
        RUNNING, COMPLETED
    }

    private final String id;

    private final String action;

    private final State state;

    public BulkStatus(String id, String action, State state) {
        this.id = id;
        this.action = action;
        this.state = state;
    }

    public String getId() {
        return id;
    }

    public String getAction() {
        return action;
    }

    public State getState() {
        return state;
    }
}
