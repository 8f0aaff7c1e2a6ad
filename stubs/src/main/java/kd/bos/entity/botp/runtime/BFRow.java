/* Stand-in of the platform's BOTP link row: the row's own id and the id of its source row. */
package kd.bos.entity.botp.runtime;

public class BFRow {

    private final BFRowId id = new BFRowId();
    private BFRowId sId;

    public BFRow() {
    }

    public BFRowId getId() {
        return id;
    }

    public BFRowId getSId() {
        return sId;
    }

    public void setSId(BFRowId sId) {
        this.sId = sId;
    }
}
