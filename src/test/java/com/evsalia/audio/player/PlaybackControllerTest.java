/*
 * Tests drive PlaybackController through its observables. The queue holds the source; writing
 * PLAYING to the state is a request that starts a player thread, and that thread publishes PLAYING
 * and later STOPPED back. Errors go to a listener kept in its own observable, and the position
 * observable reports the frames played. WAV files are built byte by byte in a temporary folder,
 * and a ShadowAudioTrack listener counts the bytes written to the track. Requests run on a
 * separate thread with a timeout, so a request that blocks fails the test instead of hanging it.
 */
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

        // With a listener present, the same request reaches it as an error whose display text
        // explains it.
        assertEquals("Nothing to play.", error.get().getDisplayText());
        // the request is not stored as the state: no player took it
        assertEquals(PlaybackState.STOPPED, controller.getStateObservable().getValue());
    }

    @Test
    public void playsAWavFileToTheEndPublishingPlayingThenStopped() throws Exception {
        // 3000 frames of 16-bit mono are 6000 bytes, which is the count the speaker listener must
        // reach.
        final int frames = 3000;
        WavAudioSource source = new WavAudioSource(monoWav(frames));
        final AtomicInteger bytesToSpeaker = new AtomicInteger();
        // The listener is registered on ShadowAudioTrack statically, not on any one track.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> bytesToSpeaker.addAndGet(data.length));

        final PlaybackController controller = new PlaybackController();
        final AtomicReference<RecordingException> error = new AtomicReference<>();
        controller.getErrorObservable().setValue(new ErrorListener() {
            @Override
            public void onError(RecordingException e) {
                error.set(e);
            }
        });
        // A copy-on-write list, because the observer adds states from the player thread while the
        // test thread reads them.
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
        request(controller, PlaybackState.PLAYING);

        // Polls for up to 15 seconds, leaving as soon as STOPPED has been recorded, because
        // playback runs on another thread.
        long end = System.currentTimeMillis() + 15000;
        while (!states.contains(PlaybackState.STOPPED) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Exactly these two states in this order: no repeated PLAYING and no other state in
        // between.
        assertEquals(List.of(PlaybackState.PLAYING, PlaybackState.STOPPED), states);
        assertEquals(PlaybackState.STOPPED, controller.getStateObservable().getValue());
        assertNull(error.get());
        assertEquals(frames * 2, bytesToSpeaker.get());
        assertEquals(Long.valueOf(frames), controller.getPositionObservable().getValue());
        // The source's own read position has reached at least the frame count.
        assertTrue(source.getPosition() >= frames);
    }

    @Test
    public void aFileTheTrackRefusesIsReportedAndStopDoesNotHang() throws Exception {
        // three channels: the player takes mono or stereo only
        WavAudioSource source = new WavAudioSource(wav("three.wav", 3, 3000, 0));
        final PlaybackController controller = new PlaybackController();
        final AtomicReference<RecordingException> error = new AtomicReference<>();
        controller.getErrorObservable().setValue(error::set);
        controller.getQueueObservable().setValue(source);

        request(controller, PlaybackState.PLAYING);
        long end = System.currentTimeMillis() + 10000;
        // Polls until the player thread reports the refusal, or 10 seconds pass.
        while (error.get() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("Only mono/stereo file may be played.", error.get().getMessage());
        // A stop after the failure must return within the request timeout and leave the state at
        // STOPPED.
        request(controller, PlaybackState.STOPPED);
        assertEquals(PlaybackState.STOPPED, controller.getStateObservable().getValue());
    }

    @Test
    public void theSoundStartsAfterAChunkBeforeTheData() throws Exception {
        // A 100-byte LIST chunk sits before the data, so the frame count and the samples depend on
        // the reader skipping it.
        WavAudioSource source = new WavAudioSource(wav("list.wav", 1, 3000, 100));
        assertEquals(3000, source.getFrameCount());
        byte[] first = new byte[4];
        // Reading two frames returns 4 bytes. They must be samples 0 and 1 of the ramp (-15000 and
        // 300-15000 = -14700), not the zero bytes of the LIST body.
        assertEquals(4, source.read(first, 2));
        ByteBuffer samples = ByteBuffer.wrap(first).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(-15000, samples.getShort());
        assertEquals(-14700, samples.getShort());
    }

    /** Sets the state from another thread, as the screens' requests may block while handled. */
    private static void request(PlaybackController controller, PlaybackState state) throws Exception {
        Thread request = new Thread(() -> controller.getStateObservable().setValue(state));
        request.start();
        // Waits up to 10 seconds; if the thread is still alive after that, setValue blocked.
        request.join(10000);
        assertFalse(state + " request hung", request.isAlive());
    }

    private File monoWav(int frames) throws Exception {
        return wav("tone.wav", 1, frames, 0);
    }

    /**
     * A 16-bit 8 kHz PCM WAV file of the given length, each channel alike, with a LIST chunk of
     * extra bytes before its data when extra > 0.
     */
    private File wav(String name, int channels, int frames, int extra) throws Exception {
        // Two bytes per sample per channel: for example, 3000 stereo frames give 12000 bytes.
        int dataSize = frames * 2 * channels;
        // The LIST chunk adds its 8-byte header (id and size) to its body.
        int chunk = extra > 0 ? 8 + extra : 0;
        ByteBuffer b = ByteBuffer.allocate(44 + chunk + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8, that is 36 plus the chunk and the data. The
        // byte rate is 8000*2*channels and the block align is 2*channels.
        b.put("RIFF".getBytes()).putInt(36 + chunk + dataSize).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(8000).putInt(16000 * channels).putShort((short) (2 * channels))
                .putShort((short) 16);
        if (extra > 0) {
            // Moving the position leaves the chunk body as zeros, since ByteBuffer.allocate
            // zero-fills.
            b.put("LIST".getBytes()).putInt(extra).position(b.position() + extra);
        }
        b.put("data".getBytes()).putInt(dataSize);
        for (int i = 0; i < frames * channels; i++) {
            // i/channels is the frame index, so every channel of a frame gets the same sample. The
            // ramp climbs from -15000 to 14700 in steps of 300 and repeats every 100 frames.
            b.putShort((short) ((i / channels % 100) * 300 - 15000));
        }
        File file = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }
}
