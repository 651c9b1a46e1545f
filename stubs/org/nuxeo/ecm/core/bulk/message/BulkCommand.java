/*
 * Plain stand-in for the Nuxeo bulk command: an action with its parameters.
 */
package org.nuxeo.ecm.core.bulk.message;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BulkCommand {

    private final String id = UUID.randomUUID().toString();

    private final String action;

    private final Map<String, Serializable> params;

    protected BulkCommand(String action, Map<String, Serializable> params) {
        this.action = action;
        this.params = params;
    }

    public String getId() {
        return id;
    }

    public String getAction() {
        return action;
    }

    public Serializable getParam(String key) {
        return params.get(key);
    }

    public Map<String, Serializable> getParams() {
        return params;
    }

    public static class Builder {

        private final String action;

        private final Map<String, Serializable> params = new HashMap<>();

        /**
         * The query is not run: the elements come from appended buckets.
         */
        public Builder(String action, String query, String username) {
            // Query and username are dropped; Nuxeo keeps both on the command.
            this.action = action;
        }

        public Builder param(String key, Serializable value) {
            params.put(key, value);
            return this;
        }

        public Builder useExternalScroller() {
            // Changes nothing; Nuxeo marks the command for an external scroller.
            return this;
        }

        public BulkCommand build() {
            return new BulkCommand(action, params);
        }
    }
}
