/*
 * Plain stand-in for the Nuxeo stream library computation base class.
 */
package org.nuxeo.lib.stream.computation;

public abstract class AbstractComputation {

    public AbstractComputation(String name, int nbInputStreams, int nbOutputStreams) {
    }

    public void init(ComputationContext context) {
    }

    public abstract void processRecord(ComputationContext context, String inputStreamName, Record record);
}
