/*
 * Generic task contract: call() produces a value of type T and may throw any Exception.
 */
package com.pelrinex.api.callbacks;

public interface ICallable<T> {
    T call() throws Exception;
}
