/* Stand-in of the platform's data object: a row of an entity (or of a query result) whose values are read and
   written by field name, case-insensitively. The store's implementation is standin.StoreObject; the typed getters
   below coerce the raw value the way the callers expect. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;

import standin.StoreValues;

public abstract class DynamicObject {

    /** The raw value: a plain value, the pk of a reference (also under "<field>_id"), an entry collection, or
     *  along a dotted path the value behind a reference ("billtype.id"). */
    public abstract Object get(String name);

    public abstract void set(String name, Object value);

    /** The referenced row, loaded from the store; null when the reference is empty. */
    public abstract DynamicObject getDynamicObject(String name);

    /** The entry rows; never null on new or loaded objects. */
    public abstract DynamicObjectCollection getDynamicObjectCollection(String name);

    public abstract Object getPkValue();

    public String getString(String name) {
        return StoreValues.toText(get(name));
    }

    public long getLong(String name) {
        Long v = StoreValues.toLong(get(name));
        return v == null ? 0L : v;
    }

    public int getInt(String name) {
        Long v = StoreValues.toLong(get(name));
        return v == null ? 0 : v.intValue();
    }

    public boolean getBoolean(String name) {
        Boolean v = StoreValues.toBoolean(get(name));
        return v != null && v;
    }

    public BigDecimal getBigDecimal(String name) {
        return StoreValues.toDecimal(get(name));
    }

    public Date getDate(String name) {
        return StoreValues.toDate(get(name));
    }
}
