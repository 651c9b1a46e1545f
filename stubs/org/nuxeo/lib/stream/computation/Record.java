/*
 * Plain stand-in for the Nuxeo stream library record: encoded data.
 */
package org.nuxeo.lib.stream.computation;

public class Record {

    private final byte[] data;

    public Record(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
