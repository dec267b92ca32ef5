package com.evsalia.audio.player;

import android.util.Log;

import com.evsalia.audio.RecordingException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WavAudioSource implements AudioSource {
	private static class WavHeader {
		public final int channels;
		public final int sampleRate;
		public final int bitsPerSample;
		public final long dataOffset;

		public WavHeader(int channels, int sampleRate, int bitsPerSample, long dataOffset) {
			this.channels = channels;
			this.sampleRate = sampleRate;
			this.bitsPerSample = bitsPerSample;
			this.dataOffset = dataOffset;
		}
	}

	public final int channels;
	public final int sampleRate;
	public final int bitsPerSample;
	public final long dataSize;
	public final int bytesPerSecond;
	public final double durationSeconds;
	public final int bitsPerFrame;
	private static final String tag = WavAudioSource.class.getSimpleName();
	private RandomAccessFile file;
	private long position;
	private final long dataOffset;

	/**
	 * Any failure, including a bad header, becomes RecordingException("Invalid WAV file"). The
	 * header stream is always closed.
	 */
	public WavAudioSource(File file) throws RecordingException {
		InputStream inputStream = null;
		try {
			inputStream = new BufferedInputStream(new FileInputStream(file), 128);
			final WavHeader header = readHeader(inputStream);
			this.channels = header.channels;
			this.sampleRate = header.sampleRate;
			this.bitsPerSample = header.bitsPerSample;
			this.dataOffset = header.dataOffset;
			this.file = new RandomAccessFile(file, "r");
			final long fileSize = this.file.length();
			// The data runs from its chunk's start to the end of the file
			this.dataSize = fileSize >= dataOffset ? (fileSize - dataOffset) : 0;
			// Example: 44100 Hz, 2 channels, 16 bits gives 176400 bytes per second.
			this.bytesPerSecond = sampleRate * channels * bitsPerSample / 8;
			this.durationSeconds = this.dataSize / ((double) bytesPerSecond);
			this.bitsPerFrame = channels * bitsPerSample;
			this.position = 0;
			this.bytesPerFrame = bitsPerFrame / 8;
		} catch (Throwable t) {
			Log.w(tag, "failed opening file: " + file.getAbsolutePath());
			throw new RecordingException("Invalid WAV file", t);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Throwable ignored) {
				}
			}
		}
	}

	final int bytesPerFrame;

	@Override
	public int read(byte[] audioData, int numberOfFrames) {
		try {
			return readAt(audioData, position * bytesPerFrame, numberOfFrames * bytesPerFrame);
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Offset and length are in data bytes, with the data chunk's file offset added at seek.
	 * Returns -1 for a non-positive length or at the end. The offset is rounded down to a frame and the
	 * length to whole frames. Example: 4-byte frames, offset 10 and length 30 read 28 bytes from
	 * 8, leaving position at 9.
	 */
	public int readAt(byte[] audioData, long offsetBytes, int lengthBytes) throws IOException {
		if (lengthBytes <= 0) return -1;
		if ((offsetBytes + lengthBytes) > dataSize) {
			lengthBytes = (int) (dataSize - offsetBytes);
		}
		if (lengthBytes <= 0) return -1;
		long frameNumber = offsetBytes / bytesPerFrame;
		offsetBytes = frameNumber * bytesPerFrame;
		lengthBytes = (lengthBytes / bytesPerFrame) * bytesPerFrame;
		// Position advances by the frames requested here, before the buffer-size cap below.
		position = (offsetBytes + lengthBytes) / bytesPerFrame;
		this.file.seek(offsetBytes + dataOffset);
		int remain = lengthBytes;
		if (remain > audioData.length) {
			Log.w(tag, "Given buffer is too small");
			remain = audioData.length;
		}
		return file.read(audioData, 0, remain);
	}

	@Override
	public long getPosition() {
		return position;
	}

	@Override
	public void setPosition(long frameOffset) {
		this.position = frameOffset;
	}

	@Override
	public int getChannels() {
		return channels;
	}

	@Override
	public int getSampleRate() {
		return sampleRate;
	}

	@Override
	public int getBitsPerSample() {
		return bitsPerSample;
	}

	@Override
	public long getFrameCount() {
		return dataSize / bytesPerFrame;
	}

	@Override
	public void close() {
		if (file != null) {
			try {
				file.close();
			} catch (Throwable ignored) {
			}
		}
	}

	/**
	 * Reads the 44-byte header in little-endian, skipping chunks before the data chunk. Non-PCM
	 * format or a non-positive data size throws.
	 */
	private static WavHeader readHeader(InputStream inputStream) throws Exception {
		final ByteBuffer buffer = ByteBuffer.allocate(44);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		inputStream.read(buffer.array(), buffer.arrayOffset(), buffer.capacity());
		((Buffer) buffer).rewind();
		((Buffer) buffer).position(buffer.position() + 20);
		int audioFormat = buffer.getShort(); // 22
		if (audioFormat != 1) {
			throw new Exception("non-linear pcm");
		}
		final int channels = buffer.getShort(); // 24
		final int sampleRate = buffer.getInt(); // 28
		((Buffer) buffer).position(buffer.position() + 6); // skip byte rate (uint32) + block align (uint16)
		final int bitsPerSample = buffer.getShort(); // 36

		// Find "data" chunk and skip non-data chunks (like "fact", "LIST", etc.)
		long dataOffset = 44;
		for (; ; ) {
			int chunkTypeId = buffer.getInt();
            if (chunkTypeId == 0x61746164) { // "data" chunk little endian
                break;
			}
			Log.d(tag, "Skipping non-data chunk");
			// The next 8 bytes are read into the buffer start, so the loop reads the id and size
			// of the following chunk.
			final int chunkSize = buffer.getInt();
			for (long left = chunkSize; left > 0; ) {
				left -= inputStream.skip(left);
			}
			dataOffset += chunkSize + 8;
			((Buffer) buffer).rewind();
			inputStream.read(buffer.array(), buffer.arrayOffset(), 8);
			((Buffer) buffer).rewind();
		}
		final int dataSize = buffer.getInt();
		if (dataSize <= 0) {
			throw new Exception("empty wav file");
		}
		return new WavHeader(channels, sampleRate, bitsPerSample, dataOffset);
	}
}
