/*
 * Assembles the final summary of a document once its summary bulk command completes. Each
 * bulk/done record is decoded as a bulk status. For a completed summaryStream command, the page
 * summaries stored by PageSummaryComputation are read back from the shared key-value store and
 * ordered by page number. They are joined into one text and saved on the document named by the
 * command's docId parameter. Every record is checkpointed whether or not it was used.
 */
package io.dralavel.summary.stream;

import io.dralavel.summary.services.SummaryService;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.core.bulk.BulkCodecs;
import org.nuxeo.ecm.core.bulk.BulkService;
import org.nuxeo.ecm.core.bulk.message.BulkCommand;
import org.nuxeo.ecm.core.bulk.message.BulkStatus;
import org.nuxeo.lib.stream.codec.Codec;
import org.nuxeo.lib.stream.computation.AbstractComputation;
import org.nuxeo.lib.stream.computation.ComputationContext;
import org.nuxeo.lib.stream.computation.Record;
import org.nuxeo.runtime.api.Framework;
import org.nuxeo.runtime.kv.KeyValueService;
import org.nuxeo.runtime.kv.KeyValueStore;
import org.nuxeo.runtime.kv.KeyValueStoreProvider;

public class SummaryDoneComputation extends AbstractComputation {
  public static final String SUMMARY_COMPLETION = "bulk/summaryCompletion";

  private static final Log log = LogFactory.getLog(SummaryDoneComputation.class);

  protected Codec<BulkStatus> codec;

  private SummaryService summaryService;

  private KeyValueStore kvStore;

  public SummaryDoneComputation() {
    // The name is followed by one input stream and one output stream.
    super(SUMMARY_COMPLETION, 1, 1);
  }

  @Override
  public void init(ComputationContext context) {
    super.init(context);
    // The status codec is fetched once per instance and reused by every processRecord call.
    codec = BulkCodecs.getStatusCodec();

  }

  @Override
  public void processRecord(ComputationContext context, String inputStream, Record record) {
    BulkStatus status = codec.decode(record.getData());
    // Statuses of other actions, or ones not yet completed, are skipped but still checkpointed
    // below.
    if (StreamDocumentProcessor.ACTION_NAME.equals(status.getAction()) && BulkStatus.State.COMPLETED.equals(
        status.getState())) {
      BulkService bulkService = Framework.getService(BulkService.class);
      BulkCommand command = bulkService.getCommand(status.getId());

      StringBuilder summaryBuilder = new StringBuilder();
      Map<Integer, String> processed = new HashMap<>();

      // If the command cannot be found, nothing is read or saved.
      if (command != null) {
        String docId = (String) command.getParam("docId");
        // The cast gives access to keyStream(), which lists every key in the store, so keys are
        // filtered by the command id prefix.
        KeyValueStoreProvider kvStoreProvider = (KeyValueStoreProvider) getKVS();
        // Keys are stored as <commandId>:<pageNo>
        kvStoreProvider.keyStream()
            .filter(keyName -> keyName.startsWith(command.getId()))
            .forEach(k -> {
              // The text after the colon must be an integer page number, as "cmd1:3" gives 3;
              // otherwise Integer.valueOf throws NumberFormatException.
              Integer pageNo = Integer.valueOf(k.split(":")[1]);
              String summary = getKVS().getString(k);
              processed.put(pageNo, summary);
            });
        // TreeMap orders pages numerically, so page 10 follows page 2 rather than page 1.
        TreeMap<Integer, String> sorterMap = new TreeMap<>(processed);
        sorterMap.forEach((pageNo, value) -> {

          // Pages 1 and 2 with summaries "A" and "B" give "#1. A #2. B ".
          summaryBuilder.append("#").append(pageNo).append(". ").append(value).append(" ");
        });

        if (StringUtils.isNotEmpty(docId)){
          getSummaryService().saveSummary(summaryBuilder.toString(), docId);
        }
        log.debug("SummaryDoneComputation for docID: " + docId);

      }
    }
    // Checkpointing every record, matched or not, marks it as consumed so it is not handed to this
    // computation again.
    context.askForCheckpoint();
  }


  /**
   * This uses the same store name as the page step, so the summaries written there are found here.
   */
  private KeyValueStore getKVS() {
    if (kvStore == null) {
      kvStore = Framework.getService(KeyValueService.class).getKeyValueStore(SummaryService.KVS);
    }
    return kvStore;
  }

  private SummaryService getSummaryService(){
    if (summaryService == null){
      summaryService = Framework.getService(SummaryService.class);
    }
    return summaryService;
  }


}
