/*
 * Plain stand-in for the Nuxeo Platform property exception: a property that the document's schemas lack.
 */
package org.nuxeo.ecm.core.api;

public class PropertyException extends NuxeoException {

    public PropertyException(String message) {
        super(message);
    }
}
