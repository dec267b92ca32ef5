/*
 * Converts between PCM frame counts, byte counts and seconds for an AudioSource. Duration is total
 * bytes (frames times bytes per frame) divided by bytes per second, and a position is that
 * duration scaled by the fraction of frames already played.
 */
package com.evsalia.audio.player;

public class AudioMath {
	public static double getDurationSeconds(AudioSource audioSource) {
		long totalBytes = getTotalBytes(audioSource);
		return bytesToSeconds(audioSource.getSampleRate(), audioSource.getChannels(), audioSource.getBitsPerSample(), totalBytes);
	}

	public static double getPositionSeconds(AudioSource audioSource, long positionInFrames) {
		final long totalFrames = audioSource.getFrameCount();
		final double duration = getDurationSeconds(audioSource);
		return framesToSeconds(positionInFrames, totalFrames, duration);
	}

	public static float pow2(float value) {
		// e^(ln 2 · x) equals 2^x, so 3 gives about 8 and -1 gives about 0.5.
		return (float) Math.exp(0.6931472f * value);
	}

	public static int bytesPerSecond(int sampleRate, int channels, int bitsPerSample) {
		// Bits are divided by 8 before multiplying. For example, 44100 Hz, 2 channels and 16 bits
		// give 176400. A zero result makes bytesToSeconds divide a double by zero.
		return sampleRate * channels * (bitsPerSample / 8);
	}

	public static double bytesToSeconds(int sampleRate, int channels, int bitsPerSample, long bytes) {
		return ((double)bytes) / bytesPerSecond(sampleRate, channels, bitsPerSample);
	}

	/**
	 * Positions past the end give the full duration, and totalFrames <= 0 gives 0. Example: 50 of
	 * 200 frames over 10 s gives 2.5.
	 */
	public static double framesToSeconds(long positionFrames, long totalFrames, double duration) {
		double value = 0;
		if (totalFrames > 0) {
			value = 1;
			if (positionFrames <= totalFrames) {
				value = ((double)positionFrames)/totalFrames;
				// The clamp only acts on negative positions here, since larger ones skip this
				// branch.
				if (value < 0) value = 0; else if (value > 1) value = 1;
			}
			value *= duration;
		}
		return value;
	}

	public static long getTotalBytes(AudioSource audioSource) {
		return audioSource.getFrameCount() * getBytesPerFrame(audioSource);
	}

	public static int getBytesPerFrame(AudioSource audioSource) {
		// Channels times bits is taken before dividing by 8, so the rounding can differ from
		// bytesPerSecond.
		return audioSource.getChannels() * audioSource.getBitsPerSample() / 8;
	}
}
