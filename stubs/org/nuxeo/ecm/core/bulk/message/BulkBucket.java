/*
 * Plain stand-in for the Nuxeo bulk bucket: a command's share of elements.
 */
package org.nuxeo.ecm.core.bulk.message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BulkBucket implements Serializable {

    private final String commandId;

    private final ArrayList<String> ids;

    public BulkBucket(String commandId, List<String> ids) {
        this.commandId = commandId;
        this.ids = new ArrayList<>(ids);
    }

    public String getCommandId() {
        return commandId;
    }

    public List<String> getIds() {
        return ids;
    }
}
