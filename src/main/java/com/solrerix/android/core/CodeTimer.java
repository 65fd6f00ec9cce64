package com.solrerix.android.core;

/**
 * Measures the milliseconds between Start and Stop.
 */
public class CodeTimer {
    private long _start;

    public void Start() {
        _start = System.currentTimeMillis();
    }

    public long Stop() {
        return System.currentTimeMillis() - _start;
    }
}
