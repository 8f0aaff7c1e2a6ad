/* Stand-in of the platform's query service: flat rows from the store (standin.Query), one column per select
   item, named by its alias or its full path. */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Query;
import standin.QueryDataSet;

public class QueryServiceHelper {

    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.load(entity, "id", filters).isEmpty();
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return query(entity, select, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(Query.query(entity, select, filters, orderBy));
        return rows;
    }

    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, select, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** algoKey is only a label. */
    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return new QueryDataSet(Query.query(entity, select, filters, orderBy));
    }
}
