/*
 * Exposes summary generation as the Document.GenerateSummaryOperation automation operation on a
 * single document. It first adds and saves the summary facet when the blob has a supported MIME
 * type and the facet is missing. It then calls SummaryService.processForSummarization in every
 * case.
 */
package io.dralavel.summary.operations;

import io.dralavel.summary.services.SummaryService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.model.Property;
import org.nuxeo.runtime.api.Framework;

@Operation(id = GenerateSummaryOperation.ID, category = "Document", label = "Generate Summary", description = "Generate summary using AI.")
public class GenerateSummaryOperation {

    public static final String ID = "Document.GenerateSummaryOperation";

    private final Log log = LogFactory.getLog(GenerateSummaryOperation.class);

    @OperationMethod
    public void run(DocumentModel doc) {
        log.debug("Triggered Operation: " + ID + "for docId: " + doc.getId());

        // The hasFacet test avoids a redundant save when the facet is already present; an
        // unsupported or missing blob skips the facet but still reaches summarization below.
        if (blobIsSupportedMimeType(doc) && !doc.hasFacet(SummaryService.SUMMARY_FACET)) {
            doc.addFacet(SummaryService.SUMMARY_FACET);
            doc.getCoreSession().saveDocument(doc);
        }

        SummaryService summaryService = Framework.getService(SummaryService.class);
        boolean processSummary = summaryService.processForSummarization(doc);

        if (log.isDebugEnabled()) {
            if (processSummary) {
                log.debug("Summary produced for document: " + doc.getId());
            } else {
                log.debug("Document too big, splitting text in chunks and summarizing: " + doc.getId());
            }
        }
    }

    /**
     * Mirrors the check in SummaryListener: any exception, such as a missing property or a null
     * blob, yields false.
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
}
