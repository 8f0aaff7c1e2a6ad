/* Stand-in of the platform's thread cache: a per-thread map (get is read by the print stand-in, which prints
   the report page a ReportPrintUtil put here). */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class ThreadCache {

    private static final ThreadLocal<Map<String, Object>> MAP = ThreadLocal.withInitial(HashMap::new);

    public static void put(String key, Object value) {
        MAP.get().put(key, value);
    }

    public static Object get(String key) {
        return MAP.get().get(key);
    }

    public static void remove(String key) {
        MAP.get().remove(key);
    }
}
