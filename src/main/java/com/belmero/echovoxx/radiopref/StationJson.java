/*
 * Converts between a list of URL strings and a JSON object holding a single links array; for
 * example, two URLs a and b become {"links":["a","b"]}. Both directions catch any error, log it as
 * a warning and return null, so callers test for null instead of catching.
 */
package com.belmero.echovoxx.radiopref;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StationJson {
    private static final String TAG = StationJson.class.getSimpleName();

    static String toJson(List<String> list) {
        try {
            JSONObject jobj = buildJsonObject(list);
            return jobj.toString();
        } catch (Throwable th) {
            Log.w(TAG, th);
            return null;
        }
    }

    static ArrayList<String> fromJson(String json) {
        try {
            return parseLinks(json);
        } catch (Throwable th) {
            Log.w(TAG, th);
            return null;
        }
    }

    private static ArrayList<String> parseLinks(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        // A missing links key, or a value that is not an array, throws, and fromJson turns that
        // into null.
        JSONArray jsonLinks = obj.getJSONArray("links");
        ArrayList<String> links = new ArrayList<String>(jsonLinks.length());
        for (int i = 0; i < jsonLinks.length(); ++i) {
            String link = jsonLinks.getString(i);
            links.add(link);
        }
        return links;
    }

    private static JSONObject buildJsonObject(List<String> list) throws JSONException {
        JSONObject obj = new JSONObject();
        JSONArray jsonLinks = new JSONArray();
        for (String link : list) {
            jsonLinks.put(link);
        }
        obj.put("links", jsonLinks);
        return obj;
    }
}
