/*
 * Plain stand-in for the Nuxeo Platform post-commit event listener.
 */
package org.nuxeo.ecm.core.event;

public interface PostCommitEventListener {

    void handleEvent(EventBundle events);
}
