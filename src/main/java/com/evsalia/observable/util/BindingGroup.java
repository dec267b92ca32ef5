package com.evsalia.observable.util;

import android.util.Pair;

import com.evsalia.observable.Observable;
import com.evsalia.observable.Observer;
import com.evsalia.observable.WeakObserver;

import java.util.ArrayList;

/**
 * Набор подписок. Удерживает наблюдателей, добавленных методом {#track} или {#bind}, а источникам
 * передает слабые обертки для них. При очистке удаляет эти обертки из источников рассылок.
 */
public class BindingGroup {

    /**
     * These strong references are what keep tracked observers alive, because sources get only weak
     * wrappers.
     */
    private final ArrayList<Observer<?>> observers = new ArrayList<>();
    private final ArrayList<Pair<WeakObserver, Observable>> bindings = new ArrayList<>();

    /**
     * Does not subscribe anything. The returned wrapper must be added by the caller, and clear
     * will not remove it from that source.
     */
    public <T> WeakObserver<T> track(Observer<T> observer) {
        observers.add(observer);
        return Observables.createWeakObserver(observer);
    }

    /**
     * Удаляем все существующие оповещающие элементы
     */
    public void clear() {
        // Once these references are dropped, wrappers from track stop forwarding after collection.
        observers.clear();
        for (Pair<WeakObserver, Observable> binding : bindings) {
            binding.second.removeObserver(binding.first);
        }
        bindings.clear();
    }

    public <T> void bind(Observer<T> observer, Observable<T> source) {
        WeakObserver<T> weakObserver = track(observer);
        // Recorded before subscribing, so clear can later remove this wrapper from source.
        bindings.add(new Pair<WeakObserver, Observable>(weakObserver, source));
        source.addObserver(weakObserver);
    }
}
