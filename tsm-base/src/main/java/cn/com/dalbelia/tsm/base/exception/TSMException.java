/*
 * Plain unchecked exception with the four usual RuntimeException constructors and no extra state,
 * so callers need not declare it.
 */
package cn.com.dalbelia.tsm.base.exception;

public class TSMException extends RuntimeException {
    public TSMException() {
    }

    public TSMException(String message) {
        super(message);
    }

    public TSMException(String message, Throwable cause) {
        super(message, cause);
    }

    public TSMException(Throwable cause) {
        super(cause);
    }
}
