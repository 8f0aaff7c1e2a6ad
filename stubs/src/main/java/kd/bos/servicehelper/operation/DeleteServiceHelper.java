/* Stand-in of the platform's delete service: removes the matching rows from the store. */
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import standin.Query;
import standin.Store;
import standin.StoreObject;

public class DeleteServiceHelper {

    /** The number of rows deleted. */
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (StoreObject row : Query.load(entity, "id", filters)) {
            Store.get().delete(entity, row.getPkValue());
            count++;
        }
        return count;
    }
}
