/*
 * Runs one background thread that polls a controller's active flag every 16 ms. While the flag is
 * set, it builds one StreamFeeder per controller buffer and calls update on each about every 16
 * ms. When the flag clears or an error is thrown, every feeder built so far is stopped, and the
 * thread waits 100 ms before polling again. start is synchronized, so two callers cannot both
 * launch a thread.
 */
package com.belmero.audio;

import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public final class Runner {
  private final AtomicBoolean running = new AtomicBoolean(false);
  private static final String TAG = Runner.class.getSimpleName();

  private void pause(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      Log.w(TAG, e);
    }
  }

  private void runLoop(final StreamController controller) {
    while (running.get()) {
      boolean ready = controller.active.get();
      if (ready) {
        int count = controller.buffers.length;
        // Slots stay null if a constructor throws partway through, which is why the finally block
        // skips null entries.
        StreamFeeder[] feeders = new StreamFeeder[count];
        try {
          for (int j = 0; j < count; j++) {
            feeders[j] = new StreamFeeder(controller.buffers[j], controller.config);
          }
          // feed every source until stopped or no longer ready
          while (running.get() && controller.active.get()) {
            for (int j = 0; j < count; j++) {
              feeders[j].update();
            }
            pause(16);
          }
        } catch (Throwable e) {
          Log.w(TAG, e);
        } finally {
          for (StreamFeeder feeder : feeders) {
            if (feeder != null) {
              // Each stop is guarded on its own, so one failing feeder does not keep the rest from
              // being stopped.
              try {
                feeder.stop();
              } catch (Throwable e) {
                Log.w(TAG, e);
              }
            }
          }
        }
        pause(100);
      } else {
        pause(16);
      }
    }
  }

  // starts the feeding thread only if it is not running yet
  public synchronized void start(final StreamController controller) {
    if (!running.get()) {
      running.set(true);
      new Thread(new Runnable() {
        @Override
        public void run() {
          runLoop(controller);
        }
      }).start();
    }
  }
}
