/*
 * Widens a set of Long ids to the Set<Object> that the image-number lookups take. A null set
 * gives an empty one.
 */
package kd.fi.aef.logic.common;

import java.util.HashSet;
import java.util.Set;

/**
 * ID转换工具类
 */
public class IDUtils {

    public static Set<Object> convertIDFromLong(Set<Long> ids) {
        return ids == null ? new HashSet<>(0) : new HashSet<>(ids);
    }
}
