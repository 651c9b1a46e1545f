/*
 * Shared base for the plug-in's tests. It starts the runtime, a local completions server on a free
 * port and one session, and points the extraction URL at that server before each test. Tests make
 * File documents with create, which commits so that work done after commit has run. They read
 * results back through reload, summary and status, each of which fetches the saved document again.
 * pdf writes real PDF bytes with PDFBox for the paths that work page by page.
 */
package io.dralavel.summary;

import completions.CompletionsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.IdRef;
import org.nuxeo.runtime.api.Framework;
import org.nuxeo.runtime.transaction.TransactionHelper;

/**
 * Starts the runtime with the plug-in's contributions and the completions stand-in, and makes documents.
 */
public abstract class SummaryTestCase {

    protected static final String URL_PROPERTY = "summary.extraction.openai.url";

    protected static CoreSession session;

    /**
     * Static and null until the first test class runs, so later test classes in the same JVM reuse
     * one server and one session.
     */
    private static String completionsUrl;

    @BeforeAll
    static void startRuntime() throws Exception {
        Framework.start();
        if (completionsUrl == null) {
            // Port 0 lets the system pick a free port, and the real port is read back from the
            // bound address.
            int port = CompletionsServer.start(0).getAddress().getPort();
            completionsUrl = "http://127.0.0.1:" + port + "/v1/completions";
            session = CoreInstance.getCoreSession("default");
        }
    }

    @BeforeEach
    void resetProperties() {
        // Restores the URL and clears both switches before every test. A test that points the URL
        // at a dead port or turns a switch off therefore cannot affect the next one.
        System.setProperty(URL_PROPERTY, completionsUrl);
        System.clearProperty("feature.summary.auto.generation.enabled");
        System.clearProperty("summaryStreams.bucketSize");
    }

    /**
     * Creates a File document in a transaction with the given context flags set, commits, and reads it back.
     */
    protected static DocumentModel create(String name, String mimeType, byte[] content, String... flags) {
        TransactionHelper.startTransaction();
        DocumentModel doc = session.createDocumentModel("File");
        doc.setPropertyValue("file:content", new Blob(content, mimeType, name));
        for (String flag : flags) {
            // Flags such as disableSummaryListener are set as TRUE context data before creation,
            // so the listeners see them on the creation event.
            doc.putContextData(flag, Boolean.TRUE);
        }
        doc = session.createDocument(doc);
        TransactionHelper.commitOrRollbackTransaction();
        // The caller's copy lacks what was written after commit; reading the saved document back
        // brings in the summary fields.
        return reload(doc);
    }

    protected static DocumentModel reload(DocumentModel doc) {
        return session.getDocument(new IdRef(doc.getId()));
    }

    protected static Serializable summary(DocumentModel doc) {
        return reload(doc).getPropertyValue("summary:summary");
    }

    protected static Serializable status(DocumentModel doc) {
        return reload(doc).getPropertyValue("summary:status");
    }

    /**
     * A PDF with one page per text, in lines of 15 words; an empty text gives a blank page.
     */
    protected static byte[] pdf(String... pages) throws IOException {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String text : pages) {
                PDPage page = new PDPage();
                document.addPage(page);
                if (text.isEmpty()) {
                    continue;
                }
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA, 9);
                    content.setLeading(11);
                    content.newLineAtOffset(40, 750);
                    String[] words = text.split(" ");
                    // Fifteen words go on each line. A 304-word page gives lines at i = 0, 15,
                    // ..., 300, which is 21 lines with 4 words on the last.
                    for (int i = 0; i < words.length; i += 15) {
                        content.showText(String.join(" ", Arrays.copyOfRange(words, i,
                                Math.min(i + 15, words.length))));
                        content.newLine();
                    }
                    content.endText();
                }
            }
            document.save(out);
            return out.toByteArray();
        }
    }
}
