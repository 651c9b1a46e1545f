/*
 * Runs summary extraction after commit for documents whose extractSummaryEvent was fired, which
 * SummaryListener does when it adds the summary facet. Each event in the bundle goes to the
 * private overload. That overload drops events that arrive before the runtime is initialized, lack
 * a document context, carry another name or have the disable flag set. It hands the rest to
 * SummaryService.processForSummarization.
 */
package io.dralavel.summary.listeners;

import io.dralavel.summary.services.SummaryService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.event.Event;
import org.nuxeo.ecm.core.event.EventBundle;
import org.nuxeo.ecm.core.event.EventContext;
import org.nuxeo.ecm.core.event.PostCommitEventListener;
import org.nuxeo.ecm.core.event.impl.DocumentEventContext;
import org.nuxeo.runtime.api.Framework;

public class BulkSummarizeListener implements PostCommitEventListener {
    public static final String EXTRACT_SUMMARY_EVENT = "extractSummaryEvent";
    public static final String DISABLE_EXTRACT_SUMMARY_LISTENER = "disableExtractSummaryListener";
    private static final Log log = LogFactory.getLog(BulkSummarizeListener.class);

    @Override
    public void handleEvent(EventBundle events) {
        events.forEach(this::handleEvent);
    }

    private void handleEvent(Event event) {


        if (!Framework.isInitialized()) {
            log.warn("Not processing; runtime not inialized");
            return;
        }
        log.debug("BulkSummarizeListener handle event:" + event.getName());

        EventContext ctx = event.getContext();
        if (!(ctx instanceof DocumentEventContext)) {
            return;
        }
        String name = event.getName();
        if (!EXTRACT_SUMMARY_EVENT.equals(name)) {
            return;
        }

        // A missing property reads as null and does not block processing; only an explicit Boolean
        // TRUE in the event context properties skips the document.
        Boolean block = (Boolean) event.getContext().getProperty(DISABLE_EXTRACT_SUMMARY_LISTENER);
        if (Boolean.TRUE.equals(block)) {
            return;
        }

        DocumentEventContext docCtx = (DocumentEventContext) ctx;
        DocumentModel doc = docCtx.getSourceDocument();
        // The returned flag only chooses which debug message is logged; nothing else here depends
        // on it.
        boolean processSummary = Framework.getService(SummaryService.class).processForSummarization(doc);
        if (log.isDebugEnabled()) {
            if (processSummary) {
                log.debug("Summary produced for document " + doc.getId());
            } else {
                log.debug("Document too big, splitting text in chunks and summarizing " + doc.getId());
            }
        }

    }
}
