package com.cyviria.arq.commons.warmup;

/**
 * WarmUp step interface.<br>
 * <BR>
 * Implementations of this interface must be annotated with {@link WarmUpStep}<br>
 * 
 */
public interface WarmUpStepInteface {
    /**
     * Throwing here stops the whole warm-up: the remaining steps do not run, and the startup bean
     * fails.
     */
    void execute() throws WarmUpStepException;
}
