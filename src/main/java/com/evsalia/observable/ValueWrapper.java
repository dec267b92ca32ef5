/*
 * Read-only view of another value: reads go straight to the source, and each source change is
 * rebroadcast to this wrapper's observers. The listener field keeps the weakly held callback
 * alive.
 */
package com.evsalia.observable;

public class ValueWrapper<T> extends ObservableBase<T> implements Value<T> {

    private final Value<T> source;
    private final Observer<T> listener;

    public ValueWrapper(Value<T> source) {
        this.source = source;

        listener = new Observer<T>() {
            @Override
            public void onChanged(Observable<T> source) {
                notifyObservers();
            }
        };
        source.addObserver(new WeakObserver<>(listener));
    }

    @Override
    public T getValue() {
        return source.getValue();
    }
}
