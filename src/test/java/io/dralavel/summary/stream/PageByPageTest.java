/*
 * Exercises the bulk-stream path for long documents. A PDF over the word budget is split into
 * per-page messages through the bulk action, each page is summarized, and a completed command
 * assembles the summaries in page order on the document. Tests cover blank pages, bucket sizes,
 * skipped messages, assembly only on this action's completed status, and a failing completions
 * call.
 */
package io.dralavel.summary.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import io.dralavel.summary.SummaryTestCase;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.bulk.BulkCodecs;
import org.nuxeo.ecm.core.bulk.BulkService;
import org.nuxeo.ecm.core.bulk.message.BulkBucket;
import org.nuxeo.ecm.core.bulk.message.BulkCommand;
import org.nuxeo.ecm.core.bulk.message.BulkStatus;
import org.nuxeo.ecm.core.bulk.message.BulkStatus.State;
import org.nuxeo.lib.stream.computation.AbstractComputation;
import org.nuxeo.lib.stream.computation.ComputationContext;
import org.nuxeo.lib.stream.computation.Record;
import org.nuxeo.lib.stream.computation.Topology;
import org.nuxeo.runtime.api.Framework;
import org.nuxeo.runtime.kv.KeyValueService;

public class PageByPageTest extends SummaryTestCase {

    private static final String ACTION = StreamDocumentProcessor.ACTION_NAME;

    /**
     * Pages of 304 words, so that 12 of them are over the word budget.
     */
    private static String[] pages(int count) {
        // Each page has 4 words plus 300 fillers. Twelve pages give 3648 words, over the 3597
        // budget, while eleven give 3344, under it.
        return IntStream.rangeClosed(1, count)
                        .mapToObj(i -> "Page " + i + " opens here." + " filler".repeat(300))
                        .toArray(String[]::new);
    }

    private static String summaries(IntStream pages) {
        return pages.mapToObj(i -> "#" + i + ". Page " + i + " opens here. ").collect(Collectors.joining());
    }

    private static String submit(DocumentModel doc) {
        // With an external scroller, the ids come from appendExternalBucket rather than from a
        // query.
        BulkCommand command = new BulkCommand.Builder(ACTION, "ignored", "system").param("docId", doc.getId())
                                                                                 .useExternalScroller()
                                                                                 .build();
        return Framework.getService(BulkService.class).submit(command);
    }

    @Test
    public void summarizesLongPdfPageByPage() throws IOException {
        DocumentModel doc = create("a.pdf", "application/pdf", pdf(pages(12)));
        assertEquals(summaries(IntStream.rangeClosed(1, 12)), summary(doc));
        assertEquals("Done", status(doc));
    }

    @Test
    public void completesPdfWithBlankPage() throws IOException {
        String[] pages = pages(13);
        // Index 1 is page 2. Thirteen pages leave twelve with text, which is still over the
        // budget.
        pages[1] = "";
        DocumentModel doc = create("a.pdf", "application/pdf", pdf(pages));
        assertEquals(summaries(IntStream.rangeClosed(1, 13).filter(i -> i != 2)), summary(doc));
    }

    @Test
    public void appendsPagesInBucketsOfBucketSize() throws IOException {
        List<Integer> sizes = new ArrayList<>();
        // This computation reads the action's stream and records the number of page ids in each
        // bucket.
        Topology recorder = Topology.builder().addComputation(() -> new AbstractComputation("recorder", 1, 0) {
            @Override
            public void processRecord(ComputationContext context, String inputStreamName, Record record) {
                sizes.add(BulkCodecs.getBucketCodec().decode(record.getData()).getIds().size());
            }
        }, List.of("i1:" + StreamDocumentProcessor.ACTION_FULL_NAME)).build();
        Framework.getService(BulkService.class).addTopology(recorder);
        // With a bucket size of 4, the 13 pages go out as three full buckets and one bucket of 1.
        System.setProperty("summaryStreams.bucketSize", "4");
        create("a.pdf", "application/pdf", pdf(pages(13)));
        assertEquals(List.of(4, 4, 4, 1), sizes);
    }

    @Test
    public void skipsShortTextsAndOtherMessages() {
        DocumentModel doc = create("a.png", "image/png", new byte[1]);
        String commandId = submit(doc);
        BulkService bulkService = Framework.getService(BulkService.class);
        // Page ids read DOC, document id, PAGE, number, TEXT, text. The short page 1 and the
        // unmatched middle entry are skipped, which leaves only page 2.
        bulkService.appendExternalBucket(new BulkBucket(commandId, List.of("DOC" + doc.getId() + "PAGE1TEXTTen chars.",
                "not a page", "DOC" + doc.getId() + "PAGE2TEXTPage two ok.")));
        // The count of 3 covers every id appended, which lets the command complete and assemble.
        bulkService.completeExternalScroll(commandId, 3);
        assertEquals("#2. Page two ok. ", summary(doc));
    }

    @Test
    public void assemblesOnlyCompletedSummaryCommands() {
        DocumentModel doc = create("a.png", "image/png", new byte[1]);
        String commandId = submit(doc);
        // Page summaries are read from the kv store under the command id and page number, so this
        // one entry becomes page 1.
        Framework.getService(KeyValueService.class).getKeyValueStore("kv").put(commandId + ":1", "Kept.");
        SummaryDoneComputation computation = new SummaryDoneComputation();
        ComputationContext context = new ComputationContext();
        computation.init(context);
        // Neither another action's completed status nor this action's running status may write
        // anything to the document.
        for (BulkStatus status : List.of(new BulkStatus(commandId, "otherAction", State.COMPLETED),
                new BulkStatus(commandId, ACTION, State.RUNNING))) {
            computation.processRecord(context, "bulk/done", new Record(BulkCodecs.getStatusCodec().encode(status)));
            assertFalse(reload(doc).hasFacet("SummaryFacet"));
        }
        BulkStatus completed = new BulkStatus(commandId, ACTION, State.COMPLETED);
        computation.processRecord(context, "bulk/done", new Record(BulkCodecs.getStatusCodec().encode(completed)));
        assertEquals("#1. Kept. ", summary(doc));
    }

    @Test
    public void showsFailedPageCallOnDocument() throws IOException {
        // The port is bound and then released, so nothing listens there and every completions call
        // fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty(URL_PROPERTY, "http://127.0.0.1:" + socket.getLocalPort() + "/v1/completions");
        }
        DocumentModel doc = create("a.pdf", "application/pdf", pdf(pages(12)));
        assertEquals("NOT PROCESSED, RETRYING", status(doc));
    }
}
