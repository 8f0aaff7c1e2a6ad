/*
 * A String-to-String cache shared by every caller of one cache module. The platform keeps such a
 * cache on a distributed server; here it lives in this process, visible to all threads. Entries
 * never expire; they go only through remove, or through put with a null value.
 */
package kd.fi.aef.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 分布式缓存
 */
public class DistributeCache {

    private final Map<String, String> values = new ConcurrentHashMap<>();

    /**
     * Returns null when the key has no value.
     */
    public String get(String key) {
        return values.get(key);
    }

    /**
     * A null value drops the key, so a later get misses and reads the source again.
     */
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public void remove(String key) {
        values.remove(key);
    }
}
