/*
 * Keeps a list of observers and calls each in turn, on this object's lock, whenever
 * notifyObservers runs. Observers passed to addPostObserver are removed from that list once the
 * round ends. This lets an observer ask for its own removal without altering the list mid-loop. A
 * notification started from inside another on the same object throws.
 */
package com.evsalia.observable;

import android.util.Log;

import java.util.ArrayList;

public abstract class ObservableBase<T> implements Observable<T> {

    /**
     * Each observer appears at most once; the key stored with it is the internal lock unless
     * addObserverWithKey is given another.
     */
    protected final ArrayList<Subscription<T>> observers = new ArrayList<>();
    protected final ArrayList<Observer<T>> postObservers = new ArrayList<>();

    private final Object lock = new Object();
    private boolean notifying = false;

    private static class Subscription<V> {
        public final Observer<V>    observer;
        public final Object         key;

        public Subscription(Observer<V> observer, Object key) {
            this.observer = observer;
            this.key = key;
        }
    }

    private synchronized void notifyPostObservers() {
        for (Observer<T> observer : postObservers) {
            removeObserver(observer);
        }
        postObservers.clear();
    }

    private void failOnRecursion() {
        RuntimeException ex = new RuntimeException("This observable value cannot be used with recursive changes");
        Log.e(getClass().getSimpleName(), ex.getMessage(), ex);
        throw ex;
    }

    @Override
    public void addObserver(Observer<T> observer) {
        addObserverWithKey(observer, lock);
    }

    /**
     * Duplicates are found by reference, so adding the same observer twice is a no-op, even with a
     * different key.
     */
    public synchronized void addObserverWithKey(Observer<T> observer, Object key) {
        // Не добавлять, если уж такой есть
        for (Subscription<T> rec : observers) {
            if (rec.observer == observer) {
                return;
            }
        }
        observers.add(new Subscription<>(observer, key));
    }

    @Override
    public synchronized void removeObserver(Observer<T> observer) {
        // Stops at the first match, which suffices because additions never create duplicates.
        ArrayList<Subscription<T>> observers = this.observers;
        for (int i = 0; i < observers.size(); i++) {
            // Рассчитываем только на прямое совпадение ссылок
            if (observers.get(i).observer == observer) {
                observers.remove(i);
                break;
            }
        }
    }

    @Override
    public synchronized void notifyObservers() {
        // Выбрасываем исключение при рекурсии
        if (notifying) {
            failOnRecursion();
        }

        // Synchronized methods are reentrant, so this flag is what catches a same-thread nested
        // call; finally clears it even when an observer throws.
        notifying = true;
        try {
            for (Subscription<T> rec : observers) {
                rec.observer.onChanged(this);
            }
            notifyPostObservers();
        } finally {
            notifying = false;
        }
    }

    @Override
    public synchronized void addPostObserver(Observer<T> observer) {
        postObservers.add(observer);
    }
}
