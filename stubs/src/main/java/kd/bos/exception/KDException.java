/* Stand-in of the platform's base business exception (unchecked): a message, or an ErrorCode whose message is the
   exception's message, with arguments that are carried along (never null) and not formatted into the message. */
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final Object[] NO_ARGS = new Object[0];

    private final ErrorCode errorCode;
    private final Object[] args;

    public KDException(String message) {
        super(message);
        this.errorCode = null;
        this.args = NO_ARGS;
    }

    public KDException(ErrorCode errorCode, Object... args) {
        super(errorCode == null ? null : errorCode.getMessage());
        this.errorCode = errorCode;
        this.args = args == null ? NO_ARGS : args;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }
}
