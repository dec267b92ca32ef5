package com.evsalia.observable.util;

import com.evsalia.observable.MutableValue;
import com.evsalia.observable.MutableValueBase;
import com.evsalia.observable.Variable;

/**
 * The binding variable pushes its sets into this value. updateValue never writes back to the
 * binding.
 */
public abstract class BoundValue<T> extends MutableValueBase<T> {

    private T value;

    public BoundValue(T value) {
        this.value = value;
    }

    // Установка значения в эту переменную обновляет и основное значение
    private final Variable<T> binding = new Variable<T>(null) {
        @Override
        public void setValue(T value) {
            super.setValue(value);
            updateValue(value);
        }
    };

    public MutableValue<T> getBinding() {
        return binding;
    }

    @Override
    public T getValue() {
        return value;
    }

    /**
     * Hands the value to onChanged only: nothing is stored or notified here, and no lock is held,
     * because the handler may wait for a thread that publishes through the binding.
     */
    @Override
    public void setValue(T value) {
        onChanged(value);
    }

    public abstract void onChanged(T value);

    public void updateValue(T val) {
        value = val;
        notifyObservers();
    }
}
