/*
 * Unchecked exception that carries a numeric code, an optional sub code and its own message field
 * alongside the usual cause.
 */
package cn.com.dalbelia.tsm.base.exception;

public class ErrorCodeException  extends RuntimeException{
    private static final long serialVersionUID = 7531044917573955056L;
    /**
     * Left at 0 by every constructor that takes no code.
     */
    private int code;
    private String sub_code;
    /**
     * This field, not the superclass message, is what getMessage reports.
     */
    private String message;

    public ErrorCodeException() {
    }

    public ErrorCodeException(String message) {
        super(message);
        this.message = message;
    }


    public ErrorCodeException(int code,String message) {
        super(message);
        this.code = code;
        this.message = message;
    }


    public ErrorCodeException(int code,String sub_code, String message) {
        super(message);
        this.code = code;
        this.sub_code = sub_code;
        this.message = message;
    }


    public ErrorCodeException(String message, Throwable cause) {
        super(message, cause);
        this.message = message;
    }

    public ErrorCodeException(int code,String message, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.message = message;
    }

    public ErrorCodeException(int code,String sub_code,String message, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.sub_code = sub_code;
        this.message = message;
    }


    /**
     * Sets no message field, so getMessage returns null here even though the superclass derives a
     * message from the cause; the no-arg constructor behaves the same way.
     */
    public ErrorCodeException(Throwable cause) {
        super(cause);
    }


    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getSub_code() {
        return sub_code;
    }

    public void setSub_code(String sub_code) {
        this.sub_code = sub_code;
    }
    /**
     * Reads the field directly, so a later setMessage changes what callers and log output see.
     */
    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
