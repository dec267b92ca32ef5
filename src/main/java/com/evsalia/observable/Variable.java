/*
 * Holds one value and notifies observers on every set, even an unchanged one.
 */
package com.evsalia.observable;

// Изменяемое значение
public class Variable<T> extends MutableValueBase<T> {

    private T value;

    public Variable(T value) {
        this.value = value;
    }

    @Override
    public void setValue(T value) {
        // Stored before notifying, so observers calling getValue see the new value.
        this.value = value;
        notifyObservers();
    }

    @Override
    public T getValue() {
        return value;
    }
}
