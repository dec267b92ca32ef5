/*
 * Gives writable observables the shared observer list; subclasses supply setValue.
 */
package com.evsalia.observable;

public abstract class SettableBase<T> extends ObservableBase<T> implements Settable<T> {
}
