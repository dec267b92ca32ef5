/*
 * Reverb settings screen built around one ReverbPanel: settings are reloaded into the panel on
 * each resume and stored on each pause, and the panel is unbound in onDestroy. The window is kept
 * on and the volume keys control the music stream.
 */
package com.belmero.echovoxx;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.WindowManager;

import com.belmero.echovoxx.reverb.ReverbPanel;
import com.evsalia.observable.util.BindingGroup;

public class ReverbActivity extends Activity {
  private ReverbPanel reverbPanel;
  private final BindingGroup bindings = new BindingGroup();

  private void reloadPanel() {
    reverbPanel.reloadSettings();
  }
  
  public void storePanel() {
    reverbPanel.storeSettings();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    setContentView(R.layout.tab_bottom);
    AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
    manager.setMode(AudioManager.MODE_NORMAL);
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    reverbPanel = new ReverbPanel(this);
  }

  @Override
  protected void onDestroy() {
    bindings.clear();
    reverbPanel.unbind();
    super.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Storing here runs before the main screen's onResume, which applies the saved reverb settings
    // through ReverbPanel.applySavedSettings.
    storePanel();
  }

  @Override
  public void onResume() {
    super.onResume();
    reloadPanel();
  }
}
