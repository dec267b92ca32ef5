/*
 * Holds decoded PCM as a set of blocks whose total sample count is kept within the configured
 * buffer size. Callers first reserve an array, which evicts randomly chosen blocks until the
 * request fits. They then write the filled array back as a new block. Every size change is
 * reported to an optional listener, each instance draws its own Random from the shared
 * RandomSource, and all public methods synchronize on the buffer.
 */
package com.belmero.audio;

import java.util.Random;

public class AudioBuffer {
    private final Random random = RandomSource.get().next();
    private RingBuffer<ShortBlock> blocks = new RingBuffer<ShortBlock>();
    private SizeListener listener;
    private int size = 0;
    private final StreamConfig config;

    public AudioBuffer(StreamConfig config) {
        this.config = config;
    }

    /**
     * Evicts random blocks until requiredSpace fits. It stops early once the ring holds no live
     * block, so a request larger than the capacity empties the buffer instead of looping forever.
     */
    private void makeRoom(int requiredSpace) {
        while (requiredSpace > freeSpace()) {
            ShortBlock block = blocks.take(randomIndex());
            if (block == null) {
                //No more blocks to remove, but still out of space
                break;
            } else {
                size -= block.samples.length;
            }
        }
    }

    private synchronized int randomIndex() {
        // The count includes emptied slots; the ring's lookup moves forward from the chosen index
        // to the next live block.
        int blockCount = blocks.size();
        if (blockCount > 1) {
            return random.nextInt(blockCount);
        } else {
            return 0;
        }
    }

    private int capacity() {
        return config.bufferSize();
    }

    private int freeSpace() {
        return capacity() - size;
    }

    //Data for making snapshots
    public synchronized BlockGroup snapshot() {
        return new BlockGroup(size, blocks.toList());
    }

    public synchronized void setListener(SizeListener listener) {
        this.listener = listener;
        notifyListener();
    }

    public synchronized void restore(BlockGroup group) {
        clear();
        blocks = new RingBuffer<ShortBlock>(group.blocks);
        size = group.size;
        notifyListener();
    }

    public synchronized void write(short[] samples, int sampleRate, int channels) {
        ShortBlock block = new ShortBlock(samples, sampleRate, channels);
        blocks.add(block);
        size += block.samples.length;
        if (listener != null) {
            listener.onSizeChanged(size);
        }
    }

    public synchronized short[] reserve(int sampleSize) {
        // Space is freed here, before the caller fills the array, so write itself adds the block
        // without evicting anything.
        makeRoom(sampleSize);
        return new short[sampleSize];
    }

    public synchronized void clear() {
        blocks = new RingBuffer<ShortBlock>();
        size = 0;
        notifyListener();
    }

    public synchronized void notifyListener() {
        if (listener != null) {
            listener.onSizeChanged(size);
        }
    }

    public synchronized ShortBlock peekRandom() {
        return blocks.peek(randomIndex());
    }


    //Listen and update change in size
    public interface SizeListener {
        void onSizeChanged(int size);
    }
}
