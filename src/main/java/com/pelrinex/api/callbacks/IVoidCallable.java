/*
 * Task contract like ICallable but producing no value; call() may throw any Exception.
 */
package com.pelrinex.api.callbacks;

public interface IVoidCallable {
    void call() throws Exception;
}
