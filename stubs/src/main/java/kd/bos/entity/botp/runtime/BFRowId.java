/* Stand-in of the platform's BOTP row id: a bill id and its main table id. Links are kept per bill (header), so
   the row's table is its main table. */
package kd.bos.entity.botp.runtime;

public class BFRowId {

    private Long billId;
    private long mainTableId;

    public BFRowId() {
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public long getMainTableId() {
        return mainTableId;
    }

    public void setMainTableId(long mainTableId) {
        this.mainTableId = mainTableId;
    }

    public long getTableId() {
        return mainTableId;
    }
}
