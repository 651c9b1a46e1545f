/*
 * Plain stand-in for the Nuxeo Platform key/value service: named in-memory stores.
 */
package org.nuxeo.runtime.kv;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KeyValueService {

    private final Map<String, KeyValueStoreProvider> stores = new ConcurrentHashMap<>();

    public KeyValueStore getKeyValueStore(String name) {
        return stores.computeIfAbsent(name, k -> new KeyValueStoreProvider());
    }
}
