/*
 * Plain stand-in for the Nuxeo Platform transaction helper: one transaction per thread, which collects the events
 * fired in it and hands them to the post-commit listeners at commit.
 */
package org.nuxeo.runtime.transaction;

import java.util.ArrayList;
import java.util.List;

import org.nuxeo.ecm.core.event.Event;
import org.nuxeo.ecm.core.event.EventService;
import org.nuxeo.runtime.api.Framework;

public class TransactionHelper {

    private static final ThreadLocal<List<Event>> events = new ThreadLocal<>();

    /**
     * The events fired in this thread's transaction, or null outside a transaction.
     */
    public static List<Event> getEvents() {
        return events.get();
    }

    public static void startTransaction() {
        events.set(new ArrayList<>());
    }

    public static boolean isTransactionActiveOrMarkedRollback() {
        return events.get() != null;
    }

    public static void commitOrRollbackTransaction() {
        List<Event> committed = events.get();
        events.remove();
        if (committed != null && !committed.isEmpty()) {
            Framework.getService(EventService.class).firePostCommit(committed);
        }
    }

    /**
     * Joins the active transaction, or runs in a new one that is committed, or dropped when the runnable throws.
     */
    public static void runInTransaction(Runnable runnable) {
        if (isTransactionActiveOrMarkedRollback()) {
            runnable.run();
            return;
        }
        startTransaction();
        try {
            runnable.run();
        } catch (RuntimeException e) {
            events.remove();
            throw e;
        }
        commitOrRollbackTransaction();
    }
}
