/*
 * Plain stand-in for the Nuxeo Platform blob: bytes in memory with a mime type and a file name.
 */
package org.nuxeo.ecm.core.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

public class Blob implements Serializable {

    private final byte[] data;

    private final String mimeType;

    private final String filename;

    public Blob(byte[] data, String mimeType, String filename) {
        this.data = data;
        this.mimeType = mimeType;
        this.filename = filename;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getFilename() {
        return filename;
    }

    public long getLength() {
        return data.length;
    }

    public InputStream getStream() throws IOException {
        return new ByteArrayInputStream(data);
    }
}
