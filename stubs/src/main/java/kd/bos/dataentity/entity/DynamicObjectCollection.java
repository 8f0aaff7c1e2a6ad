/* Stand-in of the platform's collection of data objects (entry rows, query results). addNew() appends a new row;
   the store's collections of entry rows (standin.StoreCollection) make it a row of the entry type. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import standin.StoreObject;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    public DynamicObjectCollection() {
    }

    public DynamicObject addNew() {
        DynamicObject row = new StoreObject(null);
        add(row);
        return row;
    }
}
