/*
 * Callback that each notification runs, given the notifying observable.
 */
package com.evsalia.observable;

public interface Observer<T> {
    void onChanged(Observable<T> source);
}
