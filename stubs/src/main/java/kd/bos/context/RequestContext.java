/* Stand-in of the platform's request context: the user, account and tenant of the current thread, its trace id,
   client URL and language. get() falls back to a context built from the data file's "$context" (standin.Store). */
package kd.bos.context;

import java.util.Map;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private long currUserId;
    private String userName;
    private String accountId;
    private String tenantId;
    private String traceId;
    private String clientFullContextPath;
    private String lang = "zh_CN";

    public static RequestContext create(long userId, String userName, String accountId, String tenantId) {
        RequestContext ctx = new RequestContext();
        ctx.currUserId = userId;
        ctx.userName = userName;
        ctx.accountId = accountId;
        ctx.tenantId = tenantId;
        return ctx;
    }

    /** Sets the current thread's context (null clears it). */
    public static void set(RequestContext ctx) {
        if (ctx == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
    }

    /** The current thread's context; when none was set, one is built from the store's $context and set. */
    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = fromStore();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    public RequestContext copy() {
        RequestContext c = create(currUserId, userName, accountId, tenantId);
        c.traceId = traceId;
        c.clientFullContextPath = clientFullContextPath;
        c.lang = lang;
        return c;
    }

    public static RequestContext fromStore() {
        Map<String, Object> m = standin.Store.get().context();
        if (m == null) {
            return create(0L, null, null, null);
        }
        Object uid = m.get("userId");
        long userId = uid instanceof Number ? ((Number) uid).longValue()
                : (uid == null || uid.toString().isEmpty() ? 0L : Long.parseLong(uid.toString()));
        return create(userId, text(m.get("userName")), text(m.get("accountId")), text(m.get("tenantId")));
    }

    private static String text(Object o) {
        return o == null ? null : o.toString();
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserName() {
        return userName;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }

    public void setClientFullContextPath(String clientFullContextPath) {
        this.clientFullContextPath = clientFullContextPath;
    }

    /** The language, e.g. "zh_CN". */
    public String getLang() {
        return lang;
    }
}
