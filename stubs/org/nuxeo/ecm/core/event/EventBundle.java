/*
 * Plain stand-in for the Nuxeo Platform event bundle: the events of one transaction.
 */
package org.nuxeo.ecm.core.event;

public interface EventBundle extends Iterable<Event> {
}
