/* Stand-in of the platform's operation error entry: its message and the pk of the row it concerns. */
package kd.bos.entity.operate.result;

public class OperateErrorInfo {

    private String message;
    private Object pkValue;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }
}
