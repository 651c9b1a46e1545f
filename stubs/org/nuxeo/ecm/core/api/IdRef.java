/*
 * Plain stand-in for the Nuxeo Platform document reference by id.
 */
package org.nuxeo.ecm.core.api;

public class IdRef {

    public final String value;

    public IdRef(String value) {
        this.value = value;
    }
}
