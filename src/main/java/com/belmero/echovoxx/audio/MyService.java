/*
 * Foreground service whose lifetime sets MainAudioSource's active flag: onStartCommand posts a
 * notification that reopens EvxMainActivity and sets active to true, and onDestroy sets it to
 * false. MainAudioSource.startStopService starts and stops it.
 */
package com.belmero.echovoxx.audio;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.belmero.echovoxx.EvxMainActivity;
import com.belmero.echovoxx.R;

public class MyService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        AudioSourceHolder.getInstance().getSource(this).setActive(false);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent notificationIntent = new Intent(this, EvxMainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing activity forward instead of stacking a new
        // one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.setAction("com.belmero.audio.show");
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Notification notification = new Notification.Builder(this).setContentTitle("Echovox-x").setContentText("Playing").setSmallIcon(R.drawable.ic_launcher).setContentIntent(pendingIntent).setTicker("Echovox-x is playing").build();
        startForeground(209, notification);
        AudioSourceHolder.getInstance().getSource(this).setActive(true);
        // START_NOT_STICKY means the system does not recreate the service after killing the
        // process.
        return START_NOT_STICKY;
    }

}
