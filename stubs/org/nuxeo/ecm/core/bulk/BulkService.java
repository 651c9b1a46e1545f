/*
 * Plain stand-in for the Nuxeo bulk service, run in the caller's thread: each bucket goes at once to the
 * computations on "bulk/" + action, and a command whose elements were all processed sends its COMPLETED status to
 * the computations on bulk/done.
 */
package org.nuxeo.ecm.core.bulk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.core.bulk.message.BulkBucket;
import org.nuxeo.ecm.core.bulk.message.BulkCommand;
import org.nuxeo.ecm.core.bulk.message.BulkStatus;
import org.nuxeo.lib.stream.computation.AbstractComputation;
import org.nuxeo.lib.stream.computation.ComputationContext;
import org.nuxeo.lib.stream.computation.Record;
import org.nuxeo.lib.stream.computation.Topology;

public class BulkService {

    private static final Log log = LogFactory.getLog(BulkService.class);

    private final ComputationContext context = new ComputationContext();

    /**
     * Input stream name to the computations that read it.
     */
    private final Map<String, List<AbstractComputation>> computations = new HashMap<>();

    private final Map<String, BulkCommand> commands = new HashMap<>();

    /**
     * Command id to its elements processed and expected; expected is -1 until the scroll is complete.
     */
    private final Map<String, long[]> counts = new HashMap<>();

    public void addTopology(Topology topology) {
        topology.computations.forEach((supplier, mapping) -> {
            AbstractComputation computation = supplier.get();
            computation.init(context);
            mapping.stream()
                   .filter(stream -> stream.startsWith("i"))
                   .forEach(stream -> computations.computeIfAbsent(stream.substring(stream.indexOf(':') + 1),
                           k -> new ArrayList<>()).add(computation));
        });
    }

    public String submit(BulkCommand command) {
        commands.put(command.getId(), command);
        counts.put(command.getId(), new long[] { 0, -1 });
        return command.getId();
    }

    public BulkCommand getCommand(String commandId) {
        return commands.get(commandId);
    }

    public void appendExternalBucket(BulkBucket bucket) {
        send("bulk/" + getCommand(bucket.getCommandId()).getAction(), BulkCodecs.getBucketCodec().encode(bucket));
    }

    public void completeExternalScroll(String commandId, long count) {
        counts.get(commandId)[1] = count;
        completeIfDone(commandId);
    }

    /**
     * Counts the elements of a bucket that a bulk computation processed.
     */
    public void processed(String commandId, long count) {
        counts.get(commandId)[0] += count;
        completeIfDone(commandId);
    }

    private void completeIfDone(String commandId) {
        long[] count = counts.get(commandId);
        if (count[1] >= 0 && count[0] >= count[1]) {
            count[1] = Long.MAX_VALUE; // completes once
            BulkStatus status = new BulkStatus(commandId, getCommand(commandId).getAction(),
                    BulkStatus.State.COMPLETED);
            send("bulk/done", BulkCodecs.getStatusCodec().encode(status));
        }
    }

    private void send(String stream, byte[] data) {
        for (AbstractComputation computation : computations.getOrDefault(stream, List.of())) {
            try {
                computation.processRecord(context, stream, new Record(data));
            } catch (RuntimeException e) {
                log.error("Computation failed on " + stream, e);
            }
        }
    }
}
