/*
 * Recording settings screen whose RecordingController stores its preferences on each pause and
 * re-applies them on each resume. A LeftTabBinder is subscribed once in onCreate. Like the other
 * screens, it keeps the window on, uses normal audio mode and routes the volume keys to the music
 * stream.
 */
package com.belmero.echovoxx;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.WindowManager;

import com.belmero.echovoxx.audio.AudioSourceHolder;
import com.belmero.echovoxx.audio.MainAudioSource;
import com.belmero.echovoxx.recording.RecordingController;
import com.evsalia.observable.util.BindingGroup;

public class LeftTabActivity extends Activity {
  private RecordingController recordingController;
  private final BindingGroup bindings = new BindingGroup();

  private void applyRecording() {
    recordingController.applyPreferences();
  }

  public void saveRecording() {
    recordingController.savePreferences();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    setContentView(R.layout.tab_left);
    AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
    manager.setMode(AudioManager.MODE_NORMAL);
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    MainAudioSource audioSource = AudioSourceHolder.getInstance().getSource(this);
    // The controller works on the shared source's pipeline and recordingEnabled values, the same
    // instance the main screen uses.
    recordingController = new RecordingController(
        this, audioSource.pipeline, audioSource.recordingEnabled);
    new LeftTabBinder(this).subscribe();
  }

  @Override
  protected void onDestroy() {
    bindings.clear();
    super.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saving in onPause instead of onDestroy stores the preferences even when the system ends the
    // process without calling onDestroy.
    saveRecording();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Applied on every resume, not only in onCreate, so the controller matches the stored
    // preferences each time the screen returns.
    applyRecording();
  }
}
