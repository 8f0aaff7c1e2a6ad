/* Stand-in of the platform's business-data loader: whole (savable) objects from the store, copies that the caller
   may change and save. The "FromCache" variants read the store as well. */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Query;
import standin.Schema;
import standin.StoreObject;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return StoreObject.create(Schema.get().entity(entity));
    }

    /** The matching objects carrying only id and the listed properties; saving them updates only those. */
    public static DynamicObject[] load(String entity, String selectProps, QFilter[] filters) {
        return Query.load(entity, selectProps, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Query.loadByPk(entity, pk, null);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return Query.loadByPk(entity, pk, null);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProps) {
        return Query.loadByPk(entity, pk, selectProps);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectProps, QFilter[] filters) {
        List<StoreObject> rows = Query.load(entity, selectProps, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingleFromCache(entity, null, filters);
    }

    /** pk -> object for the pks found. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject o = Query.loadByPk(entity, pk, null);
            if (o != null) {
                found.put(o.getPkValue(), o);
            }
        }
        return found;
    }
}
