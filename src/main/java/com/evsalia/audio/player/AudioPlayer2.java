/*
 * Plays a block of 16-bit PCM samples on a streaming AudioTrack. The calling thread is blocked for
 * about the clip's length, and the track is released afterwards.
 */
package com.evsalia.audio.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.evsalia.audio.RecordingException;

public class AudioPlayer2 {

	public static double getDurationSeconds(int sampleRate, int channels, short[] data) {
		// The samples are interleaved, so the frame count is length divided by channels. For
		// example, 88200 shorts in stereo at 44100 Hz last 1 s.
		return ((double) data.length) / (sampleRate * channels);
	}

	public static void play(int sampleRate, int channels, short[] data, float gain, int auxEffectId) throws RecordingException {
		final double durationSeconds = getDurationSeconds(sampleRate, channels, data);

		final int channelConfig = (channels == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
		// This throws before any track is created, so only 1 or 2 channels reach AudioTrack.
		if (channels != 1 && channels != 2) {
			throw new RecordingException("Only mono/stereo wav file may be played.");
		}
		final int minSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
		AudioTrack player = null;
		try {
			player = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
			player.setStereoVolume(gain, gain);
			player.attachAuxEffect(auxEffectId);
			player.setAuxEffectSendLevel(1.0f);
			player.play();
			player.write(data, 0, data.length);
			// The wait is clamped to 24 ms–10 s. A 0.01 s clip waits 24 ms, and a 30 s clip waits
			// 10 s before release.
			final long waitMillis = Math.min(Math.max(Math.round(durationSeconds * 1000), 24), 10000);
			try {
				Thread.sleep(waitMillis);
			} catch (Throwable ignored) {
			}
		} finally {
			// Releasing in finally frees the track even when a setter or play throws.
			if (player != null) {
				try {
					player.release();
				} catch (Exception ignored) {
				}
			}
		}
	}
}
