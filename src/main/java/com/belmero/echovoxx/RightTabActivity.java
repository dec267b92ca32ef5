/*
 * Playback and blend screen. It creates a PlaybackPanel over the shared audio source with its
 * shuffleSpeed value, and wires two buttons that toggle the source's auto blend and shuffle,
 * showing each toggle's return value as a toast. The panel is built for its own wiring and not
 * kept in a field. Like the other tab screens, it keeps the window on and routes the volume keys
 * to the music stream.
 */
package com.belmero.echovoxx;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.belmero.echovoxx.audio.AudioSourceHolder;
import com.belmero.echovoxx.audio.MainAudioSource;
import com.belmero.echovoxx.playback.PlaybackPanel;
import com.evsalia.observable.util.BindingGroup;

public class RightTabActivity extends Activity {
  private final BindingGroup bindings = new BindingGroup();

  public void pausePanels() {
  }

  private void resumePanels() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    setContentView(R.layout.tab_right);
    AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
    manager.setMode(AudioManager.MODE_NORMAL);
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // Declared final so the click listeners below can capture it; it is the same instance the main
    // screen starts, stops and quits.
    final MainAudioSource source = AudioSourceHolder.getInstance().getSource(this);
    new PlaybackPanel(this, source, source.shuffleSpeed);
    findViewById(R.id.tabRight_buttonAutoBlend).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // The value returned by toggleAutoBlend goes straight to showToast as the message
            // text.
            StorageDirs.showToast(RightTabActivity.this,
                source.autoBlend.toggleAutoBlend());
          }
        }
    );
    findViewById(R.id.tabRight_buttonShuffle).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Toggles shuffle on the same autoBlend object and shows its returned value, like the
            // button above.
            StorageDirs.showToast(RightTabActivity.this,
                source.autoBlend.toggleShuffle());
          }
        }
    );
  }

  @Override
  protected void onDestroy() {
    bindings.clear();
    super.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();
    pausePanels();
  }

  @Override
  public void onResume() {
    super.onResume();
    resumePanels();
  }
}
