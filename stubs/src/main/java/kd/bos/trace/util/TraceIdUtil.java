/* Stand-in of the platform's trace-id holder: a thread-local trace id, generated when none was set. */
package kd.bos.trace.util;

import java.util.UUID;

public class TraceIdUtil {

    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();

    public static void setCurrentTraceId(String traceId) {
        if (traceId == null || traceId.isEmpty()) {
            CURRENT.remove();
        } else {
            CURRENT.set(traceId);
        }
    }

    public static String getCurrentTraceIdString() {
        String id = CURRENT.get();
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            CURRENT.set(id);
        }
        return id;
    }
}
