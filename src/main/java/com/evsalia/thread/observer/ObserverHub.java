/*
 * Keeps a list of observers and tells them of value changes. The list holds at most one
 * KeyedObserver per key, because registering a new one removes any with the same key. publish
 * first lets the subclass store the value via dispatch. It then calls onChanged with getValue() on
 * every observer except the one passed as cause.
 */
package com.evsalia.thread.observer;

import java.util.ArrayList;

public abstract class ObserverHub<T> {

    public interface Observer<IT> {

        void onChanged(IT value);
    }

    public abstract static class KeyedObserver<IT> implements Observer<IT> {

        final String key;

        public KeyedObserver(String key) {
            this.key = key;
        }
    }

    private final ArrayList<Observer<T>> observers;

    public ObserverHub() {
        observers = new ArrayList<>();
    }

    public void register(final KeyedObserver<T> observer) {
        final String key = observer.key;
        for (int i = 0; i < observers.size(); ++i) {
            final Observer<T> registered = observers.get(i);
            if (registered instanceof KeyedObserver) {
                final KeyedObserver<T> keyedObserver = (KeyedObserver<T>) registered;
                if (keyedObserver.key.equals(key)) {
                    // Stepping i back after the removal keeps the element that slides into slot i
                    // from being skipped.
                    observers.remove(i);
                    --i;
                }
            }
        }
        observers.add(observer);
    }

    protected abstract void dispatch(T newValue);

    public void publish(T newValue, Object cause) {
        dispatch(newValue);
        notifyObservers(cause);
    }

    public void push(T newValue) {
        publish(newValue, null);
    }


    protected void notifyObservers(Object cause) {
        for (Observer<T> o : observers) {
            // The check is by identity, so an observer that causes a change can pass itself and
            // skip its own notification.
            if (o != cause) {
                o.onChanged(getValue());
            }
        }
    }

    public abstract T getValue();
}
