/*
 * Plain stand-in for the Nuxeo Platform repository manager: one repository, "default".
 */
package org.nuxeo.ecm.core.api.repository;

public class RepositoryManager {

    public String getDefaultRepositoryName() {
        return "default";
    }
}
