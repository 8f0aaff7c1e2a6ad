/* Stand-in of the finance extension's string helper: emptiness test. */
package kd.bos.ext.fi.util;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
