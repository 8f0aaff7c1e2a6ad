/* Stand-in of the platform's transaction scopes over the store (standin.StoreTx keeps an undo log per
   transaction): requiresNew() starts an independent transaction, required() joins the current one if any. */
package kd.bos.db.tx;

import standin.StoreTx;

public class TX {

    public static TXHandle required() {
        StoreTx current = StoreTx.current();
        return current != null ? new TXHandle(current, false) : new TXHandle(StoreTx.begin(), true);
    }

    public static TXHandle requiresNew() {
        return new TXHandle(StoreTx.begin(), true);
    }

    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }
}
