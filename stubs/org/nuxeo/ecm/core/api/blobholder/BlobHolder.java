/*
 * Plain stand-in for the Nuxeo Platform blob holder.
 */
package org.nuxeo.ecm.core.api.blobholder;

import org.nuxeo.ecm.core.api.Blob;

public class BlobHolder {

    private final Blob blob;

    public BlobHolder(Blob blob) {
        this.blob = blob;
    }

    public Blob getBlob() {
        return blob;
    }
}
