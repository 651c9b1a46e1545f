/*
 * Adds the summary facet to documents with a file blob of a supported MIME type and fires
 * extractSummaryEvent so BulkSummarizeListener produces the summary. handleEvent checks, in order,
 * the document context, the per-document disable flag, the auto-generation setting and the file
 * schema. Creation and import mark any supported blob, while beforeDocumentModification marks it
 * only when the blob property changed.
 */
package io.dralavel.summary.listeners;

import io.dralavel.summary.services.SummaryService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.PropertyException;
import org.nuxeo.ecm.core.api.model.Property;
import org.nuxeo.ecm.core.event.Event;
import org.nuxeo.ecm.core.event.EventContext;
import org.nuxeo.ecm.core.event.EventListener;
import org.nuxeo.ecm.core.event.EventService;
import org.nuxeo.ecm.core.event.impl.DocumentEventContext;
import org.nuxeo.runtime.api.Framework;

public class SummaryListener implements EventListener {
    private static final Log log = LogFactory.getLog(SummaryListener.class);

    public static final String DISABLE_SUMMARY_LISTENER = "disableSummaryListener";

    /**
     * Builds a document context from the session's principal and the given document and fires the
     * named event through EventService; addFacetAndTriggerEvent uses it for extractSummaryEvent.
     */
    public static void fireEvent(CoreSession session, DocumentModel document, String eventName) {
        DocumentEventContext ctx = new DocumentEventContext(session, session.getPrincipal(), document);
        Event event = ctx.newEvent(eventName);
        EventService eventService = Framework.getService(EventService.class);
        eventService.fireEvent(event);
    }

    @Override
    public void handleEvent(Event event) {
        EventContext ctx = event.getContext();
        if (!(ctx instanceof DocumentEventContext)) {
            return;
        }
        DocumentEventContext docCtx = (DocumentEventContext) ctx;
        DocumentModel doc = docCtx.getSourceDocument();
        CoreSession session = doc.getCoreSession();

        // This flag is read from the document's context data, not from the event context, so
        // callers must set it on the document model before saving it.
        if (Boolean.TRUE.equals(doc.getContextData().get(DISABLE_SUMMARY_LISTENER))) {
            return;
        }

        // Check if automatic summary generation is enabled
        SummaryService summaryService = Framework.getService(SummaryService.class);
        if (!summaryService.isSummaryAutoGenerationEnabled()) {
            log.debug("Auto summary generation is disabled by configuration");
            return;
        }

        if (!doc.hasSchema("file")) {
            return;
        }

        if ("documentCreated".equals(event.getName()) || "documentImported".equals(event.getName())) {
            if (blobIsSupportedMimeType(doc)) {
                addFacetAndTriggerEvent(doc, session);
                // The document is already written, so the added facet needs its own save.
                session.saveDocument(doc);
            }

            return;
        }

        // No save here, because the modification in progress writes the document afterwards and
        // carries the added facet with it.
        if ("beforeDocumentModification".equals(event.getName())) {
            if (blobIsDirty(doc) && blobIsSupportedMimeType(doc)) {
                addFacetAndTriggerEvent(doc, session);
            }
        }
    }

    private void addFacetAndTriggerEvent(DocumentModel doc, CoreSession session) {
        if (!doc.hasFacet(SummaryService.SUMMARY_FACET)) {
            doc.addFacet(SummaryService.SUMMARY_FACET);
        }

        fireEvent(session, doc, BulkSummarizeListener.EXTRACT_SUMMARY_EVENT);
    }

    /**
     * Any exception counts as unsupported, including the NullPointerException from a missing blob.
     * The type must equal a listed entry exactly.
     */
    private boolean blobIsSupportedMimeType(DocumentModel doc) {

        try {
            Property blobProperty = doc.getProperty(SummaryService.FILE_CONTENT);
            Blob blob = (Blob) blobProperty.getValue();
            String mimeType = blob.getMimeType();
            return Framework.getService(SummaryService.class).getSupportedMimeTypes().contains(mimeType);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Returns true only when a blob is present and its property is dirty; a blob cleared to null
     * returns false even though the property changed.
     */
    private boolean blobIsDirty(DocumentModel doc) {
        try {
            Property blobProperty = doc.getProperty(SummaryService.FILE_CONTENT);
            Blob blob = (Blob) blobProperty.getValue();

            if (blob == null || !blobProperty.isDirty()) {
                return false;
            }
        } catch (PropertyException ex) {
            return false;
        }
        return true;
    }
}
