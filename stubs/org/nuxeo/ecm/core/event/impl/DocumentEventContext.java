/*
 * Plain stand-in for the Nuxeo Platform document event context: its properties start as the document's context
 * data, so that flags put on the document reach the listeners.
 */
package org.nuxeo.ecm.core.event.impl;

import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.event.Event;
import org.nuxeo.ecm.core.event.EventContext;

public class DocumentEventContext extends EventContext {

    private final DocumentModel source;

    public DocumentEventContext(CoreSession session, String principal, DocumentModel source) {
        this.source = source;
        properties.putAll(source.getContextData());
    }

    public DocumentModel getSourceDocument() {
        return source;
    }

    public Event newEvent(String name) {
        return new Event(name, this);
    }
}
