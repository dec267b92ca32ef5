/*
 * An observable whose value can be written but not necessarily read.
 */
package com.evsalia.observable;

public interface Settable<T> extends Observable<T> {
    void setValue(T value);
}
