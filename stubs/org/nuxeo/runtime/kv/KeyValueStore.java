/*
 * Plain stand-in for the Nuxeo Platform key/value store.
 */
package org.nuxeo.runtime.kv;

public interface KeyValueStore {

    void put(String key, String value);

    /**
     * The value expires after ttl seconds.
     */
    void put(String key, String value, long ttl);

    String getString(String key);
}
