/*
 * Supplies the observer list to writable values; subclasses implement reading and setting.
 */
package com.evsalia.observable;

public abstract class MutableValueBase<T> extends ObservableBase<T> implements MutableValue<T> {
}
