/*
 * Marks a value that can be both read and set.
 */
package com.evsalia.observable;

public interface MutableValue<T> extends Value<T>, Settable<T> {
}
