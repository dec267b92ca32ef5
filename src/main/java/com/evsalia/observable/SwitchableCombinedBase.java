/*
 * Like a fixed two-source combination, but either source can be replaced or set to null at run
 * time. Each switch subscribes a fresh weakly held listener and notifies this object's observers.
 * Overwriting the listener field drops the only strong reference to the old listener, so the old
 * source stops forwarding once that listener is collected.
 */
package com.evsalia.observable;

public abstract class SwitchableCombinedBase<TIn1, TIn2, TOut> extends ObservableBase<TOut> {

    private Observable<TIn1> firstSource;
    private Observable<TIn2> secondSource;

    private Observer<TIn1> firstListener;
    private Observer<TIn2> secondListener;

    public SwitchableCombinedBase(Observable<TIn1> input1, Observable<TIn2> input2) {
        setFirstSource(input1);
        setSecondSource(input2);
    }

    public synchronized void setFirstSource(Observable<TIn1> source) {
        this.firstSource = source;

        firstListener = new Observer<TIn1>() {
            @Override
            public void onChanged(Observable<TIn1> source) {
                notifyObservers();
            }
        };

        // A null source is stored, but nothing is subscribed.
        if (source != null) {
            source.addObserver(new WeakObserver<>(firstListener));
        }

        // Observers hear of the switch, since the output may now differ; during construction the
        // list is still empty.
        notifyObservers();
    }

    public synchronized void setSecondSource(Observable<TIn2> source) {
        this.secondSource = source;

        secondListener = new Observer<TIn2>() {
            @Override
            public void onChanged(Observable<TIn2> source) {
                notifyObservers();
            }
        };

        if (source != null) {
            source.addObserver(new WeakObserver<>(secondListener));
        }

        notifyObservers();
    }

    public Observable<TIn1> getFirstSource() {
        return firstSource;
    }

    public Observable<TIn2> getSecondSource() {
        return secondSource;
    }
}
