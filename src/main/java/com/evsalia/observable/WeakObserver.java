/*
 * Forwards notifications to a weakly held observer; once that observer is collected, the next
 * notification makes the source drop this wrapper after the current round.
 */
package com.evsalia.observable;

import java.lang.ref.WeakReference;

public class WeakObserver<T> implements Observer<T> {

    private final WeakReference<Observer<T>> ref;

    public WeakObserver(Observer<T> observer) {
        ref = new WeakReference<>(observer);
    }

    @Override
    public void onChanged(Observable<T> source) {
        Observer<T> observer = ref.get();
        if (observer != null) {
            observer.onChanged(source);
        } else {
            // Удаляемся
            source.addPostObserver(this);
        }
    }
}
