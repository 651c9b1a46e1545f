/*
 * Plain stand-in for the Nuxeo bulk action computation: decodes a bucket, sets its command and computes its
 * elements in a transaction, then counts them as processed.
 */
package org.nuxeo.ecm.core.bulk.action.computation;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.bulk.BulkCodecs;
import org.nuxeo.ecm.core.bulk.BulkService;
import org.nuxeo.ecm.core.bulk.message.BulkBucket;
import org.nuxeo.ecm.core.bulk.message.BulkCommand;
import org.nuxeo.lib.stream.computation.AbstractComputation;
import org.nuxeo.lib.stream.computation.ComputationContext;
import org.nuxeo.lib.stream.computation.Record;
import org.nuxeo.runtime.api.Framework;
import org.nuxeo.runtime.transaction.TransactionHelper;

public abstract class AbstractBulkComputation extends AbstractComputation {

    protected BulkCommand command;

    public AbstractBulkComputation(String name) {
        super(name, 1, 1);
    }

    @Override
    public void processRecord(ComputationContext context, String inputStreamName, Record record) {
        BulkBucket bucket = BulkCodecs.getBucketCodec().decode(record.getData());
        BulkService bulkService = Framework.getService(BulkService.class);
        command = bulkService.getCommand(bucket.getCommandId());
        // Always uses the "default" repository, where Nuxeo uses the command's.
        TransactionHelper.runInTransaction(() -> CoreInstance.doPrivileged("default",
                session -> compute(session, bucket.getIds(), command.getParams())));
        // Counts go straight to BulkService.processed; Nuxeo emits a status on the computation's
        // output stream instead.
        bulkService.processed(bucket.getCommandId(), bucket.getIds().size());
    }

    protected abstract void compute(CoreSession session, List<String> ids, Map<String, Serializable> properties);
}
