/*
 * Plain stand-in for the Nuxeo Platform repository access: sessions on the one in-memory repository.
 */
package org.nuxeo.ecm.core.api;

import java.util.function.Consumer;

public class CoreInstance {

    public static CoreSession getCoreSession(String repositoryName) {
        return new CoreSession();
    }

    public static void doPrivileged(String repositoryName, Consumer<CoreSession> consumer) {
        consumer.accept(getCoreSession(repositoryName));
    }
}
