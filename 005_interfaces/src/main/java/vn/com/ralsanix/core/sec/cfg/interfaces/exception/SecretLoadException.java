/*
 * Unchecked exception that wraps an underlying cause together with a message.
 */
package vn.com.ralsanix.core.sec.cfg.interfaces.exception;

public class SecretLoadException extends RuntimeException {
    public SecretLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
