/* Stand-in machinery: the store's DataSet Row, typed reads of one query row's columns (an unknown column reads
   as null; getBoolean of an empty column as false). */
package standin;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.Row;

final class QueryRow implements Row {

    private final StoreObject row;

    QueryRow(StoreObject row) {
        this.row = row;
    }

    @Override
    public String getString(String column) {
        return row.getString(column);
    }

    @Override
    public Long getLong(String column) {
        return StoreValues.toLong(row.get(column));
    }

    @Override
    public Boolean getBoolean(String column) {
        Boolean v = StoreValues.toBoolean(row.get(column));
        return v != null && v;
    }

    @Override
    public BigDecimal getBigDecimal(String column) {
        return row.getBigDecimal(column);
    }

    @Override
    public Date getDate(String column) {
        return row.getDate(column);
    }
}
