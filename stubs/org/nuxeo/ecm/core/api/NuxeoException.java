/*
 * Plain stand-in for the Nuxeo Platform unchecked exception.
 */
package org.nuxeo.ecm.core.api;

public class NuxeoException extends RuntimeException {

    public NuxeoException(String message) {
        super(message);
    }

    public NuxeoException(Throwable cause) {
        super(cause);
    }
}
