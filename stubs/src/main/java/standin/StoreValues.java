/* Stand-in machinery: how the store coerces values. Stored values are String, Long, Integer, BigDecimal,
   java.util.Date, Boolean, or entry collections; Characters become Strings. Dates print as
   "yyyy-MM-dd HH:mm:ss" and parse from that or "yyyy-MM-dd". Comparisons coerce between numbers, strings,
   booleans and dates the way the callers mix them (a checkbox equals "1", a pk equals its text). */
package standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public final class StoreValues {

    private StoreValues() {
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /** A date from "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" text; null for blank text. */
    public static Date parseDate(String text) {
        String t = text.trim();
        if (t.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(t.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(t);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    public static String toText(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return formatDate((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof DynamicObject) {
            return toText(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public static Long toLong(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        String t = v.toString().trim();
        return t.isEmpty() ? null : new BigDecimal(t).longValue();
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String t = v.toString().trim();
        return t.isEmpty() ? null : new BigDecimal(t);
    }

    /** true, "true", "1", 1 are true. */
    public static Boolean toBoolean(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String t = v.toString().trim();
        return "true".equalsIgnoreCase(t) || "1".equals(t);
    }

    public static Date toDate(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return parseDate(v.toString());
    }

    /** A value as stored for a field of that schema type (null type: as given, Characters as Strings). A value
     *  that does not convert (e.g. text ids of an entity the schema does not list) is kept as given. */
    public static Object coerce(Object v, String type) {
        if (v instanceof Character) {
            v = v.toString();
        }
        if (v == null || type == null) {
            return v;
        }
        try {
            switch (type) {
                case "string":
                    return toText(v);
                case "long":
                    return toLong(v);
                case "int":
                    Long l = toLong(v);
                    return l == null ? null : Integer.valueOf(l.intValue());
                case "decimal":
                    return toDecimal(v);
                case "date":
                    return toDate(v);
                case "boolean":
                    return toBoolean(v);
                default:
                    return v;
            }
        } catch (IllegalArgumentException e) {
            return v;
        }
    }

    /** Equality as filters and SQL need it: null equals the other side's empty value ("" / 0 / false), numbers
     *  compare by value (also against numeric text), booleans against "1"/"0"/"true"/"false", dates against
     *  date text; anything else by text. */
    public static boolean same(Object a, Object b) {
        return compare(a, b) == 0;
    }

    /** Order as filters, SQL and order-by need it (see same). */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null && b == null) {
            return 0;
        }
        if (a == null) {
            a = empty(b);
        }
        if (b == null) {
            b = empty(a);
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = toDate(a);
            Date db = toDate(b);
            return da == null || db == null ? (da == null ? (db == null ? 0 : -1) : 1) : da.compareTo(db);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if (a instanceof Number && b instanceof Number) {
            return toDecimal(a).compareTo(toDecimal(b));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal da = number(a);
            BigDecimal db = number(b);
            if (da != null && db != null) {
                return da.compareTo(db);
            }
        }
        return toText(a).compareTo(toText(b));
    }

    private static Object plain(Object v) {
        if (v instanceof Character) {
            return v.toString();
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v;
    }

    private static Object empty(Object other) {
        if (other instanceof Number) {
            return 0L;
        }
        if (other instanceof Boolean) {
            return Boolean.FALSE;
        }
        if (other instanceof Date) {
            return null;
        }
        return "";
    }

    private static BigDecimal number(Object v) {
        try {
            return toDecimal(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
