/*
 * Passes each change to onValue; sources that are not Value make the cast throw.
 */
package com.evsalia.observable;

public abstract class ValueObserverBase<T> implements Observer<T> {

    public abstract void onValue(Value<T> source);

    @Override
    public void onChanged(Observable<T> source) {
        onValue((Value<T>)source);
    }
}
