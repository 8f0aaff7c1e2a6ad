/*
 * Hands out the one DistributeCache of each cache module. The caches are made once, when the
 * class loads, so every call is a plain lookup that cannot fail.
 */
package kd.fi.aef.cache;

import java.util.EnumMap;
import java.util.Map;

/**
 * 缓存工具类
 */
public class CacheHelper {

    private static final Map<CacheModule, DistributeCache> CACHES = new EnumMap<>(CacheModule.class);

    static {
        for (CacheModule module : CacheModule.values()) {
            CACHES.put(module, new DistributeCache());
        }
    }

    public static DistributeCache getDistributeCache(CacheModule module) {
        return CACHES.get(module);
    }
}
