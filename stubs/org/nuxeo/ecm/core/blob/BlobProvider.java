/*
 * Plain stand-in for the Nuxeo Platform blob provider; no job of the plug-in uses it.
 */
package org.nuxeo.ecm.core.blob;

import org.nuxeo.ecm.core.blob.binary.BinaryManager;

public interface BlobProvider {

    BinaryManager getBinaryManager();
}
