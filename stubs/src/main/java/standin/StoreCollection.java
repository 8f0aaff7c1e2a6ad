/* Stand-in machinery: the store's collection of entry rows; addNew() appends a new row of the entry type with
   its own entries present and its seq set. */
package standin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class StoreCollection extends DynamicObjectCollection {

    private static final long serialVersionUID = 1L;

    final transient Schema.Entity type;

    public StoreCollection(Schema.Entity type) {
        this.type = type;
    }

    @Override
    public DynamicObject addNew() {
        StoreObject row = StoreObject.create(type);
        add(row);
        row.set("seq", size());
        return row;
    }
}
