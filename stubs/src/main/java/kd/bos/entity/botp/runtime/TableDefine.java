/* Stand-in of the platform's table definition (BOTP): a table id and the entity it belongs to. The store's
   implementation is standin.StoreTable. */
package kd.bos.entity.botp.runtime;

public abstract class TableDefine {

    public abstract long getTableId();

    public abstract String getEntityNumber();
}
