/*
 * Thrown when the image system holds no bill under the given type and id. It is a checked
 * exception and unrelated to CannotConnectToSysException, so callers can catch the two apart.
 */
package kd.fi.aef.exception;

/**
 * 单据不存在
 */
public class BillNotExistException extends Exception {

    private static final long serialVersionUID = 6417305920876535531L;

    public BillNotExistException() {
        super();
    }

    public BillNotExistException(String message) {
        super(message);
    }
}
