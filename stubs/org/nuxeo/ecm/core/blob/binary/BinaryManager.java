/*
 * Plain stand-in for the Nuxeo Platform binary manager; no job of the plug-in uses it.
 */
package org.nuxeo.ecm.core.blob.binary;

public interface BinaryManager {
}
