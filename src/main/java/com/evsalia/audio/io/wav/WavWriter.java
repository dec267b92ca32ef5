/*
 * Records PCM into a WAV file in two phases. Each write copies its chunk into a queue, and a
 * dedicated thread drains that queue into the raw side file. close stops that thread, reads the
 * raw file's length to build the header, and copies the header and then the data into the WAV
 * file. Calls must run in this order: constructor, start, any number of writes, close, then finish
 * with the outcome. The writer thread's first IOException is shared through a volatile field and
 * rethrown to the caller.
 */
package com.evsalia.audio.io.wav;

import com.evsalia.recording.PendingWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Appends PCM chunks to a raw side file on its own thread, and on close writes the WAV file: the
 * 44-byte PCM header followed by the raw data. The raw file is then removed.
 */
public class WavWriter implements PendingWriter {
	// Queued by close; the writer thread stops when it takes this very array.
	private static final byte[] END = new byte[0];

	private final File wavOut;
	private final File rawTemp;
	private final int bufferSize;
	private final int sampleRate;
	private final int channels;
	private final byte bits;
	private final OutputStream raw;
	/**
	 * The queue is unbounded, so write never blocks the caller. Chunks come out in FIFO order, so
	 * the END that close queues comes after every earlier chunk.
	 */
	private final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
	private final Thread thread;
	// The first failure of the writer thread; later chunks are dropped and write and close throw it.
	private volatile IOException failure;

	/**
	 * Creates (or empties) the raw file at once; bufferSize is the buffer of the file streams.
	 */
	public WavWriter(File wavOut, File rawTemp, int bufferSize, int sampleRate, int channels, byte bits) throws IOException {
		this.wavOut = wavOut;
		this.rawTemp = rawTemp;
		this.bufferSize = bufferSize;
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.bits = bits;
		// Opening the file here truncates any leftover raw file, and a failure to create it is
		// thrown from the constructor.
		this.raw = new BufferedOutputStream(new FileOutputStream(rawTemp), bufferSize);
		// The thread is only created here. start must run before close, because join on a thread
		// that never started returns at once and raw is then never drained or closed.
		this.thread = new Thread(new Runnable() {
			@Override
			public void run() {
				drain();
			}
		}, WavWriter.class.getSimpleName());
	}

	public void start() {
		thread.start();
	}

	/**
	 * Queues a copy of the chunk, so the caller may reuse its buffer at once.
	 */
	public void write(byte[] data) throws IOException {
		// A failure recorded after this check does not stop this chunk from being queued; drain
		// discards it, and the error surfaces on a later write or on close.
		if (failure != null) {
			throw failure;
		}
		queue.add(data.clone());
	}

	/**
	 * Waits for the queued chunks to reach the raw file, then writes the WAV file from it and
	 * deletes the raw file.
	 */
	public void close() throws IOException, InterruptedException {
		queue.add(END);
		// join waits for every queued chunk and for drain's finally block, so raw is closed and
		// flushed before rawTemp.length() is read.
		thread.join();
		if (failure != null) {
			throw failure;
		}
		// Example: one second of 16-bit mono at 8000 Hz is 16000 bytes, which gives a 16044-byte
		// WAV file.
		final long dataSize = rawTemp.length();
		final OutputStream out = new BufferedOutputStream(new FileOutputStream(wavOut), bufferSize);
		try {
			out.write(header(dataSize));
			final InputStream in = new BufferedInputStream(new FileInputStream(rawTemp), bufferSize);
			try {
				final byte[] buffer = new byte[bufferSize];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
		} finally {
			out.close();
		}
		// This is reached only when the copy succeeded. If anything above throws, the raw file
		// stays until finish(false) deletes it.
		rawTemp.delete();
	}

	/**
	 * A failed recording is not kept: both files are deleted. On success the WAV file stays as
	 * close wrote it.
	 */
	@Override
	public void finish(boolean success) {
		if (!success) {
			wavOut.delete();
			rawTemp.delete();
		}
	}

	/**
	 * Runs on the writer thread until END; the raw file is closed on the way out.
	 */
	private void drain() {
		try {
			for (; ; ) {
				final byte[] chunk = queue.take();
				// This is an identity comparison. Every chunk from write is a clone, so even an
				// empty chunk is a different array and never ends the loop.
				if (chunk == END) {
					break;
				}
				// After the first failure, chunks are still taken so the loop can reach END, but
				// they are discarded.
				if (failure == null) {
					try {
						raw.write(chunk);
					} catch (IOException e) {
						failure = e;
					}
				}
			}
		} catch (InterruptedException ignored) {
		} finally {
			// Closing flushes the buffered stream. An error here is recorded only if nothing
			// failed earlier, so the first error is the one reported.
			try {
				raw.close();
			} catch (IOException e) {
				if (failure == null) {
					failure = e;
				}
			}
		}
	}

	/**
	 * The canonical 44-byte header, little-endian: RIFF, fmt chunk for PCM (format 1), data chunk.
	 */
	private byte[] header(long dataSize) {
		// Example: 2 channels at 16 bits give a blockAlign of 4, and at 44100 Hz the byte rate is
		// 176400.
		final int blockAlign = channels * bits / 8;
		final ByteBuffer buffer = ByteBuffer.allocate(44);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(new byte[]{'R', 'I', 'F', 'F'});
		// The RIFF size counts everything after this field: the remaining 36 header bytes plus the
		// data.
		buffer.putInt((int) (36 + dataSize));
		buffer.put(new byte[]{'W', 'A', 'V', 'E'});
		buffer.put(new byte[]{'f', 'm', 't', ' '});
		buffer.putInt(16); // fmt chunk size
		buffer.putShort((short) 1); // PCM
		buffer.putShort((short) channels);
		buffer.putInt(sampleRate);
		buffer.putInt(sampleRate * blockAlign); // byte rate
		buffer.putShort((short) blockAlign);
		buffer.putShort(bits);
		buffer.put(new byte[]{'d', 'a', 't', 'a'});
		buffer.putInt((int) dataSize);
		return buffer.array();
	}
}
