package com.seltatro.utils;

/**
 * The answer to an asynchronous call: a result, or the error that stopped it.
 */
public interface Callback<T> {
    /**
     * On failure err holds the cause.
     */
    void done(T result, Exception err);
}
