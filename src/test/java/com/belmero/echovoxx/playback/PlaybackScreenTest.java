/*
 * Drives RightTabActivity's playback screen as a user would, through button clicks, synthetic
 * slider touches and the file picker. It checks the shared MainAudioSource's player state,
 * position, tempo and pan. A listener on the shadow AudioTrack collects every written PCM byte
 * into speaker, and a pan listener records every gain set into gains; each has its own lock
 * because player and blend threads write them. Each test writes a small WAV file, loads it through
 * pick, and then polls with waitFor, which keeps idling the main looper so updates posted there
 * arrive. Setup and teardown stop the player so every test starts stopped and leaves nothing
 * running.
 */
package com.belmero.echovoxx.playback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.belmero.echovoxx.R;
import com.belmero.echovoxx.RightTabActivity;
import com.belmero.echovoxx.StorageDirs;
import com.belmero.echovoxx.audio.AudioSourceHolder;
import com.belmero.echovoxx.audio.MainAudioSource;
import com.evsalia.audio.player.AudioSource;
import com.evsalia.filepicker.FilePickerActivity;
import com.evsalia.filepicker.PickerDriver;
import com.evsalia.recorder.PlaybackState;
import com.galratec.relativeui.views.RelativeSlider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Blend & Playback screen, driven through its own buttons, slider touches and the file picker. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackScreenTest {
    /**
     * Sample rate written into every WAV header; positions count frames, so 5 seconds is 5 * RATE
     * = 40000 frames.
     */
    private static final int RATE = 8000;

    private RightTabActivity activity;
    private MainAudioSource source;
    /**
     * Receives every PCM byte handed to any shadow AudioTrack while the listener is registered;
     * reads and resets go through heard and clearSpeaker, which lock it.
     */
    private final ByteArrayOutputStream speaker = new ByteArrayOutputStream();
    /** Milliseconds each write to the speaker takes, so a test can act while a file plays. */
    private volatile int writeMillis = 0;
    /**
     * Runs on whichever thread writes to the AudioTrack, so sleeping here slows playback itself;
     * that delay is what lets a test press Pause or FF before the file ends.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speakerListener = (track, data, format) -> {
        synchronized (speaker) {
            speaker.write(data, 0, data.length);
        }
        if (writeMillis > 0) {
            try {
                Thread.sleep(writeMillis);
            } catch (InterruptedException ignored) {
            }
        }
    };
    /**
     * One entry per pan-listener call, holding the four gains in the order they were passed; it is
     * guarded by its own monitor because the blend threads append to it.
     */
    private final List<float[]> gains = new ArrayList<>();

    @Before
    public void openScreen() {
        // Registered before the activity is built so that no audio written during setup is missed.
        ShadowAudioTrack.addAudioDataListener(speakerListener);
        activity = Robolectric.buildActivity(RightTabActivity.class).setup().get();
        idle();
        // Fetched only after setup, once the screen has been created.
        source = AudioSourceHolder.getInstance().getSource(activity);
        // Stopping the player and tapping the tempo slider at 0.5 put the player and the tempo
        // into a known state, whatever an earlier test left behind.
        click(R.id.tabRight_buttonStop);
        touch(R.id.tabRight_sliderPlaybackSpeed, 0.5f); // the centre detent: tempo 1
        // Each call is copied into a fresh array, so later calls can't change an entry already
        // recorded.
        source.panListener.set((one, two, three, four) -> {
            synchronized (gains) {
                gains.add(new float[]{one, two, three, four});
            }
        });
    }

    @After
    public void closeScreen() {
        // The blend threads are stopped and the pan listener cleared before the audio listener is
        // removed, so nothing from this test lands in the lists or the speaker afterwards.
        source.autoBlend.stopAll();
        source.panListener.set(null);
        click(R.id.tabRight_buttonStop);
        ShadowAudioTrack.removeAudioDataListener(speakerListener);
    }

    @Test
    public void loadPlayPauseStopThroughThePicker() throws Exception {
        // Thirty seconds of mono 16-bit audio is 30 * 8000 samples * 2 bytes = 480000 bytes,
        // filled with the ramp so that neighbouring samples differ.
        byte[] data = new byte[30 * RATE * 2];
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                .put(ramp(30 * RATE));
        File file = writeWav("mono16.wav", 1, 16, data);

        pick(R.id.tabRight_buttonLoadFile, file);
        assertEquals("Selected file for playback.", ShadowToast.getTextOfLatestToast());
        // The label reads position / length as m:ss: 240000 samples at 8000 Hz is 30 seconds.
        assertEquals("0:00 / 0:30", label());

        // At 5 ms per write, playback is slow enough that Pause lands before the end, which the
        // check that fewer bytes than the file were heard relies on.
        writeMillis = 5;
        click(R.id.tabRight_buttonPlay);
        assertEquals(PlaybackState.PLAYING, state());
        waitFor(() -> heard().length > 0);
        click(R.id.tabRight_buttonPause);
        assertEquals(PlaybackState.PAUSED, state());
        int heardWhenPaused = heard().length;
        assertTrue(heardWhenPaused < data.length);
        // Fifty milliseconds of wall time with no new bytes shows that the writer really halted
        // while paused.
        Thread.sleep(50);
        assertEquals(heardWhenPaused, heard().length);

        click(R.id.tabRight_buttonStop);
        assertEquals(PlaybackState.STOPPED, state());
        // Stop rewinds the position to zero.
        assertEquals(0L, (long) source.player.getPositionObservable().getValue());

        // Full speed again, with the speaker cleared, so a play from stop must deliver the whole
        // file byte for byte.
        writeMillis = 0;
        clearSpeaker();
        click(R.id.tabRight_buttonPlay);
        waitFor(() -> state() == PlaybackState.STOPPED && label().equals("0:30 / 0:30"));
        assertArrayEquals(data, heard());
    }

    @Test
    public void forwardAndRewindMoveFiveSecondsOfFramesInStereo() throws Exception {
        // Twenty seconds of stereo frames numbered 0 to 159999, so heard audio can be mapped back
        // to the position it came from.
        int frames = 20 * RATE;
        File file = writeWav("stereo16.wav", 2, 16, framesNumbered(frames));
        pick(R.id.tabRight_buttonLoadFile, file);

        // Each FF adds 5 * RATE frames and each Rew removes that many. Two Rews from 5 s stop at
        // 0, and five FFs from 0, which would be 25 s, stop at the file's 160000 frames.
        click(R.id.tabRight_buttonFF);
        assertEquals(5L * RATE, position());
        assertEquals("0:05 / 0:20", label());
        click(R.id.tabRight_buttonFF);
        click(R.id.tabRight_buttonRew);
        assertEquals(5L * RATE, position());
        click(R.id.tabRight_buttonRew);
        click(R.id.tabRight_buttonRew);
        assertEquals(0L, position());
        for (int i = 0; i < 5; i++) click(R.id.tabRight_buttonFF);
        assertEquals(frames, position());
        assertEquals("0:20 / 0:20", label());
        // One Rew from the end leaves 15 s, so playing to the end should give exactly the last 5
        // s, frames 120000 to 159999.
        click(R.id.tabRight_buttonRew);

        click(R.id.tabRight_buttonPlay);
        waitFor(() -> state() == PlaybackState.STOPPED && position() == frames);
        int[] heard = frameNumbers(heard());
        assertEquals(5 * RATE, heard.length);
        for (int i = 0; i < heard.length; i++) assertEquals(15 * RATE + i, heard[i]);

        // While playing, the jump is made in a pause and play goes on from there.
        clearSpeaker();
        // The slowed writer keeps playback running long enough for the FF below to arrive
        // mid-file; the player must still be playing right after the jump.
        writeMillis = 5;
        click(R.id.tabRight_buttonPlay);
        waitFor(() -> heard().length > 0);
        click(R.id.tabRight_buttonFF);
        assertEquals(PlaybackState.PLAYING, state());
        writeMillis = 0;
        waitFor(() -> state() == PlaybackState.STOPPED);
        heard = frameNumbers(heard());
        // The first index whose frame number does not follow its predecessor is where the jump
        // shows up in the audio; it must land on frame 5 * RATE, and play must then run on to the
        // last frame.
        int jump = 1;
        while (heard[jump] == heard[jump - 1] + 1) jump++;
        assertEquals(0, heard[0]);
        assertEquals(5 * RATE, heard[jump]);
        assertEquals(frames - 1, heard[heard.length - 1]);
    }

    @Test
    public void tempoSliderSetsTheTempoAndPlaysThroughTheStretch() throws Exception {
        File file = writeWav("tempo.wav", 2, 16, framesNumbered(20 * RATE));
        pick(R.id.tabRight_buttonLoadFile, file);

        // Between 0.4 and 0.6 the slider snaps to its centre: exactly tempo 1.
        touch(R.id.tabRight_sliderPlaybackSpeed, 0.45f);
        assertEquals(1f, tempo(), 0f);
        // The stored progress reads back as the snapped 0.5, not the 0.45 that was touched.
        assertEquals(0.5f, slider(R.id.tabRight_sliderPlaybackSpeed).getProgress(), 0f);

        // A drag while playing pauses the player, sets the tempo, and plays on when released.
        writeMillis = 5;
        click(R.id.tabRight_buttonPlay);
        waitFor(() -> heard().length > 0);
        // The down event alone pauses the player and applies the tempo, and the up event resumes
        // play; the tempo is checked against 2 within 0.05.
        press(R.id.tabRight_sliderPlaybackSpeed, 2f / 3f, MotionEvent.ACTION_DOWN);
        assertEquals(PlaybackState.PAUSED, state());
        assertEquals(2f, tempo(), 0.05f);
        press(R.id.tabRight_sliderPlaybackSpeed, 2f / 3f, MotionEvent.ACTION_UP);
        assertEquals(PlaybackState.PLAYING, state());
        writeMillis = 0;
        // Playback must still reach the full 160000 frames after the tempo change, and the label
        // must show the whole length.
        waitFor(() -> state() == PlaybackState.STOPPED && position() == 20 * RATE);
        assertEquals("0:20 / 0:20", label());
    }

    @Test
    public void reverseBringsTheSamplesBackReversed() throws Exception {
        int frames = 20 * RATE;
        File file = writeWav("reverse.wav", 2, 16, framesNumbered(frames));
        pick(R.id.tabRight_buttonLoadFile, file);
        // One FF leaves the position at 5 s, which is 40000 frames.
        click(R.id.tabRight_buttonFF);

        // Reversing mirrors the position to 160000 - 40000 = 120000 frames while the label still
        // shows 0:05. Playing to the end then yields frames 39999 down to 0.
        click(R.id.tabRight_buttonReverse);
        assertEquals(frames - 5L * RATE, position());
        assertEquals("0:05 / 0:20", label());
        click(R.id.tabRight_buttonPlay);
        waitFor(() -> state() == PlaybackState.STOPPED && position() == frames);
        int[] heard = frameNumbers(heard());
        assertEquals(5 * RATE, heard.length);
        for (int i = 0; i < heard.length; i++) assertEquals(5 * RATE - 1 - i, heard[i]);

        // Pressed again at the start of the file, it plays forwards from the start.
        click(R.id.tabRight_buttonReverse);
        assertEquals(0L, position());
        clearSpeaker();
        click(R.id.tabRight_buttonPlay);
        waitFor(() -> state() == PlaybackState.STOPPED && position() == frames);
        heard = frameNumbers(heard());
        assertEquals(frames, heard.length);
        for (int i = 0; i < heard.length; i++) assertEquals(i, heard[i]);
    }

    @Test
    public void eightBitFileIsWidenedToSixteenBits() throws Exception {
        // Two seconds of unsigned 8-bit mono is 16000 bytes, one per sample, cycling through 0 to
        // 255.
        byte[] data = new byte[2 * RATE];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i % 256);
        File file = writeWav("mono8.wav", 1, 8, data);
        pick(R.id.tabRight_buttonLoadFile, file);
        assertEquals("0:00 / 0:02", label());

        click(R.id.tabRight_buttonPlay);
        // Each 8-bit mono frame is one byte, so the last position equals data.length.
        waitFor(() -> state() == PlaybackState.STOPPED && position() == data.length);
        short[] heard = new short[heard().length / 2];
        ByteBuffer.wrap(heard()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(heard);
        assertEquals(data.length, heard.length);
        for (int i = 0; i < data.length; i++) {
            // An unsigned sample u should come out as (u - 128) * 256: 0 gives -32768, 128 gives 0
            // and 255 gives 32512. The delta of 128 allows for rounding in the widening.
            assertEquals(((data[i] & 0xFF) - 128) * 256, heard[i], 128);
        }
    }

    @Test
    public void brokenFileIsRefusedAndPlayWithNothingLoadedStaysStopped() throws Exception {
        // Written into the same directory as writeWav's files, so the picker can find it by name.
        File file = new File(StorageDirs.recordingsDir(), "broken.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not a wave file".getBytes());
        }
        pick(R.id.tabRight_buttonLoadFile, file);
        assertEquals("Couldn't load file.", ShadowToast.getTextOfLatestToast());
        // A refused file leaves the queue empty.
        assertNull(source.player.getQueueObservable().getValue());

        // With nothing loaded, FF, Reverse and Play must all leave the player stopped and silent.
        click(R.id.tabRight_buttonFF);
        click(R.id.tabRight_buttonReverse);
        click(R.id.tabRight_buttonPlay);
        assertEquals(PlaybackState.STOPPED, state());
        assertNull(source.player.getQueueObservable().getValue());
        Thread.sleep(50);
        assertEquals(0, heard().length);
    }

    @Test
    public void shareSendsThePickedFileThroughAChooser() throws Exception {
        File file = writeWav("share.wav", 1, 16, new byte[RATE * 2]);
        // Taken before sharing and compared by identity at the end, which shows that sharing does
        // not load the picked file.
        AudioSource loaded = source.player.getQueueObservable().getValue();

        pick(R.id.tabRight_buttonShareFile, file);
        // Sharing must start a chooser that wraps an ACTION_SEND carrying the file's file Uri and
        // an audio MIME type.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(send.getType().startsWith("audio/"));
        assertTrue(loaded == source.player.getQueueObservable().getValue());
    }

    @Test
    public void autoBlendTurnsThePanAtTheBlendSpeedAndStops() throws Exception {
        // The slider at its far end gives blend speed 1, the fastest.
        touch(R.id.tabRight_sliderChannelShuffleSpeed, 1f);
        assertEquals(1f, source.shuffleSpeed.getValue(), 0f);
        double start = source.pan.getValue();

        click(R.id.tabRight_buttonAutoBlend);
        assertEquals("AUTOBLEND: ON", ShadowToast.getTextOfLatestToast());
        // Waits until a blend thread is calling the pan listener, so the clock advance below is
        // stepped by a live thread.
        awaitBlendThread();
        // 100 ms are nine 10 ms steps of 14.4 degrees at full speed.
        advanceClock(100);
        // Nine steps of 14.4 degrees make 129.6; turned counts the forward turn modulo 360, so
        // wrapping past 0 doesn't matter.
        waitFor(() -> Math.abs(turned(start) - 129.6) < 0.01);
        float[] last = lastGains();
        // After this turn, gains 0 and 3 are expected to match each other and to differ from 1,
        // and gains 1 and 2 are expected to match and be exactly 1.
        assertEquals(last[0], last[3], 0f);
        assertEquals(last[1], last[2], 0f);
        assertNotEquals(1f, last[0], 0.01f); // from (1, 0, 0, 1) at angle 0
        assertEquals(1f, last[1], 0f);

        touch(R.id.tabRight_sliderChannelShuffleSpeed, 0f);
        double slow = source.pan.getValue();
        // With the 10 ms carried over, ten steps of 0.72 degrees at the lowest speed.
        advanceClock(100);
        // Ten steps of 0.72 degrees make 7.2 degrees.
        waitFor(() -> Math.abs(turned(slow) - 10 * 0.72) < 0.01);

        click(R.id.tabRight_buttonAutoBlend);
        assertEquals("AUTOBLEND AND SHUFFLE: OFF", ShadowToast.getTextOfLatestToast());
        // Turning autoblend off stops both threads, so the pan must stay put under further clock
        // advances.
        assertStill();
        // Puts the blend speed slider back at its centre.
        touch(R.id.tabRight_sliderChannelShuffleSpeed, 0.5f);
    }

    @Test
    public void shuffleTakesOverFromAutoBlendAndStops() throws Exception {
        click(R.id.tabRight_buttonAutoBlend);
        click(R.id.tabRight_buttonShuffle);
        assertEquals("SHUFFLE: ON", ShadowToast.getTextOfLatestToast());
        // Starting shuffle replaces autoblend: the autoblend thread must be stopped and the
        // shuffle thread running.
        assertFalse(source.autoBlend.autoBlend.isRunning());
        assertTrue(source.autoBlend.shuffle.isRunning());

        awaitBlendThread();
        double start = source.pan.getValue();
        int before;
        synchronized (gains) {
            // The count taken before the clock moves gives, at index before - 1, the last gains
            // set before the advance. awaitBlendThread has already seen calls, so that index
            // exists.
            before = gains.size();
        }
        advanceClock(200);
        // The condition is a pan change of more than one degree in either direction, since shuffle
        // need not turn forwards.
        waitFor(() -> Math.abs(source.pan.getValue() - start) > 1);
        float[] first;
        synchronized (gains) {
            first = gains.get(before - 1);
        }
        float[] last = lastGains();
        // Shuffle must have changed at least one of the first two gains between before and after
        // the advance.
        assertTrue(first[0] != last[0] || first[1] != last[1]);

        click(R.id.tabRight_buttonShuffle);
        assertEquals("AUTOBLEND AND SHUFFLE: OFF", ShadowToast.getTextOfLatestToast());
        assertFalse(source.autoBlend.shuffle.isRunning());
        assertStill();
    }

    // ---- helpers

    private static short[] ramp(int n) {
        // Sample i is i * 7 cast to short, so it wraps past 32767: i = 4682 gives 32774, stored as
        // -32762. Neighbouring samples always differ, so a dropped or repeated sample changes the
        // bytes.
        short[] s = new short[n];
        for (int i = 0; i < n; i++) s[i] = (short) (i * 7);
        return s;
    }

    /** Stereo 16-bit frames whose two channels hold the frame's number (low and high half). */
    private static byte[] framesNumbered(int frames) {
        // Each frame holds two little-endian shorts, the low then the high 16 bits of i; frame
        // 70000 (0x11170) stores 0x1170 and 0x0001.
        ByteBuffer b = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) b.putShort((short) i).putShort((short) (i >> 16));
        return b.array();
    }

    private static int[] frameNumbers(byte[] pcm) {
        ByteBuffer b = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        int[] n = new int[pcm.length / 4];
        // Inverts framesNumbered: the low half is masked to unsigned, the high half is shifted up
        // 16 bits, and trailing bytes short of a whole frame are ignored.
        for (int i = 0; i < n.length; i++) n[i] = (b.getShort() & 0xFFFF) | (b.getShort() << 16);
        return n;
    }

    private static File writeWav(String name, int channels, int bits, byte[] data) throws IOException {
        // Builds the 44-byte PCM header: the RIFF size is 36 plus the data length, the fmt chunk
        // is 16 bytes with format 1, and the byte rate and block align come from channels and
        // bits. Stereo 16-bit gives 32000 bytes per second and 4-byte frames.
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(RATE).putInt(RATE * channels * bits / 8).putShort((short) (channels * bits / 8))
                .putShort((short) bits).put("data".getBytes()).putInt(data.length);
        // Files go into the recordings directory where the picker looks, replacing any earlier
        // file with the same name.
        File file = new File(StorageDirs.recordingsDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(h.array());
            out.write(data);
        }
        return file;
    }

    private void pick(int button, File file) {
        click(button);
        // The button starts the picker by intent; PickerDriver builds the picker from that started
        // intent and taps the named row, and the picker finishing shows the pick went through.
        FilePickerActivity picker = PickerDriver.openStarted(activity);
        PickerDriver.clickRow(picker, file.getName());
        assertTrue(picker.isFinishing());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling after each click runs whatever the click posted before the caller asserts.
        idle();
    }

    private RelativeSlider slider(int id) {
        return activity.findViewById(id);
    }

    /** A tap (down and up) at the point of the slider's track that stands for progress p. */
    private void touch(int id, float p) {
        press(id, p, MotionEvent.ACTION_DOWN);
        press(id, p, MotionEvent.ACTION_UP);
    }

    private void press(int id, float p, int action) {
        RelativeSlider s = slider(id);
        // Treats the thumb as a square as tall as the inner height, so x = paddingLeft + thumb / 2
        // + p * (inner - thumb) puts p = 0 and p = 1 on the thumb's centre at either end of the
        // track.
        int inner = s.getWidth() - s.getPaddingLeft() - s.getPaddingRight();
        int thumb = s.getHeight() - s.getPaddingTop() - s.getPaddingBottom();
        float x = s.getPaddingLeft() + thumb / 2 + p * (inner - thumb);
        float y = s.getHeight() / 2f;
        // The down and up events share the current uptime, and y is the slider's vertical middle.
        long t = SystemClock.uptimeMillis();
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        idle();
    }

    private String label() {
        return ((TextView) activity.findViewById(R.id.tabRight_labelTime)).getText().toString();
    }

    private PlaybackState state() {
        return source.player.getStateObservable().getValue();
    }

    private long position() {
        // Idles first so a position update posted to the main looper is reflected.
        idle();
        return source.player.getPositionObservable().getValue();
    }

    private float tempo() {
        return source.player.getTempoScale().getStoredValue().getValue();
    }

    private byte[] heard() {
        synchronized (speaker) {
            return speaker.toByteArray();
        }
    }

    private void clearSpeaker() {
        synchronized (speaker) {
            speaker.reset();
        }
    }

    private float[] lastGains() {
        synchronized (gains) {
            return gains.get(gains.size() - 1);
        }
    }

    /** Degrees the pan has turned forwards since from. */
    private double turned(double from) {
        // Adding 360 before the modulo keeps the result in 0 to 360 when the pan has wrapped:
        // going from 350 to 119.6 reads as 129.6.
        return (source.pan.getValue() - from + 360) % 360;
    }

    /** The blend threads reach the pan every few milliseconds, moved or not. */
    private void awaitBlendThread() throws Exception {
        int seen;
        synchronized (gains) {
            seen = gains.size();
        }
        // Requires more than two new listener calls after the count was taken.
        final int before = seen;
        waitFor(() -> {
            synchronized (gains) {
                return gains.size() > before + 2;
            }
        });
    }

    /** Once stopped, time passing no longer turns the pan. */
    private void assertStill() throws Exception {
        // The first sleep lets any step already under way finish. The pan must then be exactly
        // unchanged after 200 ms of shadow time and another real sleep.
        Thread.sleep(50);
        double still = source.pan.getValue();
        advanceClock(200);
        Thread.sleep(50);
        assertEquals(still, source.pan.getValue(), 0.0);
    }

    /** The blend threads step by the shadow clock, which moves only when the test moves it. */
    private static void advanceClock(long millis) {
        // idleFor moves the shadow clock forward by the given span and runs the main-looper tasks
        // that fall due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls for up to 20 s of wall time, idling the main looper and sleeping 10 ms between
        // checks. The final idle runs work posted by the step that made the condition true.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            Thread.sleep(10);
        }
        idle();
    }
}
