/*
 * Unchecked error for AMQP failures, carrying either a message or the underlying cause.
 */
package cn.com.dalbelia.tsm.base.exception;

/**
 * AMQP 操作异常
 */
public class AMQPException extends RuntimeException {

    public AMQPException(String message) {
        super(message);
    }

    public AMQPException(Throwable cause) {
        super(cause);
    }
}
