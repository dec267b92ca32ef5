/*
 * Pairs a string key with a typed default value, both fixed at construction and exposed read-only.
 */
package com.belmero.echovoxx.settings;

public class SettingKey<T> {
    private final String key;
    private final T defaultValue;

    public SettingKey(String key, T defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String getKey() {
        return key;
    }

    public T getDefault() {
        return defaultValue;
    }
}
