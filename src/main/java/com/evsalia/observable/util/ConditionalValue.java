package com.evsalia.observable.util;

import com.evsalia.observable.MutableValueBase;
import com.evsalia.observable.Settable;
import com.evsalia.observable.SettableBase;
import com.evsalia.observable.Value;
import com.evsalia.observable.ValueBase;

import java.util.concurrent.Callable;

/**
 * Работает подобно обычной переменной Value, но только в определенных условиях. Например, при какой-нибудь
 * активности. В остальное время значение сохраняется, но не посылается оповещение об изменении.
 * Когда условие выполнено, значение сохранится и при этом разошлется оповощение об изменении.
 * @param <T> тип значения
 */
public class ConditionalValue<T> extends MutableValueBase<T> {
    private final Object slotLock = new Object();                               // mutex для синхронизации внутренних действий
    private final ConditionalSlot slot = new ConditionalSlot();                 // Собственно, хранитель значения от ненужных оповещений
    /**
     * Checked on every setValue. A null condition, or one that throws, counts as false.
     */
    private final Callable<Boolean> condition;                                  // Условие для оповещения

    // Хранитель истинного значения, оповещающий только от имени внешнего объекта, а не от основного значения
    private final Settable<T> settable = new SettableBase<T>() {
        @Override
        public void setValue(T value) {
            synchronized (slotLock) {
                // Written directly, so observers of the stored value are not notified on this
                // path.
                slot.value = value;
            }
            
            ConditionalValue.this.value = value;
            ConditionalValue.this.notifyObservers();
        }
    };

    // Значение, которое передается всем автальным наблюдателям. Оно может передаваться как напрямую, так и контролироваться оповещением
    private volatile T value;

    public ConditionalValue(T value, Callable<Boolean> condition) {
        // The stored value always gets the initial value. The output stays null if the condition
        // is false now.
        this.slot.value = value;
        this.condition = condition;

        // Если условие работы уже сработало, то сохраняем значение на выход
        if (isEnabled()) {
            this.value = value;
        }
    }

    private boolean isEnabled() {
        boolean val = false;

        if (condition != null) {
            try {
                val = condition.call();
            } catch (Exception ex) {
            }
        }

        return val;
    }

    public Value<T> getStoredValue() {
        return slot;
    }

    @Override
    public void setValue(T value) {
        // Example: condition false, value 3, setValue(5). getValue still returns 3, getStoredValue
        // returns 5, and only slot observers are notified.
        if (isEnabled()) {
            this.value = value;
            notifyObservers();
        }
        // Slot observers run after the main observers, and they run while slotLock is held.
        slot.storeValue(value);
    }

    @Override
    public T getValue() {
        return value;
    }

    public Settable<T> getSettable() {
        return settable;
    }


    /**
     * Хранитель значения переменной. Он оповещает обработчики, когда значение изменилось, и при этом значение устанавливается извне
     */
    private final class ConditionalSlot extends ValueBase<T> {

        /**
         * Holds the latest value whatever the condition.
         */
        private T value;

        public void storeValue(T value) {
            synchronized (slotLock) {
                this.value = value;
                notifyObservers();
            }
        }

        @Override
        public T getValue() {
            return value;
        }
    }
}
