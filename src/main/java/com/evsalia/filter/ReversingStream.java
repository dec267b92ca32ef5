/*
 * Delivers a source backwards: each read fetches the chunk of frames that ends where the previous
 * chunk began, counting back from the end, then reverses the frame order inside the buffer. Its
 * own position counts frames already delivered from the end, and the wrapped source is
 * repositioned before every read.
 */
package com.evsalia.filter;

import com.evsalia.audio.player.AudioSource;

public class ReversingStream implements AudioSource {
    private final AudioSource source;
    /**
     * Bytes per frame, e.g. 2 channels at 16 bits gives 4; whole frames are swapped, so the bytes
     * within a frame keep their order.
     */
    private final int blockSize;
    private long position;

    public ReversingStream(AudioSource source) {
        position = 0;
        this.source = source;
        blockSize = source.getChannels() * source.getBitsPerSample() / 8;
    }

    private final static void reverseBlocks(byte[] buf, int length, int blockSize) {
        int half = length / 2;
        // Swaps frames inward from both ends; length 12 with blockSize 4 swaps the frames at 0 and
        // 8 and leaves the middle one in place.
        for (int i = 0, j = length - blockSize; i < half; i += blockSize, j -= blockSize) {
            for (int k = 0; k < blockSize; ++k) {
                byte temp = buf[i + k];
                buf[i + k] = buf[j + k];
                buf[j + k] = temp;
            }
        }
    }

    @Override
    public int read(byte[] buffer, int frameCount) {
        // With 1000 frames, position 0 and frameCount 256 this is 744, so frames 744 to 999 are
        // read and the next read starts at 488.
        long newPosition = source.getFrameCount() - position - frameCount;
        // Near the start the read is shortened by the overshoot and begins at 0, e.g. 1000 frames,
        // position 900, frameCount 256 gives 100 from 0.
        if (newPosition < 0) {
            frameCount += newPosition;
            newPosition = 0;
        }
        source.setPosition(newPosition);
        int readBytes = source.read(buffer, frameCount < 0 ? 0 : frameCount);

        if (readBytes < 0) { // конец потока
            position = getFrameCount();
        } else {
            reverseBlocks(buffer, readBytes, blockSize);
            position += readBytes / blockSize;
        }
        return readBytes;
    }

    @Override
    public long getPosition() {
        return position;
    }

    @Override
    public void setPosition(long position) {
        this.position = position;
    }

    @Override
    public int getChannels() {
        return source.getChannels();
    }

    @Override
    public int getSampleRate() {
        return source.getSampleRate();
    }

    @Override
    public int getBitsPerSample() {
        return source.getBitsPerSample();
    }

    @Override
    public long getFrameCount() {
        return source.getFrameCount();
    }

    @Override
    public void close() {
        source.close();
    }

    /**
     * The source the stream was created from.
     */
    public AudioSource getSource() {
        return source;
    }
}
