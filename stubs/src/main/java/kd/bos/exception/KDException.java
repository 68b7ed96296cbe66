// Stand-in for the host platform (kd.bos): runtime exception with an error code; a Throwable among the args is the cause.
package kd.bos.exception;

import java.util.Arrays;

public class KDException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(message(errorCode, args), cause(args));
        this.errorCode = errorCode;
    }

    protected KDException(String message) {
        super(message);
        this.errorCode = null;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static String message(ErrorCode code, Object[] args) {
        String msg = code.getCode() + ": " + code.getMessage();
        Object[] rest = args == null ? new Object[0] : Arrays.stream(args).filter(a -> !(a instanceof Throwable) && a != null && !"".equals(a)).toArray();
        return rest.length == 0 ? msg : msg + " " + Arrays.toString(rest);
    }

    private static Throwable cause(Object[] args) {
        return args == null ? null : (Throwable) Arrays.stream(args).filter(a -> a instanceof Throwable).findFirst().orElse(null);
    }
}
