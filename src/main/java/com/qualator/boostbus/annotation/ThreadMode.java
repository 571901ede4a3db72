package com.qualator.boostbus.annotation;

/**
 * Where the event bus calls a subscriber: MAIN on the main looper, ASYNC on a background executor.
 */
public enum ThreadMode {
    MAIN,
    ASYNC
}
