/*
 * Tests the summary service directly, through a cast of the registered SummaryService to
 * SummaryServiceImpl. It covers the word budget that decides splitting, the collapsing of repeated
 * punctuation and the saving of a blank summary. It also covers office and CSV files taken through
 * PDF, and large text summarized page by page.
 */
package io.dralavel.summary.services;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.dralavel.summary.SummaryTestCase;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.runtime.api.Framework;

public class SummaryServiceImplTest extends SummaryTestCase {

    private static SummaryServiceImpl service() {
        return (SummaryServiceImpl) Framework.getService(SummaryService.class);
    }

    @Test
    public void splitsTextOverWordBudget() {
        // 4097 - 200 - 300 words with the default settings
        assertFalse(service().doesTextNeedSplitting("word ".repeat(3597)));
        // 3597 words is exactly the budget and needs no split, while one more word does, so the
        // limit is inclusive.
        assertTrue(service().doesTextNeedSplitting("word ".repeat(3598)));
    }

    @Test
    public void collapsesOnlyRepeatedNonWordCharacters() {
        // Repeated letters and digits such as mm or 000 stay. Runs of punctuation collapse: five
        // dots become one, and spaced dashes become one dash.
        assertEquals("committee 2000", service().removeRepetitiveCharacters("committee 2000"));
        assertEquals("Contents.5", service().removeRepetitiveCharacters("Contents.....5"));
        assertEquals("- end", service().removeRepetitiveCharacters("- - - end"));
    }

    @Test
    public void savesBlankSummaryAsError() {
        DocumentModel doc = create("a.png", "image/png", new byte[1]);
        // A whitespace-only summary counts as blank and is stored as an error message with status
        // Error.
        service().saveSummary(" ", doc.getId());
        assertEquals("Summary could not be computed", summary(doc));
        assertEquals("Error", status(doc));
    }

    @Test
    public void summarizesOfficeFilesThroughPdf() {
        DocumentModel csv = create("a.csv", "application/csv", "name,amount\nApples are red. Tasty,10\n".getBytes(UTF_8));
        // The pattern allows the header row's text before the first sentence that ends in a
        // period.
        assertTrue(((String) summary(csv)).matches("#1\\. .*Apples are red\\."));
        assertEquals("Done", status(csv));

        DocumentModel docx = create("a.docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "PK\3\4garbage".getBytes(UTF_8));
        assertEquals("Error. Document can not be converted to PDF, can not generate the summary", status(docx));
    }

    @Test
    public void summarizesLargeTextPageByPage() {
        String text = IntStream.rangeClosed(1, 500)
                               .mapToObj(i -> "Part " + i + " begins. " + "filler ".repeat(12))
                               .collect(Collectors.joining("\n"));
        // The 500 parts make the text long enough to go page by page, so the result has a #1 and a
        // #2 marker.
        assertTrue(text.length() >= 40000);
        DocumentModel doc = create("a.txt", "text/plain", text.getBytes(UTF_8));
        assertTrue(((String) summary(doc)).matches("#1\\. Part 1 begins\\. #2\\. Part \\d+ begins\\. .*"));
        assertEquals("Done", status(doc));
    }
}
