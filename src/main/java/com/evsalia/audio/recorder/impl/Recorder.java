/*
 * Minimal start/stop contract that recording sessions implement.
 */
package com.evsalia.audio.recorder.impl;

public interface Recorder {
	void start();
	void stop();
}
