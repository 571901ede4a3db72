package com.qualator.boostbus.routecenter;

/**
 * A failed actor, module or service call.
 */
public class FunctionCallException extends Exception {

    public FunctionCallException(String message) {
        super(message);
    }

    public FunctionCallException(Throwable cause) {
        super(cause);
    }
}
