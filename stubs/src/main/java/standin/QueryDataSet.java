/* Stand-in machinery: the store's DataSet, over the rows of a query. Every iterator() starts again at the first
   row; copy() shares the rows; close() has nothing to release. */
package standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * Presents store rows as a DataSet, wrapping each in a QueryRow when iterated; splitByGroup keys
 * rows by the given fields' string values, groups in first-seen order.
 */
public final class QueryDataSet implements DataSet {

    private final List<StoreObject> rows;

    public QueryDataSet(List<StoreObject> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        Iterator<StoreObject> it = rows.iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return new QueryRow(it.next());
            }
        };
    }

    @Override
    public void close() {
    }

    @Override
    public DataSet copy() {
        return new QueryDataSet(rows);
    }

    @Override
    public DataSet[] splitByGroup(String[] fields) {
        Map<List<String>, List<StoreObject>> groups = new LinkedHashMap<>();
        for (StoreObject row : rows) {
            List<String> key = new ArrayList<>();
            for (String field : fields) {
                key.add(row.getString(field));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        List<DataSet> sets = new ArrayList<>();
        for (List<StoreObject> group : groups.values()) {
            sets.add(new QueryDataSet(group));
        }
        return sets.toArray(new DataSet[0]);
    }
}
