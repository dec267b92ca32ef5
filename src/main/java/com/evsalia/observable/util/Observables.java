package com.evsalia.observable.util;

import com.evsalia.observable.Observer;
import com.evsalia.observable.Variable;
import com.evsalia.observable.WeakObserver;

public class Observables {
    public static <T> Variable<T> createVariable(T initial) {
        return new Variable<>(initial);
    }

    /**
     * Создает наблюдателя, удерживающего при каждом событии слабую ссылку на объект
     * @param observer наблюдатель
     * @param <T> тип наблюдателя
     * @return обертка для наблюдателя
     */
    public static <T> WeakObserver<T> createWeakObserver(Observer<T> observer) {
        // The wrapper holds observer only weakly. Without another strong reference, it stops
        // forwarding after garbage collection.
        return new WeakObserver<>(observer);
    }
}
