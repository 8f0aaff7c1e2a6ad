/* Stand-in of the platform's filter-operator constants. */
package kd.bos.orm.query;

public class QCP {

    public static final String equals = "=";
    public static final String in = "in";
    public static final String large_equals = ">=";
    public static final String less_equals = "<=";
    public static final String less_than = "<";
}
