/* Stand-in of the platform's concurrent reference map: here a plain ConcurrentHashMap (entries are never
   released early). */
package kd.bos.orm.util;

import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentReferenceHashMap<K, V> extends ConcurrentHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    public ConcurrentReferenceHashMap(int initialCapacity) {
        super(initialCapacity);
    }
}
