/* Stand-in of the platform's operation option: a bag of String variables passed to an operation. */
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

public class OperateOption {

    private final Map<String, String> variables = new LinkedHashMap<>();

    private OperateOption() {
    }

    public static OperateOption create() {
        return new OperateOption();
    }

    public boolean containsVariable(String key) {
        return variables.containsKey(key);
    }

    public String getVariableValue(String key) {
        return variables.get(key);
    }

    public String getVariableValue(String key, String dflt) {
        return variables.containsKey(key) ? variables.get(key) : dflt;
    }

    public void setVariableValue(String key, String value) {
        variables.put(key, value);
    }
}
