/* Stand-in of the platform's resource manager: the text given is the text returned (callers format it themselves). */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resId, String project, Object... args) {
        return text;
    }
}
