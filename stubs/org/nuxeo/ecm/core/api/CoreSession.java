/*
 * Plain stand-in for a Nuxeo Platform repository session: documents kept in memory, shared by all sessions, with
 * the documentCreated and beforeDocumentModification events.
 */
package org.nuxeo.ecm.core.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.nuxeo.ecm.core.event.EventService;
import org.nuxeo.ecm.core.event.impl.DocumentEventContext;
import org.nuxeo.runtime.api.Framework;

public class CoreSession {

    private static final Map<String, DocumentModel> documents = new ConcurrentHashMap<>();

    public String getPrincipal() {
        return "system";
    }

    public DocumentModel createDocumentModel(String type) {
        return new DocumentModel(type, this);
    }

    public DocumentModel createDocument(DocumentModel doc) {
        doc.id = UUID.randomUUID().toString();
        documents.put(doc.getId(), doc.copy(this));
        doc.dirty.clear();
        fireEvent(doc, "documentCreated");
        return doc;
    }

    /**
     * A fresh copy of the saved document.
     */
    public DocumentModel getDocument(IdRef ref) {
        DocumentModel doc = documents.get(ref.value);
        if (doc == null) {
            throw new NuxeoException("No such document: " + ref.value);
        }
        return doc.copy(this);
    }

    /**
     * Fires beforeDocumentModification while the changes are still dirty, then saves the document.
     */
    public DocumentModel saveDocument(DocumentModel doc) {
        fireEvent(doc, "beforeDocumentModification");
        documents.put(doc.getId(), doc.copy(this));
        doc.dirty.clear();
        return doc;
    }

    private void fireEvent(DocumentModel doc, String name) {
        DocumentEventContext ctx = new DocumentEventContext(this, getPrincipal(), doc);
        Framework.getService(EventService.class).fireEvent(ctx.newEvent(name));
    }
}
