package com.qualator.boostbus.routecenter;

/**
 * The result of an asynchronous call.
 */
public interface ResultCallback<T> {

    void onResult(T result);

    void onError(FunctionCallException e);
}
