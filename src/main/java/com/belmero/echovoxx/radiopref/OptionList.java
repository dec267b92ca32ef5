/*
 * Holds an ordered list of integer choices plus a formatter that turns each one into a label.
 * labels() builds the array an item dialog shows, and valueAt maps a clicked position back to its
 * value, so both depend on the same insertion order.
 */
package com.belmero.echovoxx.radiopref;

import java.util.ArrayList;

final class OptionList {
    private static final class OptionEntry {
        final int value;

        OptionEntry(int value) {
            this.value = value;
        }
    }

    private final ArrayList<OptionEntry> options = new ArrayList<OptionEntry>();
    private final ValueFormatter formatter;

    OptionList(ValueFormatter formatter) {
        this.formatter = formatter;
    }

    OptionList(final int[] values, final ValueFormatter formatter) {
        this(formatter);
        for (int value : values) {
            add(value);
        }
    }

    /**
     * Positions match the indexes of labels(); a position outside 0..size-1 makes ArrayList throw
     * IndexOutOfBoundsException.
     */
    int valueAt(int which) {
        return options.get(which).value;
    }

    CharSequence[] labels() {
        final CharSequence[] result = new CharSequence[options.size()];
        for (int index = 0; index < options.size(); index += 1) {
            result[index] = format(options.get(index).value);
        }
        return result;
    }

    void add(int value) {
        options.add(new OptionEntry(value));
    }

    String format(int value) {
        return formatter.format(value);
    }

    interface ValueFormatter {
        String format(int value);
    }
}
