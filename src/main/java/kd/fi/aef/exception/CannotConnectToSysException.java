/*
 * Thrown when the image system cannot be reached or does not answer. It is a checked exception
 * and unrelated to BillNotExistException, so callers can catch the two apart.
 */
package kd.fi.aef.exception;

/**
 * 无法连接外部系统
 */
public class CannotConnectToSysException extends Exception {

    private static final long serialVersionUID = -3172869051442398813L;

    public CannotConnectToSysException() {
        super();
    }

    public CannotConnectToSysException(String message) {
        super(message);
    }
}
