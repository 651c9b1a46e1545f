/*
 * Example, outside the plug-in jar: does the server's part. It starts the runtime, creates a File document for each
 * file given, commits, runs Document.GenerateSummaryOperation on each with --operation, then prints each summary.
 */
import io.dralavel.summary.operations.GenerateSummaryOperation;
import io.dralavel.summary.services.SummaryService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.nuxeo.ecm.automation.AutomationService;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.IdRef;
import org.nuxeo.runtime.api.Framework;
import org.nuxeo.runtime.transaction.TransactionHelper;

public class SummarizeFiles {

    /**
     * Looked up by the lowercased extension, so "A.PDF" finds application/pdf; an extension that
     * is not listed, such as md, leaves the blob's mime type null.
     */
    private static final Map<String, String> MIME_TYPES = Map.of("txt", "text/plain", "pdf", "application/pdf",
            "doc", "application/msword", "docx",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "xls",
            "application/vnd.ms-excel", "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "csv", "application/csv");

    public static void main(String[] args) throws Exception {
        Framework.start();
        CoreSession session = CoreInstance.getCoreSession("default");
        List<String> files = new ArrayList<>(List.of(args));
        // List.remove both reports whether the flag was there and takes it out, so it may come
        // anywhere among the arguments and is never read as a file path.
        boolean operation = files.remove("--operation");
        List<String> ids = new ArrayList<>();
        TransactionHelper.startTransaction();
        for (String file : files) {
            Path path = Path.of(file);
            String name = path.getFileName().toString();
            DocumentModel doc = session.createDocumentModel("File");
            doc.setPropertyValue("dc:title", name);
            doc.setPropertyValue("file:content", new Blob(Files.readAllBytes(path),
                    MIME_TYPES.get(FilenameUtils.getExtension(name).toLowerCase()), name));
            ids.add(session.createDocument(doc).getId());
        }
        // All documents are created in one transaction and committed before any summary is read,
        // since automatic summarizing happens after commit.
        TransactionHelper.commitOrRollbackTransaction();
        for (String id : ids) {
            if (operation) {
                // With --operation the summary is also generated on demand, which is what gives a
                // summary when feature.summary.auto.generation.enabled is false.
                Framework.getService(AutomationService.class).run(GenerateSummaryOperation.ID,
                        session.getDocument(new IdRef(id)));
            }
            // Fetched again after the operation, so the printed values are the ones it saved.
            DocumentModel doc = session.getDocument(new IdRef(id));
            // Documents never given the SummaryFacet print no summary, for example image files, or
            // any file while automatic generation is off and --operation is absent.
            System.out.println(doc.getPropertyValue("dc:title") + ": " + (doc.hasFacet(SummaryService.SUMMARY_FACET)
                    ? doc.getPropertyValue("summary:status") + ": " + doc.getPropertyValue("summary:summary")
                    : "no summary"));
        }
    }
}
