package kd.bos.exception;

/**
 * Stand-in for the platform's business exception.
 */
public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(args.length > 0 && args[0] instanceof Throwable ? (Throwable) args[0] : null, errorCode, args);
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
