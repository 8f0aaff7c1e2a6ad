/* Stand-in of the platform's id service: unique ids from the store's id counter. */
package kd.bos.servicehelper;

import standin.Store;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return Store.get().newId();
    }

    public static String genStringId() {
        return Long.toString(Store.get().newId());
    }
}
