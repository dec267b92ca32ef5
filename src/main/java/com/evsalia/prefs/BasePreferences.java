/*
 * Wraps one SharedPreferences store, either the app's default store or a named private one, and
 * gives subclasses typed read and write helpers. The put helpers first compare the new value with
 * the stored one. They open an editor and commit only when the key is missing or the value
 * differs, so writing the same value again costs no disk write. Writes use commit, so they finish
 * before the call returns.
 */
package com.evsalia.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

@SuppressLint("CommitPrefEdits")
public class BasePreferences {

	protected final Context context;
	protected final SharedPreferences prefs;

	/**
	 * Keeps the application context rather than the passed one, so the store does not hold on to a
	 * shorter-lived context.
	 */
	public BasePreferences(Context context, String name) {
		this.context = context.getApplicationContext();
		// A null name selects the default shared preferences; any other name opens a private file
		// of that name.
		if (name == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        } else {
            prefs = this.context.getSharedPreferences(name, Context.MODE_PRIVATE);
        }
	}

	protected float getFloat(String key, float defaultValue) {
		return prefs.getFloat(key, defaultValue);
	}

	protected String getString(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}

	protected void putInt(String key, int value) {
		// The fallback value + 1 can never equal value, so the comparison is false only for a real
		// stored match. At Integer.MAX_VALUE it wraps to MIN_VALUE, which still differs. Example:
		// stored 5, value 5 skips the commit.
		if (!prefs.contains(key) || prefs.getInt(key, value + 1) != value) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);
            editor.commit();
        }
	}

	protected boolean getBoolean(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}

	protected void putFloat(String key, float value) {
		// The fallback is chosen to differ from value: MIN_VALUE normally, or 0 when value itself
		// is MIN_VALUE. A NaN value never compares equal, so it is written on every call.
		if (!prefs.contains(key) || prefs.getFloat(key, value == Float.MIN_VALUE ? 0f : Float.MIN_VALUE) != value) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat(key, value);
            editor.commit();
        }
	}

	protected void putString(String key, String value) {
		// A null value always takes this branch and removes the key instead of storing it.
		if (!prefs.contains(key) || value == null || !value.equals(prefs.getString(key, null))) {
            SharedPreferences.Editor editor = prefs.edit();
            if (value == null) {
                editor.remove(key);
            } else {
                editor.putString(key, value);
            }
            editor.commit();
        }
	}

	protected void putBoolean(String key, boolean value) {
		if (!prefs.contains(key) || prefs.getBoolean(key, value) != value) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, value);
            editor.commit();
        }
	}
}
