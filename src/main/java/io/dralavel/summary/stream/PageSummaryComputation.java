/*
 * Turns each bulk-action message that carries one page of a document into a page summary. compute
 * parses every message and sends the page text to the summary service. It then stores the result
 * in a key-value store under the command id and page number, where SummaryDoneComputation later
 * collects it. Services are looked up on first use and cached on the instance.
 */
package io.dralavel.summary.stream;

import io.dralavel.summary.services.SummaryService;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.NuxeoException;
import org.nuxeo.ecm.core.bulk.action.computation.AbstractBulkComputation;
import org.nuxeo.runtime.api.Framework;
import org.nuxeo.runtime.kv.KeyValueService;
import org.nuxeo.runtime.kv.KeyValueStore;

public class PageSummaryComputation extends AbstractBulkComputation {
    private static final Log log = LogFactory.getLog(PageSummaryComputation.class);

    private SummaryService summaryService;

    private KeyValueStore kvStore;

    public PageSummaryComputation() {
        super(StreamDocumentProcessor.ACTION_FULL_NAME);
    }

    @Override
    protected void compute(CoreSession session, List<String> messages, Map<String, Serializable> properties) {

        // Messages are expected as DOC<docId>PAGE<pageNo>TEXT<text>
        String patternString = "DOC(.*?)PAGE(.*?)TEXT(.*)";
        // Each message is handled on its own, and one that does not match the pattern is only
        // logged and skipped.
        for (String message : messages) {
            Pattern pattern = Pattern.compile(patternString);
            Matcher matcher = pattern.matcher(message);
            // find() looks for the markers anywhere in the message, and the lazy groups stop at
            // the first PAGE and the first TEXT, so "DOCabcPAGE3TEXThello world!" gives docId
            // "abc", pageNo "3" and text "hello world!".
            if (matcher.find()) {
                String docId = matcher.group(1).trim();
                String pageNo = matcher.group(2).trim();
                // The text is all that follows the TEXT marker. For example, "DOCabcPAGE3TEXThello"
                // gives the text "hello".
                String textToSummarize = message.substring(matcher.start(3));
                // Only texts longer than ten characters are summarized; shorter ones store
                // nothing, so that page is absent from the assembled summary.
                if (!StringUtils.isEmpty(textToSummarize) && textToSummarize.length() > 10) {
                    String response = getSummaryService().summarizeText(textToSummarize);

                    // On the service's error reply the document status is saved first, then the
                    // exception stops the batch, leaving any later messages in it unprocessed.
                    if (SummaryService.ERROR_MESSAGE.equals(response)) {
                        getSummaryService().saveStatus(response, docId);

                        throw new NuxeoException("Summary for doc: " + docId + ", page:" + pageNo + "  not processed");

                    }

                    // The key is commandId:pageNo, for example "cmd1:3", and the entry lives 86400
                    // seconds, so the completion step must read it within a day.
                    getKVS().put(command.getId() + ":" + pageNo, response, 86400L);

                }
            } else {
                log.debug("Text" + messages + " not a message to summarize, skipping");
            }

        }

    }

    /**
     * The store named SummaryService.KVS is the same one SummaryDoneComputation reads.
     */
    private KeyValueStore getKVS() {
        if (kvStore == null) {
            kvStore = Framework.getService(KeyValueService.class).getKeyValueStore(SummaryService.KVS);
        }
        return kvStore;
    }

    private SummaryService getSummaryService() {
        if (summaryService == null) {
            summaryService = Framework.getService(SummaryService.class);
        }
        return summaryService;
    }
}
