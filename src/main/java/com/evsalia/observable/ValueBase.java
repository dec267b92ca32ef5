/*
 * Gives readable observables the shared observer list; subclasses supply getValue.
 */
package com.evsalia.observable;

public abstract class ValueBase<T> extends ObservableBase<T> implements Value<T> {
}
