package com.evsalia.audio.player;

public class AudioMath {
	public static double getDurationSeconds(AudioSource audioSource) {
		long totalBytes = getTotalBytes(audioSource);
		return bytesToSeconds(audioSource.getSampleRate(), audioSource.getChannels(), audioSource.getBitsPerSample(), totalBytes);
	}

	public static double getProgressFraction(AudioSource audioSource, long positionInFrames) {
		final long totalFrames = audioSource.getFrameCount();
		final double duration = getDurationSeconds(audioSource);
		return scaledFraction(positionInFrames, totalFrames, duration);
	}

	/**
	 * exp(ln 2 * x) equals 2^x: pow2(1) = 2 and pow2(-1) = 0.5.
	 */
	public static float pow2(float value) {
		return (float) Math.exp(0.6931472f * value);
	}

	/**
	 * Gives bytes per second of audio. Example: 44100 Hz, 2 channels, 16 bits gives 176400.
	 */
	public static int frameBytes(int sampleRate, int channels, int bitsPerSample) {
		return sampleRate * channels * (bitsPerSample / 8);
	}

	public static double bytesToSeconds(int sampleRate, int channels, int bitsPerSample, long bytes) {
		return ((double)bytes) / frameBytes(sampleRate, channels, bitsPerSample);
	}

	/**
	 * Returns seconds, not a fraction. Positions past the end give the full duration, and timeEnd
	 * <= 0 gives 0. Example: 50 of 200 frames over 10 s gives 2.5.
	 */
	public static double scaledFraction(long timeFrames, long timeEnd, double duration) {
		double value = 0;
		if (timeEnd > 0) {
			value = 1;
			if (timeFrames <= timeEnd) {
				value = ((double)timeFrames)/timeEnd;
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
		return audioSource.getChannels() * audioSource.getBitsPerSample() / 8;
	}
}
