/*
 * Checks automatic summarizing by the listeners. A created text File gets the SummaryFacet, a Done
 * status and a computation time after commit, and a later save summarizes again only when
 * file:content changed. The global switch, either context flag, an image type and a Note each
 * leave no summary. Expected texts are the first sentence, returned by the local completions
 * server, under a #1. marker.
 */
package io.dralavel.summary.listeners;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.dralavel.summary.SummaryTestCase;

import org.junit.jupiter.api.Test;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.runtime.transaction.TransactionHelper;

public class SummaryListenersTest extends SummaryTestCase {

    /**
     * Two sentences, so the expected summary (the first one) is visibly shorter than the whole
     * text.
     */
    private static final byte[] TEXT = "Listeners summarize new files. The rest is detail.".getBytes(UTF_8);

    @Test
    public void summarizesCreatedDocumentAfterCommit() {
        DocumentModel doc = create("a.txt", "text/plain", TEXT);
        assertTrue(doc.hasFacet("SummaryFacet"));
        assertEquals("#1. Listeners summarize new files.", doc.getPropertyValue("summary:summary"));
        assertEquals("Done", doc.getPropertyValue("summary:status"));
        assertNotNull(doc.getPropertyValue("summary:lastComputed"));
    }

    @Test
    public void summarizesAgainOnlyWhenFileChanges() {
        DocumentModel doc = create("a.txt", "text/plain", TEXT);
        // A new blob in the save leads to a fresh summary of its first sentence.
        doc.setPropertyValue("file:content", new Blob("Replaced text is new. Old.".getBytes(UTF_8), "text/plain",
                "b.txt"));
        save(doc);
        assertEquals("#1. Replaced text is new.", summary(doc));

        doc = reload(doc);
        doc.setPropertyValue("dc:title", "Renamed");
        // The summary is set by hand together with a title change. That it still reads kept
        // afterwards shows a save without a file change computes nothing.
        doc.setPropertyValue("summary:summary", "kept");
        save(doc);
        assertEquals("kept", summary(doc));
    }

    @Test
    public void switchesLeaveDocumentsAlone() {
        System.setProperty("feature.summary.auto.generation.enabled", "false");
        assertFalse(create("a.txt", "text/plain", TEXT).hasFacet("SummaryFacet"));
        System.clearProperty("feature.summary.auto.generation.enabled");

        // With disableSummaryListener not even the facet is added.
        assertFalse(create("a.txt", "text/plain", TEXT, "disableSummaryListener").hasFacet("SummaryFacet"));
        // The facet is saved on create even when the extract event is skipped.
        DocumentModel skipped = create("a.txt", "text/plain", TEXT, "disableExtractSummaryListener");
        assertTrue(skipped.hasFacet("SummaryFacet"));
        assertNull(skipped.getPropertyValue("summary:summary"));
        assertFalse(create("a.png", "image/png", TEXT).hasFacet("SummaryFacet"));

        TransactionHelper.startTransaction();
        // A document that is not of type File gets no facet either.
        DocumentModel note = session.createDocument(session.createDocumentModel("Note"));
        TransactionHelper.commitOrRollbackTransaction();
        assertFalse(reload(note).hasFacet("SummaryFacet"));
    }

    private static void save(DocumentModel doc) {
        TransactionHelper.runInTransaction(() -> session.saveDocument(doc));
    }
}
