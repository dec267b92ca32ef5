/*
 * Turns changes to an observable playback state into starting, pausing or stopping an AudioPlayer
 * built from the queued AudioSource. PLAYING with no handle builds a new player wired to the
 * shared gain, position, tempo, pitch and rate values and the error listener. PAUSED keeps the
 * handle, and STOPPED drops it. The handle is cleared by stop or by the player's finish callback.
 * The isStoppedCondition given to the position and scale values checks whether it is null.
 */
package com.evsalia.audio.player;

import com.evsalia.audio.ErrorListener;
import com.evsalia.audio.RecordingException;
import com.evsalia.observable.MutableValue;
import com.evsalia.observable.Settable;
import com.evsalia.observable.SwitchableCombinedValue;
import com.evsalia.observable.Value;
import com.evsalia.observable.util.ConditionalValue;
import com.evsalia.recorder.PlaybackState;

import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

public class PlaybackController {
	/**
	 * Held for each whole state dispatch in onChanged and while isStopped reads the handle.
	 */
	private final Object lock = new Object();
	private final com.evsalia.observable.util.BoundValue<PlaybackState> stateObservable;
	private final ConditionalValue<Long> positionObservable;
	private final MutableValue<Float> volumeObservable = com.evsalia.observable.util.Observables.createVariable(1f);
	private final SwitchableCombinedValue<Float, Float, Float> gainObservable;
	private final MutableValue<AudioSource> queueObservable = com.evsalia.observable.util.Observables.createVariable((AudioSource) null);
	private final ConditionalValue<Float> tempoScale;
	private final ConditionalValue<Float> pitchScale;
	private final ConditionalValue<Float> rateScale;
	/**
	 * True while no player handle exists, whether after stop or before the first play.
	 */
	private final Callable<Boolean> isStoppedCondition = new Callable<Boolean>() {
		public Boolean isStopped() {
			synchronized (lock) {
				return (playerHandle == null);
			}
		}

		@Override
		public Boolean call() {
			return isStopped();
		}
	};

	private MutableValue<ErrorListener> errorObservable = com.evsalia.observable.util.Observables.createVariable((ErrorListener) null);

	/**
	 * Play-state input of the current player. It stays set while paused and is null once stopped
	 * or finished.
	 */
	private volatile Settable<PlaybackState> playerHandle = null;
	/**
	 * Not cleared on stop, so runOnPlayer also checks playerHandle before using it.
	 */
	private volatile AudioPlayer currentPlayer = null;
	/**
	 * Fair lock guarding playerHandle. onChanged takes lock before play/stop/pause take
	 * handleLock, so keep that order.
	 */
	private final ReentrantLock handleLock = new ReentrantLock(true);

	public PlaybackController() {
		// Each state change is dispatched under lock, and states other than the three listed are
		// ignored.
		this.stateObservable = new com.evsalia.observable.util.BoundValue<PlaybackState>(PlaybackState.STOPPED) {
			@Override
			public void onChanged(PlaybackState playbackState) {
				synchronized (lock) {
					if (playbackState == PlaybackState.PLAYING) {
						play();
					} else if (playbackState == PlaybackState.STOPPED) {
						stop();
					} else if (playbackState == PlaybackState.PAUSED) {
						pause();
					}
				}
			}
		};
		this.positionObservable = new ConditionalValue<>(0L, isStoppedCondition);
		this.gainObservable = new SwitchableCombinedValue<Float, Float, Float>(volumeObservable, null) {
			// Volume times the optional second input, whose absence counts as 1. For example,
			// volume 0.5 with a second input of 0.8 gives 0.4.
			public Float compute() {
				float scale = 1f;
				final Value<Float> volumeScale = getSecondInput();
				if (volumeScale != null) {
					scale = volumeScale.getValue();
				}
				return getFirstInput().getValue() * scale;
			}

			@Override
			public Float getValue() {
				return compute();
			}
		};

		this.tempoScale = new ConditionalValue<>(1f, isStoppedCondition);
		this.pitchScale = new ConditionalValue<>(1f, isStoppedCondition);
		this.rateScale = new ConditionalValue<>(1f, isStoppedCondition);
	}

	/**
	 * Forwards the state to the live player and ignores errors it throws. With keepInstance false
	 * the handle is dropped, so the next PLAYING builds a new player.
	 */
	private void notifyState(PlaybackState state, boolean keepInstance) {
		handleLock.lock();
		try {
			if (playerHandle != null) {
				try {
					playerHandle.setValue(state);
				} catch (Throwable ignored) {
				}
				if (!keepInstance) {
					playerHandle = null;
				}
			}
		} finally {
			handleLock.unlock();
		}
	}

	private void play() {
		handleLock.lock();
		try {
			if (playerHandle == null) { // not playing
				// With an empty queue this returns null after reporting the error, and the state
				// is left as it is.
				AudioSource audioSource = nextTrack();
				if (audioSource == null) {
					return;
				}
				MutableValue<PlaybackState> state = stateObservable.getBinding();
				final AudioPlayer newPlayer = new AudioPlayer(
						audioSource,
						gainObservable,
						state,
						positionObservable.getSettable(),
						positionObservable.getStoredValue(),
						tempoScale.getSettable(),
						tempoScale.getStoredValue(),
						pitchScale.getSettable(),
						pitchScale.getStoredValue(),
						rateScale.getSettable(),
						rateScale.getStoredValue(),
						errorObservable);
				final Settable<PlaybackState> handle = newPlayer.getPlayState();
				// The handle is cleared only if it still belongs to this player, so a late finish
				// from an older player cannot drop a newer one.
				newPlayer.setFinishListener(new AudioPlayer.EndListener() {
					@Override
					public void onFinished(boolean stopped) {
						handleLock.lock();
						if (playerHandle == handle) {
							playerHandle = null;
						}
						handleLock.unlock();
					}
				});
				currentPlayer = newPlayer;
				playerHandle = handle;
			}

			// For a paused player kept from before, this same call resumes it.
			playerHandle.setValue(PlaybackState.PLAYING);
		} finally {
			handleLock.unlock();
		}
	}

	private void stop() {
		notifyState(PlaybackState.STOPPED, false);
	}

	private void pause() {
		notifyState(PlaybackState.PAUSED, true);
	}

	/**
	 * The queued source is not removed, so it plays again on the next start. A source whose stored
	 * position equals its frame count is rewound first; for example, 200 of 200 frames becomes 0.
	 */
	private AudioSource nextTrack() {
		AudioSource audioSource = queueObservable.getValue();
		if (audioSource == null) {
			notifyNothingToPlay();
		} else if (positionObservable.getValue() == audioSource.getFrameCount()) {
			positionObservable.setValue(0L);
		}
		return audioSource;
	}

	private void notifyNothingToPlay() {
		// With no listener set, an empty queue is reported nowhere.
		if (errorObservable.getValue() != null) {
			errorObservable.getValue().onError(new RecordingException("Nothing to play."));
		}
	}

	public MutableValue<PlaybackState> getStateObservable() {
		return stateObservable;
	}

	/**
	 * The runnable runs only while a player is live, holding handleLock, inside the player's own
	 * lock.
	 */
	public void runOnPlayer(Runnable runnable) {
		handleLock.lock();
		try {
			if (playerHandle != null && currentPlayer != null) {
				currentPlayer.runLocked(runnable);
			}
		} finally {
			handleLock.unlock();
		}
	}

	public MutableValue<ErrorListener> getErrorObservable() {
		return errorObservable;
	}

	public MutableValue<AudioSource> getQueueObservable() {
		return queueObservable;
	}

	public MutableValue<Long> getPositionObservable() {
		return positionObservable;
	}

	public ConditionalValue<Float> getTempoScale() {
		return tempoScale;
	}
}
