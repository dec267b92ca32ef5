/*
 * An observable whose current value can be read.
 */
package com.evsalia.observable;

public interface Value<T> extends Observable<T> {
    T getValue();
}
