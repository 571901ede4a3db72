package com.qualator.boostbus.routecenter;

/**
 * Page params that are not valid JSON (ParamsParser).
 */
public class ParamsParseException extends Exception {

    public ParamsParseException(String message) {
        super(message);
    }
}
