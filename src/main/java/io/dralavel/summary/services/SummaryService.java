/*
 * Declares the summarization contract plus the shared settings and property names used by the
 * listeners and the operation. The tuning values are read from Framework properties with string
 * defaults once, when the interface is initialized, so later property changes are not seen.
 * isSummaryAutoGenerationEnabled instead reads its property on each call.
 */
package io.dralavel.summary.services;

import java.util.List;

import okhttp3.MediaType;

import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.runtime.api.Framework;

public interface SummaryService {

    String[] MIME_TYPES_CONVERTIBLE_TO_PDF = new String[] { "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/csv",
            "application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/msword" };

    String TEXT_MIME_TYPE = "text/plain";

    String PDF_MIME_TYPE = "application/pdf";

    /**
     * Parsed during initialization, so a non-numeric property value makes interface initialization
     * fail; with no property set it is 60.
     */
    int MAX_DELAY = Integer.parseInt(Framework.getProperty("summary.extraction.http.sec-max-delay", "60"));

    String MODEL = Framework.getProperty("summary.extraction.openai.model", "text-davinci-003");

    String ERROR_MESSAGE = "NOT PROCESSED, RETRYING";

    String SUMMARY_AUTO_GENERATION_ENABLED_PROPERTY = "feature.summary.auto.generation.enabled";

    int MAX_APPROXIMATE_REQUEST_SIZE_FOR_REQUEST_PER_MODEL = Integer.parseInt(
            Framework.getProperty("summary.extraction.openai.max.request.bytes", "40000"));

    String MODEL_TOKENS_LIMIT = Framework.getProperty("summary.extraction.openai.model.tokens.limit", "4097");

    String TEMPERATURE = Framework.getProperty("summary.extraction.openai.temperature", "0.3");

    String MAX_TOKENS_IN_RESPONSE = Framework.getProperty("summary.extraction.openai.response.max-tokens", "200");

    String TOP_P = Framework.getProperty("summary.extraction.openai.top-p", "1");

    String FREQUENCY_PENALTY = Framework.getProperty("summary.extraction.openai.frequency-penalty", "0");

    String PRESENCE_PENALTY = Framework.getProperty("summary.extraction.openai.presence-penalty", "0");

    MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * No default is given, so this is null when openai.token is not configured.
     */
    String AUTH_TOKEN = Framework.getProperty("openai.token");

    String KVS = "kv";

    String SUMMARY_FACET = "SummaryFacet";

    String FILE_CONTENT = "file:content";

    String SUMMARY_PROPERTY = "summary:summary";

    String SUMMARY_LAST_COMPUTED_PROPERTY = "summary:lastComputed";

    String SUMMARY_STATUS = "summary:status";

    /**
     * The three %s slots take a document id, a page and a text; for example, id abc, page 3 and
     * text hello give DOCabcPAGE3TEXThello.
     */
    String KAFKA_RECORD_PATTERN = "DOC%sPAGE%sTEXT%s";

    String summarizeText(String text);

    void saveSummary(final String summary, final String docId);

    void saveStatus(final String status, final String docId);

    boolean processForSummarization(final DocumentModel doc);

    List<String> getSupportedMimeTypes();

    String formatPageTextForProcessing(String docId, int page, String text);

    /**
     * Only the value true, in any case, enables it; an unset property defaults to true, while a
     * value such as yes turns it off.
     */
    default boolean isSummaryAutoGenerationEnabled() {
        return Boolean.parseBoolean(Framework.getProperty(SUMMARY_AUTO_GENERATION_ENABLED_PROPERTY, "true"));
    }
}
