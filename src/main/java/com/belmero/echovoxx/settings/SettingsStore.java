/*
 * Keeps one process-wide registry of setting callbacks, keyed by each SettingKey's string. The
 * listen and supply methods wrap a listener or supplier in an entry and store it in its own map.
 * So one key string can have both a listener and a supplier, but a second registration of the same
 * kind for that key replaces the first. Map writes happen under the store's monitor, and bind lets
 * a caller register a group of callbacks while holding it.
 */
package com.belmero.echovoxx.settings;

import java.util.HashMap;

public class SettingsStore {

    public interface Binder {
        void bind(SettingsStore store);
    }

    public interface ValueListener<T> {
        void onChanged(T newValue);
        void onReset();
    }

    public interface ValueSupplier<T> {
        T getValue();
    }

    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static final SettingsStore INSTANCE = new SettingsStore();

    public static SettingsStore getInstance() { return INSTANCE; }

    private final HashMap<String, SupplierEntry<?>> suppliers = new HashMap<>();
    private final HashMap<String, ListenerEntry<?>> observers = new HashMap<>();

    private SettingsStore() {
    }

    private synchronized <T> void putObserver(SettingKey<T> key, ListenerEntry<T> observer) {
        observers.put(key.getKey(), observer);
    }

    private synchronized <T> void putSupplier(SettingKey<T> key, SupplierEntry<T> supplier) {
        suppliers.put(key.getKey(), supplier);
    }

    /**
     * The binder runs while this thread holds the store's lock; the nested put calls re-enter it,
     * while registrations from other threads wait until bind returns.
     */
    public synchronized void bind(Binder binder) {
        binder.bind(this);
    }

    public void listenFloat(SettingKey<Float> key, final ValueListener<Float> observer) {
        // The entry classes are abstract, so an empty anonymous subclass is created to instantiate
        // one.
        final ListenerEntry<Float> e = new ListenerEntry<Float>(observer) {
        };
        putObserver(key, e);
    }

    public void supplyFloat(SettingKey<Float> key, final ValueSupplier<Float> supplier) {
        final SupplierEntry<Float> e= new SupplierEntry<Float>(supplier) {
        };
        putSupplier(key, e);
    }

    public void listenString(SettingKey<String> key, final ValueListener<String> observer) {
        final ListenerEntry<String> e = new ListenerEntry<String>(observer) {
        };
        putObserver(key, e);
    }

    public void supplyString(SettingKey<String> key, final ValueSupplier<String> supplier) {
        final SupplierEntry<String> e= new SupplierEntry<String>(supplier) {
        };
        putSupplier(key, e);
    }

    public void listenBoolean(SettingKey<Boolean> key, final ValueListener<Boolean> observer) {
        final ListenerEntry<Boolean> e = new ListenerEntry<Boolean>(observer) {
        };
        putObserver(key, e);
    }

    public void supplyBoolean(SettingKey<Boolean> key, final ValueSupplier<Boolean> supplier) {
        final SupplierEntry<Boolean> e = new SupplierEntry<Boolean>(supplier) {
        };
        putSupplier(key, e);
    }

    private static abstract class ListenerEntry<T> {
        final ValueListener<T> listener;

        public ListenerEntry(ValueListener<T> listener) {
            this.listener = listener;
        }
    }

    private static abstract class SupplierEntry<T> {
        final ValueSupplier<T> supplier;

        public SupplierEntry(ValueSupplier<T> supplier) {
            this.supplier = supplier;
        }
    }
}
