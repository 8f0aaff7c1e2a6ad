/* Stand-in of the platform's save service: upsert into the store by pk (standin.Store.save). New objects and new
   entry rows get ids; an object loaded with a property list updates only the properties it carries. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;
import standin.StoreObject;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        Object[] saved = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            Store.get().save((StoreObject) objects[i]);
            saved[i] = objects[i];
        }
        return saved;
    }
}
