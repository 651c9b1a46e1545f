/*
 * Plain stand-in for the Nuxeo Platform S3 binary manager; no job of the plug-in uses it.
 */
package org.nuxeo.ecm.core.storage.sql;

import com.amazonaws.services.s3.transfer.TransferManager;

import org.nuxeo.ecm.core.blob.binary.BinaryManager;

public interface S3BinaryManager extends BinaryManager {

    String getBucketName();

    String getBucketPrefix();

    TransferManager getTransferManager();
}
