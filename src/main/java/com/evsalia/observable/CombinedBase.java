/*
 * Rebroadcasts any change of either of two source observables as a change of this object, leaving
 * subclasses to derive the output. Each source change fires one notification, so changing both
 * sources fires two.
 */
package com.evsalia.observable;

public abstract class CombinedBase<TIn1, TIn2, TOut> extends ObservableBase<TOut> {

    private final Observable<TIn1> firstSource;
    private final Observable<TIn2> secondSource;

    private final Observer<TIn1> firstListener;
    private final Observer<TIn2> secondListener;

    public CombinedBase(Observable<TIn1> input1, Observable<TIn2> input2) {
        this.firstSource = input1;
        this.secondSource = input2;

        firstListener = new Observer<TIn1>() {
            @Override
            public void onChanged(Observable<TIn1> source) {
                notifyObservers();
            }
        };

        secondListener = new Observer<TIn2>() {
            @Override
            public void onChanged(Observable<TIn2> source) {
                notifyObservers();
            }
        };

        // Sources get only weak wrappers; the listener fields are the strong references that keep
        // the callbacks working while this object lives.
        input1.addObserver(new WeakObserver<>(firstListener));
        input2.addObserver(new WeakObserver<>(secondListener));
    }

    public Observable<TIn1> getFirstSource() {
        return firstSource;
    }

    public Observable<TIn2> getSecondSource() {
        return secondSource;
    }
}
