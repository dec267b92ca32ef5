/*
 * Keeps the station list in memory, loaded once from StationListPreferences and saved in full
 * after each change. Every method synchronizes on the instance, so the editing screen and the
 * playback pick through RadioPrefs can share one list.
 */
package com.belmero.echovoxx.radiopref;

import android.content.Context;

import java.util.ArrayList;
import java.util.Random;

class StationList {
    private final StationListPreferences store;
    private ArrayList<String> stations;

    StationList(Context context) {
        store = new StationListPreferences(context);
        stations = store.getList();
    }

    synchronized int size() {
        return stations.size();
    }

    synchronized String get(int index) {
        return stations.get(index);
    }

    /**
     * Empty gives null, one entry gives index 0 without using random, and otherwise the pick is
     * uniform: a size of 3 draws nextInt(3), which is 0, 1 or 2.
     */
    synchronized String pick(Random random) {
        final int size = size();
        if (size <= 0) {
            return null;
        } else if (size == 1) {
            return get(0);
        } else {
            return get(random.nextInt(size));
        }
    }

    synchronized void set(int index, String value) {
        stations.set(index, value);
        store.saveList(stations);
    }

    synchronized void add(String value) {
        stations.add(value);
        store.saveList(stations);
    }

    /**
     * Copies the input, so later changes to the caller's list do not affect the stored one.
     */
    synchronized void replaceAll(ArrayList<String> items) {
        this.stations = new ArrayList<String>(items);
        store.saveList(stations);
    }

    /**
     * Returns an independent copy that callers can change without touching the stations.
     */
    synchronized ArrayList<String> copy() {
        return new ArrayList<String>(stations);
    }

    synchronized void remove(int index) {
        stations.remove(index);
        store.saveList(stations);
    }
}
