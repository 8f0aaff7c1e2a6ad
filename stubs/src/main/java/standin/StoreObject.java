/* Stand-in machinery: the store's DynamicObject. Values are kept by lower-case field name; a reference field
   holds the referenced pk (also read and written as "<field>_id"); an entry holds a StoreCollection of rows.
   Values are coerced to the schema's field types when set. Query results are StoreObjects without a type whose
   keys are the select aliases. */
package standin;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class StoreObject extends DynamicObject {

    final Schema.Entity type;
    final Map<String, Object> values = new LinkedHashMap<>();

    /** An object of that entity (or entry) type, with no values; null type: a query row. */
    public StoreObject(Schema.Entity type) {
        this.type = type;
    }

    /** A new object as the platform makes one: each declared plain field at its empty value ("", 0, false), each
     *  entry present and empty, no id. */
    public static StoreObject create(Schema.Entity type) {
        StoreObject o = new StoreObject(type);
        for (Map.Entry<String, String> field : type.fields().entrySet()) {
            Object empty = emptyValue(field.getValue());
            if (empty != null) {
                o.values.put(field.getKey(), empty);
            }
        }
        for (Map.Entry<String, Schema.Entity> entry : type.entries().entrySet()) {
            o.values.put(entry.getKey(), new StoreCollection(entry.getValue()));
        }
        return o;
    }

    private static Object emptyValue(String type) {
        switch (type) {
            case "string":
                return "";
            case "long":
                return 0L;
            case "int":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    @Override
    public Object get(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        if (values.containsKey(key)) {
            return values.get(key);
        }
        String base = companionBase(key);
        if (base != null) {
            return values.get(base);
        }
        if (key.indexOf('.') > 0) {
            List<Object> found = Query.values(this, key);
            return found.isEmpty() ? null : found.get(0);
        }
        if (type != null && type.entry(key) != null) {
            return getDynamicObjectCollection(key);
        }
        return null;
    }

    @Override
    public void set(String name, Object value) {
        String key = name.toLowerCase(Locale.ROOT);
        String base = companionBase(key);
        if (base != null) {
            key = base;
        }
        String ref = type == null ? null : type.refEntity(key);
        if (ref != null) {
            values.put(key, pk(value, Schema.get().entity(ref)));
        } else if (value instanceof DynamicObject) {
            values.put(key, ((DynamicObject) value).getPkValue());
        } else {
            values.put(key, StoreValues.coerce(value, type == null ? null : type.fieldType(key)));
        }
    }

    /** For "<field>_id" where <field> is a declared reference (and "<field>_id" no field of its own), the
     *  reference field; else null (an undeclared "x_id" is a field like any other). */
    private String companionBase(String key) {
        if (type == null || !key.endsWith("_id") || key.length() <= 3 || type.fieldType(key) != null) {
            return null;
        }
        String base = key.substring(0, key.length() - 3);
        return type.refEntity(base) != null ? base : null;
    }

    /** A pk as stored in a reference to that entity: Long (blank text: null), or String for string pks. */
    static Object pk(Object value, Schema.Entity entity) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || entity.stringPk()) {
            return StoreValues.toText(value);
        }
        try {
            return StoreValues.toLong(value);
        } catch (NumberFormatException e) {
            return value.toString();
        }
    }

    static boolean emptyPk(Object pk) {
        return pk == null || "".equals(pk) || Long.valueOf(0L).equals(pk);
    }

    @Override
    public DynamicObject getDynamicObject(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        Object pk = get(key);
        String ref = type == null ? null : type.refEntity(key);
        if (ref == null || emptyPk(pk)) {
            return null;
        }
        return Query.loadByPk(ref, pk, null);
    }

    @Override
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        Object v = values.get(key);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        Schema.Entity entry = type == null ? null : type.entry(key);
        if (entry == null) {
            return new DynamicObjectCollection();
        }
        StoreCollection rows = new StoreCollection(entry);
        values.put(key, rows);
        return rows;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    /** A deep copy. */
    public StoreObject copy() {
        return copyOf(values.keySet());
    }

    /** A deep copy carrying id and the given properties only (a property may be given as "<field>_id"). */
    StoreObject copyOf(Collection<String> properties) {
        StoreObject c = new StoreObject(type);
        if (values.containsKey("id")) {
            c.values.put("id", values.get("id"));
        }
        for (String p : properties) {
            String key = companionBase(p) == null ? p : companionBase(p);
            if (values.containsKey(key)) {
                c.values.put(key, detach(values.get(key)));
            }
        }
        return c;
    }

    /** A value safe to hand out: dates and entry rows copied. */
    static Object detach(Object v) {
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection from = (DynamicObjectCollection) v;
            DynamicObjectCollection to = from instanceof StoreCollection
                    ? new StoreCollection(((StoreCollection) from).type) : new DynamicObjectCollection();
            for (DynamicObject row : from) {
                to.add(row instanceof StoreObject ? ((StoreObject) row).copy() : row);
            }
            return to;
        }
        return v;
    }

    @Override
    public String toString() {
        return (type == null ? "row" : type.name()) + values;
    }
}
