/* Stand-in of the platform's short unique id: 16 random hexadecimal characters. */
package kd.bos.dataentity.utils;

import java.util.UUID;

public class Uuid16 {

    public static String create() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }
}
