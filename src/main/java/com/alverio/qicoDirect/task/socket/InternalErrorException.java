/*
 * Unchecked error for internal failures. The no-argument and cause-taking constructors use the
 * fixed message "internal error".
 */
package com.alverio.qicoDirect.task.socket;

public class InternalErrorException extends RuntimeException {
    InternalErrorException() {
        super("internal error");
    }

    public InternalErrorException(String message) {
        super(message);
    }

    public InternalErrorException(Throwable ex) {
        super("internal error", ex);
    }
}
