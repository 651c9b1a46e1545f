/*
 * Plain stand-in for the Nuxeo stream library computation context.
 */
package org.nuxeo.lib.stream.computation;

public class ComputationContext {

    /**
     * The stand-in hands each record over once, in the sender's thread, and keeps no offsets, so there is nothing to
     * commit.
     */
    public void askForCheckpoint() {
    }
}
