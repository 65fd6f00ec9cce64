package com.solrerix.core;

/**
 * Wrapper for resource Ids.
 */
public final class R {
    private R() {
    }
}
