/*
 * Plain stand-in for the Nuxeo Platform blob manager; no job of the plug-in uses it.
 */
package org.nuxeo.ecm.core.blob;

public interface BlobManager {

    BlobProvider getBlobProvider(String id);
}
