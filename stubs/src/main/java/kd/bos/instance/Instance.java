/* Stand-in of the platform's node identity: host name and process id, fixed for the JVM. */
package kd.bos.instance;

import java.net.InetAddress;

public class Instance {

    private static final String ID = makeId();

    public static String getInstanceId() {
        return ID;
    }

    private static String makeId() {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            host = "localhost";
        }
        return host + "-" + ProcessHandle.current().pid();
    }
}
