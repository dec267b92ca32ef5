/*
 * Holds one float whose reads and writes are synchronized on the instance, so threads share the
 * latest value.
 */
package com.belmero.echovoxx.util;

public class FloatValue {
    public FloatValue(float value) { this.value = value; }
    private float value;
    public synchronized float getValue() {
        return value;
    }

    public synchronized void setValue(float value) {
        this.value = value;
    }
}
