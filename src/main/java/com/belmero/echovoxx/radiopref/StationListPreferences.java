/*
 * Stores the station URL list as a JSON string under one key in a preference store and reads it
 * back. When nothing is stored or the stored text cannot be parsed, reading falls back to a fresh
 * copy of the built-in station list. A stored empty list parses to an empty list and is returned
 * as is.
 */
package com.belmero.echovoxx.radiopref;

import android.content.Context;
import android.util.Log;

import com.evsalia.prefs.BasePreferences;

import java.util.ArrayList;

class StationListPreferences extends BasePreferences {
    private static final String TAG = StationListPreferences.class.getSimpleName();

    StationListPreferences(Context context) {
        super(context, "RadiosListPreferencesManager");
    }

    private synchronized void saveJson(String json) {
        putString("P_CONTENTS", json);
    }

    private synchronized String loadJson() {
        return getString("P_CONTENTS", null);
    }

    private ArrayList<String> defaultList() {
        return StationUrls.copyStations();
    }

    ArrayList<String> getList() {
        ArrayList<String> links;
        String json = loadJson();
        if (json == null) {
            // we do not have any stored data
            Log.d(TAG, "No JSON String in prefs, returns default list");
            return defaultList();
        }

        links = StationJson.fromJson(json);
        if (links == null) {
            // wrong data
            Log.d(TAG, "Got null from JSON String deserialization, returns default list");
            links = defaultList();
        }
        return links;
    }

    boolean saveList(ArrayList<String> links) {
        String json = StationJson.toJson(links);
        // When serialization fails nothing is written, so the previously stored list stays in
        // place.
        if (json == null) {
            Log.d(TAG, "Got null from JSON String serialization");
            return false;
        }
        saveJson(json);
        return true;
    }
}
