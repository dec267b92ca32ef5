/*
 * Widens the wrapped source's 8-bit samples to 16 bits in the caller's buffer after each read and
 * reports 16 bits per sample. Position, frame count, format and close pass straight to the wrapped
 * source, since the number of frames does not change.
 */
package com.evsalia.filter;

import com.evsalia.audio.player.AudioSource;

/*
 * Обертка над источником: превращает 8-битный PCM поток
 * в 16-битный, расширяя каждый сэмпл до двух байт.
*/
public class ByteExpander implements AudioSource {
    private final AudioSource source;

    public ByteExpander(AudioSource source) {
        this.source = source;
    }

    // превращает 8-битные беззнаковые сэмплы в 16-битные знаковые
    private final static void expand(byte[] buf, int length) {
        int curVal;
        // Runs from the last byte down because sample i is written to 2i and 2i+1, never below i,
        // so no unread byte is overwritten; the buffer must hold twice length bytes.
        for (int i = length - 1; i >= 0; i--)   {
            curVal = (buf[i] << 8) - 128*255;
            buf[i*2] = (byte) (curVal & 0xFF);
            buf[i*2+1] = (byte) ((curVal & 0xFF00) >> 8);
        }
    }

    @Override
    public int read(byte[] buffer, int frameCount) {
        int readBytes = source.read(buffer, frameCount);
        // A negative count goes back to the caller unexpanded and undoubled.
        if (readBytes >= 0) {
            // каждый прочитанный байт превращается в два
            expand(buffer, readBytes);
            readBytes *= 2;
        }

        return readBytes;
    }

    @Override
    public long getPosition() {
        return source.getPosition();
    }

    @Override
    public void setPosition(long position) {
        source.setPosition(position);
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
        return 16;
    }

    @Override
    public long getFrameCount() {
        return source.getFrameCount();
    }

    @Override
    public void close() {
        source.close();
    }
}
