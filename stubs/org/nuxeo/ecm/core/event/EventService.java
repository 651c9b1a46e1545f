/*
 * Plain stand-in for the Nuxeo Platform event service: synchronous listeners run at once; post-commit listeners
 * get the events of a transaction at its commit, or at once outside one, each in a new transaction.
 */
package org.nuxeo.ecm.core.event;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.runtime.transaction.TransactionHelper;

public class EventService {

    private static final Log log = LogFactory.getLog(EventService.class);

    private record Listener(Object listener, boolean postCommit, List<String> events) {
    }

    private final List<Listener> listeners = new ArrayList<>();

    public void addListener(Object listener, boolean postCommit, List<String> events) {
        listeners.add(new Listener(listener, postCommit, events));
    }

    public void fireEvent(Event event) {
        for (Listener l : listeners) {
            if (!l.postCommit() && l.events().contains(event.getName())) {
                ((EventListener) l.listener()).handleEvent(event);
            }
        }
        List<Event> transactionEvents = TransactionHelper.getEvents();
        if (transactionEvents != null) {
            transactionEvents.add(event);
        } else {
            firePostCommit(List.of(event));
        }
    }

    /**
     * Hands each post-commit listener the events it listens to, as one bundle; a failure is logged.
     */
    public void firePostCommit(List<Event> events) {
        for (Listener l : listeners) {
            List<Event> bundle = events.stream().filter(event -> l.events().contains(event.getName())).toList();
            if (l.postCommit() && !bundle.isEmpty()) {
                try {
                    TransactionHelper.runInTransaction(
                            () -> ((PostCommitEventListener) l.listener()).handleEvent(bundle::iterator));
                } catch (RuntimeException e) {
                    log.error("Post-commit listener failed", e);
                }
            }
        }
    }
}
