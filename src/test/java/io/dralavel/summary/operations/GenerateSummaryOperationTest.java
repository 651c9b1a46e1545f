/*
 * Checks that, with automatic generation switched off, a created File has no SummaryFacet. Running
 * the Document.GenerateSummaryOperation automation operation on it then writes the first-sentence
 * summary with status Done.
 */
package io.dralavel.summary.operations;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import io.dralavel.summary.SummaryTestCase;

import org.junit.jupiter.api.Test;
import org.nuxeo.ecm.automation.AutomationService;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.runtime.api.Framework;

public class GenerateSummaryOperationTest extends SummaryTestCase {

    @Test
    public void summarizesOnDemand() throws Exception {
        System.setProperty("feature.summary.auto.generation.enabled", "false");
        DocumentModel doc = create("a.txt", "text/plain", "On demand it works. Later.".getBytes(UTF_8));
        assertFalse(doc.hasFacet("SummaryFacet"));

        // The id must match the @Operation id registered with the automation service, or run
        // throws.
        Framework.getService(AutomationService.class).run("Document.GenerateSummaryOperation", doc);
        assertEquals("#1. On demand it works.", summary(doc));
        assertEquals("Done", status(doc));
    }
}
