/*
 * Checked exception that a warm-up step's execute method may throw. Each constructor simply passes
 * its arguments to the matching Exception constructor.
 */
package com.cyviria.arq.commons.warmup;

/**
 * A checked exception that happens during the warmup process.
 * 
 */
public class WarmUpStepException extends Exception {
    private static final long serialVersionUID = 6037570437854445900L;

    public WarmUpStepException() {
        super();
    }

    public WarmUpStepException(final String message) {
        super(message);
    }

    public WarmUpStepException(final Throwable cause) {
        super(cause);
    }

    public WarmUpStepException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * Lets a caller turn off suppressed-exception recording or stack-trace filling, as in
     * Throwable.
     */
    public WarmUpStepException(final String message, final Throwable cause, 
                               final boolean enableSuppression, 
                               final boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
