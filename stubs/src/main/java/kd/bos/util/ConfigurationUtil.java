/* Stand-in of the platform's configuration: settings are Java system properties (the launcher sets user.home and
   domain.contextUrl). */
package kd.bos.util;

public class ConfigurationUtil {

    public static String getString(String key) {
        return System.getProperty(key);
    }
}
