/*
 * Plain stand-in for the Nuxeo Platform key/value store provider: an in-memory store.
 */
package org.nuxeo.runtime.kv;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public class KeyValueStoreProvider implements KeyValueStore {

    private final Map<String, String> values = new ConcurrentHashMap<>();

    private final Map<String, Long> expirations = new ConcurrentHashMap<>();

    @Override
    public void put(String key, String value) {
        values.put(key, value);
        expirations.remove(key);
    }

    @Override
    public void put(String key, String value, long ttl) {
        values.put(key, value);
        // A ttl of 0 expires at once here, where Nuxeo reads 0 as no expiry.
        expirations.put(key, System.currentTimeMillis() + ttl * 1000);
    }

    @Override
    public String getString(String key) {
        return isExpired(key) ? null : values.get(key);
    }

    public Stream<String> keyStream() {
        return values.keySet().stream().filter(key -> !isExpired(key));
    }

    private boolean isExpired(String key) {
        return expirations.getOrDefault(key, Long.MAX_VALUE) < System.currentTimeMillis();
    }
}
