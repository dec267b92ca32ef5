/*
 * Frame-addressed PCM source that reads into byte buffers, seeks by frame and reports its format.
 */
package com.evsalia.audio.player;

public interface AudioSource {
	int read(byte[] dest, int frameCount);
	long getPosition();
	void setPosition(long frameOffset);
	int getChannels();
	int getSampleRate();
	int getBitsPerSample();
	long getFrameCount();
	void close();
}
