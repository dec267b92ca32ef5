/*
 * A list whose removed entries become null slots. Their indexes are queued and filled by later
 * adds before the list grows, so the list never shrinks and size counts empty slots too.
 */
package com.belmero.audio;

import java.util.ArrayList;
import java.util.LinkedList;

class RingBuffer<T> {
    private final ArrayList<T> items;
    private final LinkedList<Integer> freeSlots;

    RingBuffer() {
        items = new ArrayList<T>();
        freeSlots = new LinkedList<Integer>();
    }

    RingBuffer(ArrayList<T> items) {
        this.items = items;
        freeSlots = new LinkedList<Integer>();
    }

    private T find(int index, boolean take) {
        int size = items.size();
        if (size <= 0) {
            return null;
        }
        // Lookup starts at index modulo size and scans forward, wrapping once. For example, size 4
        // and index 6 checks 2, 3, 0 and 1, and returns null if all are empty.
        int pos = index % size;
        int start = pos;
        do {
            T item = items.get(pos);
            if (item != null) {
                if (take) {
                    freeSlots.add(pos);
                    items.set(pos, null);
                }
                return item;
            }
            pos++;
            pos = pos % size;
        } while (pos != start);
        return null;
    }

    private Integer nextFreeSlot() {
        while (!freeSlots.isEmpty()) {
            Integer slot = freeSlots.removeFirst();
            // Queued indexes that lie beyond the current end of the list are dropped rather than
            // reused.
            if (slot < items.size()) {
                return slot;
            }
        }
        return null;
    }

    int size() {
        return items.size();
    }

    T peek(int index) {
        return find(index, false);
    }

    void add(T item) {
        Integer freeSlot = nextFreeSlot();
        if (freeSlot != null) {
            items.set(freeSlot, item);
        } else {
            items.add(item);
        }
    }

    T take(int index) {
        return find(index, true);
    }

    //Return all non-null items
    public ArrayList<T> toList() {
        ArrayList<T> list = new ArrayList<T>(items.size());
        for (T item : items) {
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }
}
