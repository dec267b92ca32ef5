package com.evsalia.audio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evsalia.audio.ErrorListener;
import com.evsalia.audio.RecordingException;
import com.evsalia.observable.Value;
import com.evsalia.observable.ValueObserverBase;
import com.evsalia.recorder.PlaybackState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PlaybackControllerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void playingWithNothingQueuedReportsToTheErrorListenerOnly() {
        PlaybackController controller = new PlaybackController();

        // no listener set: nothing throws
        controller.getStateObservable().setValue(PlaybackState.PLAYING);

        final AtomicReference<RecordingException> error = new AtomicReference<>();
        controller.getErrorObservable().setValue(new ErrorListener() {
            @Override
            public void onError(RecordingException e) {
                error.set(e);
            }
        });
        controller.getStateObservable().setValue(PlaybackState.PLAYING);

        assertEquals("Nothing to play.", error.get().getDisplayText());
        // the request is not stored as the state: no player took it
        assertEquals(PlaybackState.STOPPED, controller.getStateObservable().getValue());
    }

    @Test
    public void playsAWavFileToTheEndPublishingPlayingThenStopped() throws Exception {
        final int frames = 3000;
        WavAudioSource source = new WavAudioSource(monoWav(frames));
        final AtomicInteger bytesToSpeaker = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> bytesToSpeaker.addAndGet(data.length));

        final PlaybackController controller = new PlaybackController();
        final AtomicReference<RecordingException> error = new AtomicReference<>();
        controller.getErrorObservable().setValue(new ErrorListener() {
            @Override
            public void onError(RecordingException e) {
                error.set(e);
            }
        });
        final List<PlaybackState> states = new CopyOnWriteArrayList<>();
        controller.getStateObservable().addObserver(new ValueObserverBase<PlaybackState>() {
            @Override
            public void onValue(Value<PlaybackState> value) {
                states.add(value.getValue());
            }
        });
        controller.getQueueObservable().setValue(source);

        // The player thread publishes PLAYING while the request is still being handled: a request
        // that held the state's lock would never return.
        Thread request = new Thread(() -> controller.getStateObservable().setValue(PlaybackState.PLAYING));
        request.start();
        request.join(10000);
        assertFalse("play request deadlocked", request.isAlive());

        long end = System.currentTimeMillis() + 15000;
        while (!states.contains(PlaybackState.STOPPED) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(List.of(PlaybackState.PLAYING, PlaybackState.STOPPED), states);
        assertEquals(PlaybackState.STOPPED, controller.getStateObservable().getValue());
        assertNull(error.get());
        assertEquals(frames * 2, bytesToSpeaker.get());
        assertEquals(Long.valueOf(frames), controller.getPositionObservable().getValue());
        assertTrue(source.getPosition() >= frames);
    }

    /** A 16-bit mono 8 kHz PCM WAV file of the given length. */
    private File monoWav(int frames) throws Exception {
        int dataSize = frames * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(dataSize);
        for (int i = 0; i < frames; i++) {
            b.putShort((short) ((i % 100) * 300 - 15000));
        }
        File file = tmp.newFile("tone.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }
}
