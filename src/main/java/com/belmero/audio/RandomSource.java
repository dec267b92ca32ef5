/*
 * Hands out Random instances made from one shared seed generator, adding a rising counter to each
 * seed.
 */
package com.belmero.audio;

import java.util.Random;

final class RandomSource {
    private static final RandomSource INSTANCE = new RandomSource();
    private final Random random = new Random();
    private int counter = 0;

    private RandomSource() {
    }

    final static RandomSource get() {
        return INSTANCE;
    }

    synchronized Random next() {
        return new Random(random.nextLong() + (++counter));
    }
}
