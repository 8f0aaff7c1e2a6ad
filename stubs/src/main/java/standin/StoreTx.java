/* Stand-in machinery: a transaction on the store, as kd.bos.db.tx.TX/TXHandle use it. Each thread has a stack of
   open transactions; the store records every write in the innermost one (an undo log of previous rows), and
   ending a transaction marked for rollback puts those rows back. Others see writes at once (no isolation). */
package standin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public final class StoreTx {

    private static final ThreadLocal<Deque<StoreTx>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    /** Undo entries: {entity, pk, previous row or null}. */
    private final List<Object[]> undo = new ArrayList<>();
    private volatile boolean rollback;

    private StoreTx() {
    }

    /** The current thread's innermost open transaction, or null. */
    public static StoreTx current() {
        return OPEN.get().peek();
    }

    /** Opens a new transaction on the current thread. */
    public static StoreTx begin() {
        StoreTx tx = new StoreTx();
        OPEN.get().push(tx);
        return tx;
    }

    public void markRollback() {
        rollback = true;
    }

    /** Closes the transaction: its writes stay, or are undone when it was marked for rollback. */
    public void end() {
        OPEN.get().remove(this);
        if (rollback) {
            Store.get().undo(undo);
        }
        undo.clear();
    }

    void record(String entity, Object pk, StoreObject previous) {
        undo.add(new Object[] {entity, pk, previous});
    }
}
