/* Stand-in of the platform's transaction handle: closing the handle that began the transaction commits it, or,
   after markRollback() on any handle of it, undoes its writes to the store. */
package kd.bos.db.tx;

import standin.StoreTx;

public class TXHandle implements AutoCloseable {

    private final StoreTx tx;
    private final boolean owner;
    private boolean closed;

    TXHandle(StoreTx tx, boolean owner) {
        this.tx = tx;
        this.owner = owner;
    }

    public void markRollback() {
        tx.markRollback();
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (owner) {
            tx.end();
        }
    }
}
