/* Stand-in of the platform's print context: the print language is the request context's language. */
package kd.bos.print.api;

import kd.bos.context.RequestContext;

public class PrintContext {

    private static final PrintContext INSTANCE = new PrintContext();

    public static PrintContext get() {
        return INSTANCE;
    }

    /** The language, e.g. "zh_CN". */
    public String getLang() {
        return RequestContext.get().getLang();
    }
}
