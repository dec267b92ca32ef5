package com.belmero.echovoxx.settings;

/**
 * Typed handle for a setting. Only the string is used for lookup, and T acts only at compile time.
 */
public class SettingKey<T> {
    private final String key;

    public SettingKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
