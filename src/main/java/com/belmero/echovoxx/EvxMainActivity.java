/*
 * Main screen that drives the shared MainAudioSource held by AudioSourceHolder. A start/stop
 * button toggles playback and its service, four progress views show how full the source's first
 * four stream buffers are, and four letter views fade with the pan gains. Listeners are attached
 * in onResume and detached in onPause, and the paused flag also keeps callbacks already queued to
 * the UI thread from touching views. Other buttons open the reverb, left and right tab screens, or
 * run save, load and clear bank actions through ProgressTasks with a result toast. On resume, a
 * session name dialog may be shown when nothing is playing.
 */
package com.belmero.echovoxx;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.belmero.audio.AudioBuffer;
import com.belmero.echovoxx.audio.AudioSourceHolder;
import com.belmero.echovoxx.audio.MainAudioSource;
import com.belmero.echovoxx.util.BankFiles;
import com.belmero.echovoxx.util.ProgressTasks;
import com.belmero.echovoxx.playback.PlaybackPanel;
import com.belmero.echovoxx.radiopref.PreferencesActivity;
import com.belmero.echovoxx.radiopref.RadiosListActivity;
import com.belmero.echovoxx.recording.RecordingController;
import com.belmero.echovoxx.reverb.ReverbPanel;
import com.belmero.echovoxx.control.SessionManager;
import com.galratec.relativeui.views.wrapped.RelativeWrappedButton;
import com.evsalia.thread.ThreadController;
import com.evsalia.thread.observer.ObserverHub;
import com.evsalia.audio.ErrorListener;
import com.evsalia.observable.Value;
import com.evsalia.observable.Variable;
import com.evsalia.observable.util.BindingGroup;
import com.evsalia.notify.ToastErrorNotifier;
import com.evsalia.views.ProgressView;

public class EvxMainActivity extends Activity {
  private static final String TAG = EvxMainActivity.class.getSimpleName();
  private RelativeWrappedButton startStopButton;
  private final BindingGroup bindings = new BindingGroup();
  /**
   * Handed to the audio source through setErrorListener in onCreate, before the layout is set.
   */
  final Value<ErrorListener> errorListener = new Variable<ErrorListener>(
      new ToastErrorNotifier(this));
  private Dialog moreAppsDialog;
  /**
   * True from the start of a bank action until its completion runnable runs on the UI thread;
   * onResume reads it so the session dialog is not opened mid-action.
   */
  private boolean actionRunning = false;
  /**
   * Starts true and is flipped by onPause and onResume; the UI-thread runnables posted by the
   * buffer and pan listeners check it, so callbacks that land after onPause skip their view
   * updates.
   */
  private boolean paused = true;
  private Dialog sessionDialog = null;

  /**
   * The index is the item's position in showMenu's array, so reordering either one means changing
   * the other. Each branch that leaves the screen first calls setEnabled(false) on the session
   * manager, the state onResume later passes through getAndSetEnabled(true) before deciding on the
   * session dialog.
   */
  private void handleMenuItem(int which) {
    switch (which) {
      case 0:
        moreAppsDialog.show();
        break;
      case 1:
        // true for the "Share record" entry and false for the "Select record" entry, matching
        // items 1 and 2.
        PlaybackPanel.pickFile(true, this, AudioSourceHolder.getInstance().getSource(this));
        break;
      case 2:
        PlaybackPanel.pickFile(false, this, AudioSourceHolder.getInstance().getSource(this));
        break;
      case 3:  // prefs
        openActivity(PreferencesActivity.class);
        break;
      case 4:  // radio stations
        openActivity(RadiosListActivity.class);
        break;
      case 5:  // privacy policy
        SessionManager.getInstance(this).setEnabled(false);
        openUrl("http://apps.example/policy/?android_app_id=" + getPackageName());
        break;
      case 6:  // quit
        quit();
        break;
    }
  }

  /**
   * Views may only be changed on the UI thread, so each size change is posted there with
   * runOnUiThread.
   */
  private void bindProgressView(MainAudioSource audioSource, final int trackIx, final int viewId) {
    final ProgressView progressView = (ProgressView) findViewById(viewId);
    audioSource.streams.buffers[trackIx].setListener(new AudioBuffer.SizeListener() {
      @Override
      public void onSizeChanged(final int bufferedSize) {
        EvxMainActivity.this.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (!paused) {
              // The configured buffer size is clamped to at least 1, so a zero setting cannot
              // cause a division by zero.
              int bufferMax = Math.max(1,
                  AudioSourceHolder.getInstance().getStreamConfig().bufferSize());
              // For example, 2048 buffered samples of an 8192 buffer give a progress of 0.25.
              float progress = (float) bufferedSize / bufferMax;
              progressView.setProgress(progress);
            }
          }
        });
      }
    });
  }

  /**
   * The success flag picks which of the two texts is shown; actionRunning is cleared only after
   * the toast is posted on the UI thread.
   */
  private void runBankAction(ProgressTasks.IoAction ioAction, final String finishText,
      final String errorText) {
    actionRunning = true;
    ProgressTasks.runAction(this, ioAction, new ProgressTasks.ResultCallback() {
      @Override
      public void onFinished(final boolean success) {
        EvxMainActivity.this.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            StorageDirs.showToast(EvxMainActivity.this, success ? finishText : errorText);
            actionRunning = false;
          }
        });
      }
    });
  }

  private void openActivity(Class<? extends Activity> activityClass) {
    SessionManager.getInstance(this).setEnabled(false);
    startActivity(new Intent(this, activityClass));
  }

  private void openUrl(String url) {
    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }

  /**
   * Starting playback sleeps 25 ms first. Each of the two steps is guarded on its own, so a
   * failure setting the playing value does not skip starting or stopping the service.
   */
  private void setPlayback(boolean playback) {
    if (playback) {
      pauseBriefly();
    }
    try {
      getAudioSource().playing.setValue(playback);
    } catch (Throwable e) {
      e.printStackTrace();
    }
    try {
      getAudioSource().startStopService(playback);
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  private static void setLetterAlpha(View view, float gain) {
    // Maps gain to alpha so a silent track stays faintly visible: gain 0 gives 0.25, 0.5 gives
    // 0.625 and 1 gives 1.
    view.setAlpha(0.25f + 0.75f * gain);
  }

  /**
   * Indexes 0 to 3 must exist in streams.buffers; unbindProgressViews clears exactly these four
   * listeners.
   */
  private void bindProgressViews() {
    MainAudioSource audioSource = getAudioSource();
    bindProgressView(audioSource, 0, R.id.progressViewA);
    bindProgressView(audioSource, 1, R.id.progressViewB);
    bindProgressView(audioSource, 2, R.id.progressViewC);
    bindProgressView(audioSource, 3, R.id.progressViewD);
  }

  private void unbindProgressViews() {
    MainAudioSource audioSource = getAudioSource();
    audioSource.streams.buffers[0].setListener(null);
    audioSource.streams.buffers[1].setListener(null);
    audioSource.streams.buffers[2].setListener(null);
    audioSource.streams.buffers[3].setListener(null);
  }

  private void bindLetterViews() {
    final View letterA = findViewById(R.id.letterA);
    final View letterB = findViewById(R.id.letterB);
    final View letterC = findViewById(R.id.letterC);
    final View letterD = findViewById(R.id.letterD);
    // Paired with unbindLetterViews, which sets the pan listener to null in onPause.
    getAudioSource().panListener.set(new MainAudioSource.PanListener() {
      @Override
      public void onGainsChanged(final float a, final float b, final float c, final float d) {
        EvxMainActivity.this.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (!paused) {
              setLetterAlpha(letterA, a);
              setLetterAlpha(letterB, b);
              setLetterAlpha(letterC, c);
              setLetterAlpha(letterD, d);
            }
          }
        });
      }
    });
  }

  private void unbindLetterViews() {
    getAudioSource().panListener.set(null);
  }

  private void showMenu() {
    // The order here fixes the indexes handleMenuItem switches on.
    CharSequence[] items = {"About", "Share record", "Select record", "Preferences",
        "Radio Stations", "Privacy Policy", "Close app"};
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setItems(items, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int item) {
        handleMenuItem(item);
      }
    });
    AlertDialog alert = builder.create();
    alert.setCanceledOnTouchOutside(true);
    alert.show();
  }

  /**
   * Stops auto blend and the thread controller before finishing; System.exit then ends the whole
   * process, along with any background threads still running.
   */
  private void quit() {
    releaseResources();
    getAudioSource().autoBlend.stopAll();
    ThreadController.stopThread();
    finish();
    System.exit(0);
  }

  private void initSettingsPanels() {
    RecordingController.attach(this);
    // The reverb holder is reset before the saved settings are applied, so they are applied over a
    // reset state.
    getAudioSource().reverbHolder.reset();
    ReverbPanel.applySavedSettings(this, getAudioSource().reverbHolder);
  }

  private void pauseBriefly() {
    try {
      Thread.sleep(25);
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onBackPressed() {
    // Back first closes the dialog opened by the About entry; only when it is not showing does the
    // default back handling run.
    if (moreAppsDialog.isShowing()) {
      moreAppsDialog.cancel();
    } else {
      super.onBackPressed();
    }
  }

  /**
   * Asks the holder on every call, so the activity keeps no reference of its own to the source.
   */
  public MainAudioSource getAudioSource() {
    return AudioSourceHolder.getInstance().getSource(this);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    // initSource runs before any getAudioSource call in this activity.
    AudioSourceHolder.getInstance().initSource(this);
    getAudioSource().setErrorListener(errorListener);
    setContentView(R.layout.evx_main);
    AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
    manager.setMode(AudioManager.MODE_NORMAL);
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    moreAppsDialog = new MoreAppsDialog(this).createDialog();
    startStopButton = (RelativeWrappedButton) findViewById(R.id.btnStartStop);
    startStopButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The toggle direction comes from the source's isActive state, not from a flag kept here.
        boolean startPlayback = !getAudioSource().isActive();
        setPlayback(startPlayback);
      }
    });
    findViewById(R.id.buttonMenu).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showMenu();
      }
    });
    findViewById(R.id.buttonReverb).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Each screen switch disables the session manager first, as openActivity does.
        SessionManager.getInstance(EvxMainActivity.this).setEnabled(false);
        startActivity(new Intent(EvxMainActivity.this, ReverbActivity.class));
      }
    });
    findViewById(R.id.buttonSpeedAndEcho).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        SessionManager.getInstance(EvxMainActivity.this).setEnabled(false);
        startActivity(new Intent(EvxMainActivity.this, LeftTabActivity.class));
      }
    });
    findViewById(R.id.buttonBlendAndPlayback).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        SessionManager.getInstance(EvxMainActivity.this).setEnabled(false);
        startActivity(new Intent(EvxMainActivity.this, RightTabActivity.class));
      }
    });
    findViewById(R.id.buttonStore).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Playback is stopped before the save dialog opens, as it is for load and clear below.
        setPlayback(false);
        BankFiles.showSaveDialog(EvxMainActivity.this, new BankFiles.ActionRunner() {
          @Override
          public void run(ProgressTasks.IoAction ioAction) {
            runBankAction(ioAction, "Saved", "Couldn't save");
          }
        });
      }
    });
    findViewById(R.id.buttonRestore).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        setPlayback(false);
        BankFiles.showLoadDialog(EvxMainActivity.this, new BankFiles.ActionRunner() {
          @Override
          public void run(ProgressTasks.IoAction ioAction) {
            runBankAction(ioAction, "Loaded", "Couldn't load");
          }
        });
      }
    });
    findViewById(R.id.buttonClear).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        setPlayback(false);
        BankFiles.resetBanks(EvxMainActivity.this, new BankFiles.ActionRunner() {
          @Override
          public void run(ProgressTasks.IoAction ioAction) {
            runBankAction(ioAction, "Cleared", "Couldn't clear");
          }
        });
      }
    });
    Log.d(TAG, "onCreate ended");
  }

  @Override
  protected void onDestroy() {
    bindings.clear();
    // Dialogs are dismissed so they do not outlive the activity window.
    moreAppsDialog.dismiss();
    if (sessionDialog != null) {
      sessionDialog.dismiss();
    }
    super.onDestroy();
  }

  public void releaseResources() {
  }

  @Override
  public void onPause() {
    super.onPause();
    paused = true;
    unbindProgressViews();
    unbindLetterViews();
    // Registers an observer with an empty onChanged under the noiseButton key, the key onResume
    // uses for the button label.
    getAudioSource().register(new ObserverHub.KeyedObserver<Boolean>("noiseButton") {
      @Override
      public void onChanged(Boolean active) {
      }
    });
    releaseResources();
  }

  @Override
  public void onResume() {
    super.onResume();
    paused = false;
    bindProgressViews();
    bindLetterViews();
    getAudioSource().register(new ObserverHub.KeyedObserver<Boolean>("noiseButton") {
      @Override
      public void onChanged(Boolean active) {
        EvxMainActivity.this.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // The observed value is inverted, so active true shows STOP, the same mapping as the
            // initial label set from isActive below.
            boolean btnActive = !active;
            try {
              startStopButton.setTextWithAdjustedSize(btnActive ? "START" : "STOP");
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        });
      }
    });
    // Sets the label from the current state at once instead of waiting for the observer's next
    // change.
    startStopButton.setTextWithAdjustedSize(getAudioSource().isActive() ? "STOP" : "START");
    initSettingsPanels();
    // The session dialog is considered only when no bank action is running and nothing is playing,
    // and a dialog that is already showing is not replaced.
    if (!actionRunning && !getAudioSource().isPlaying()) {
      if (SessionManager.getInstance(this).getAndSetEnabled(true)) {
        if (sessionDialog == null || !sessionDialog.isShowing()) {
          sessionDialog = SessionManager.getInstance(this).createNameDialog(this);
          sessionDialog.show();
        }
      }
    }
  }
}
