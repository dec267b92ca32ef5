/*
 * Exercises the Speed & Echo screen against a fake microphone and a captured speaker. setUp
 * installs a Robolectric audio-record source that fills every read from a known byte stream
 * (micByte), using counters shared under MIC_LOCK. It also adds a listener that appends everything
 * written to audio tracks into speaker. Tests open the screen, work its switches, knob and
 * sliders, and wait for the recorder thread with waitFor. They then compare the file or speaker
 * bytes with the microphone stream. The audio source comes from a shared holder, so tearDown stops
 * any recording and tests reset what they change.
 */
package com.belmero.echovoxx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belmero.echovoxx.audio.AudioSourceHolder;
import com.belmero.echovoxx.audio.MainAudioSource;
import com.belmero.echovoxx.control.SessionManager;
import com.belmero.echovoxx.recording.RecordingPreferences;
import com.evsalia.thread.throttle.AdaptiveThrottle;
import com.evsalia.views.RotaryKnobView;
import com.galratec.relativeui.views.RelativeSlider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Speed & Echo screen: echo, recording to WAV, mic gain, delay, channel controls. */
@RunWith(RobolectricTestRunner.class)
public class SpeedEchoTest {
    /**
     * Guards micBytes and micReads, which the recorder thread writes inside the source and the
     * test thread reads.
     */
    private static final Object MIC_LOCK = new Object();
    /**
     * Total bytes handed out since setUp, which is also the stream position where the next read
     * starts.
     */
    private static long micBytes;
    /**
     * Number of reads served so far; this is the count failAtRead is compared with.
     */
    private static int micReads;
    /**
     * Read index at which the source throws. -1 never matches, so reads never fail. It is volatile
     * because the test thread sets it while the recorder thread reads it.
     */
    private static volatile int failAtRead = -1;
    /**
     * Collects every byte written to any audio track. It is locked on itself because tracks may
     * write from threads other than the test's.
     */
    private final ByteArrayOutputStream speaker = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener speakerListener = (track, data, format) -> {
        synchronized (speaker) {
            speaker.write(data, 0, data.length);
        }
    };
    private MainAudioSource source;

    /** The microphone's stream: sample k is (short) (k * 7919 + 13), little-endian. */
    private static short micSample(long k) {
        // Sample 0 is 13 and sample 1 is 7932. The cast keeps only the low 16 bits, so larger k
        // wrap into negative values.
        return (short) (k * 7919 + 13);
    }

    /**
     * Maps a byte position to the low byte of its sample for even positions and the high byte for
     * odd ones. For example, pos 2 is the low byte of 7932, 0xFC (-4 as a byte), and pos 3 is its
     * high byte, 0x1E.
     */
    private static byte micByte(long pos) {
        short s = micSample(pos / 2);
        return (byte) (pos % 2 == 0 ? s : s >> 8);
    }

    @Before
    public void setUp() {
        synchronized (MIC_LOCK) {
            micBytes = 0;
            micReads = 0;
        }
        failAtRead = -1;
        // Every source continues the same counter, so a recording's bytes are micByte(0),
        // micByte(1) and so on across all reads since setUp.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try { // keeps the recorder's loop from spinning flat out
                    Thread.sleep(2);
                } catch (InterruptedException ignored) {
                }
                // The whole read runs under the lock, so micBytes and micReads always move
                // together and a waiting test never sees a half-counted read. When micReads
                // reaches failAtRead, the read throws before filling data or counting. A
                // failAtRead of 40 therefore lets reads 0 to 39 through.
                synchronized (MIC_LOCK) {
                    if (micReads == failAtRead) throw new IllegalStateException("microphone gone");
                    for (int j = 0; j < size; j++) {
                        data[offset + j] = micByte(micBytes + j);
                    }
                    micBytes += size;
                    micReads++;
                }
                return size;
            }
        });
        ShadowAudioTrack.addAudioDataListener(speakerListener);
        // The tests treat this source's pipeline and channel values as the ones the screen sets
        // and shows.
        source = AudioSourceHolder.getInstance().getSource(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Only a running recorder is stopped and waited for. This keeps one test's recorder from
        // reading into the next test's source.
        if (source.pipeline.getRecording().getValue()) {
            source.pipeline.getRecording().setValue(false);
            waitFor(() -> !source.pipeline.getRecording().getValue(), "recorder stopped");
        }
        // The error listener is shared, so the one installed by the failure test is removed here.
        source.pipeline.getErrorListener().setValue(null);
        ShadowAudioTrack.removeAudioDataListener(speakerListener);
        ShadowAudioRecord.clearSource();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition, String what) {
        // Gives the recorder thread up to 20 seconds. Each pass idles the main looper so the
        // screen's posted updates, such as the button label, can happen.
        long end = System.nanoTime() + 20_000_000_000L;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static int reads() {
        synchronized (MIC_LOCK) {
            return micReads;
        }
    }

    private int spoken() {
        synchronized (speaker) {
            return speaker.size();
        }
    }

    /**
     * A down and an up at the same point make a tap, which the sliders here answer by moving to
     * that position.
     */
    private static void touch(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Turns the knob by the given degrees (negative: counter-clockwise) with a drag. */
    private static void turn(RotaryKnobView knob, double degrees) {
        // The drag starts 20 px right of centre, at angle 0, and moves to the point at the given
        // angle on the same circle. The knob therefore sees a pure rotation by that many degrees.
        float cx = knob.getWidth() / 2f, cy = knob.getHeight() / 2f, r = 20;
        long t = SystemClock.uptimeMillis();
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx + r, cy, 0));
        double a = Math.toRadians(degrees);
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE,
                cx + (float) (r * Math.cos(a)), cy + (float) (r * Math.sin(a)), 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, cx, cy, 0));
        idle();
    }

    private static ActivityController<LeftTabActivity> open() {
        ActivityController<LeftTabActivity> c = Robolectric.buildActivity(LeftTabActivity.class).setup();
        idle();
        return c;
    }

    private static View switchHalf(LeftTabActivity a, int switchId, int halfId) {
        return a.findViewById(switchId).findViewById(halfId);
    }

    private static String text(LeftTabActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id the image's drawable was created from. This tells which half of a
     * switch shows the on image.
     */
    private static int drawableOf(View image) {
        return shadowOf(((android.widget.ImageView) image).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void echoWithoutRecordingPlaysMicrophoneAfterTheSliderDelayAndWritesNoFile() {
        LeftTabActivity a = open().get();
        switchHalf(a, R.id.tabLeft_switchRec, R.id.tl_switch_off).performClick();
        RelativeSlider delay = a.findViewById(R.id.tabLeft_sliderDelay);
        // A tap at the middle gives progress 0.5. With delay = 10000 × progress², that is about
        // 2500 ms, inside the asserted range.
        touch(delay, delay.getWidth() / 2f, delay.getHeight() / 2f);
        int delayMs = source.pipeline.getDelayMs().getValue();
        assertTrue("delay from the slider's middle: " + delayMs, delayMs > 1500 && delayMs < 4000);

        View start = a.findViewById(R.id.buttonStartRecordEcho);
        assertEquals("START", text(a, R.id.buttonStartRecordEcho));
        start.performClick();
        // Twenty reads show the recorder is capturing, and the label has flipped, before any delay
        // time passes.
        waitFor(() -> reads() >= 20 && text(a, R.id.buttonStartRecordEcho).equals("STOP"), "echo running");
        // Advances the main looper's clock to just short of the delay. Microphone reads keep
        // arriving on their own thread, yet nothing may reach the speaker yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delayMs - 50));
        int before = reads();
        waitFor(() -> reads() >= before + 10, "more microphone reads");
        assertEquals("nothing reaches the speaker before the delay", 0, spoken());

        // 100 ms more carries the clock 50 ms past the delay, after which the echo must play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor(() -> spoken() >= 20_000, "echo on the speaker");
        byte[] played;
        synchronized (speaker) {
            played = speaker.toByteArray();
        }
        byte[] expected = new byte[played.length];
        // The speaker must replay the stream from its first byte, with nothing dropped, reordered
        // or changed.
        for (int i = 0; i < expected.length; i++) expected[i] = micByte(i);
        assertArrayEquals("the speaker gets the microphone's samples in order", expected, played);

        start.performClick();
        waitFor(() -> text(a, R.id.buttonStartRecordEcho).equals("START"), "echo stopped");
        // The recordings folder must stay empty because the rec switch was off.
        assertEquals("no file with the rec switch off", 0, StorageDirs.recordingsDir().list().length);
    }

    @Test
    public void recordingWritesSessionWavWithTheKnobsGain() throws Exception {
        LeftTabActivity a = open().get();
        String session = SessionManager.getInstance(a).getSessionName();
        View recOn = switchHalf(a, R.id.tabLeft_switchRec, R.id.tl_switch_on);
        recOn.performClick();
        assertEquals(R.drawable.switch_on, drawableOf(recOn));

        RotaryKnobView knob = a.findViewById(R.id.tabLeft_knobMicGain);
        // The knob starts at 315°, which the rule angle = 45 + gain × 270 gives for gain 1.
        assertEquals(315f, knob.getAngle(), 0.01f);
        // Turning back 135° lands at 180°, and (180 − 45) / 270 = 0.5 gives the gain.
        turn(knob, -135);
        float gain = source.pipeline.getGain().getValue();
        assertEquals(0.5f, gain, 0.01f);
        assertEquals(45 + gain * 270, knob.getAngle(), 0.01f);

        a.findViewById(R.id.buttonStartRecordEcho).performClick();
        // The delay slider and the rec switch are locked while recording.
        RelativeSlider delay = a.findViewById(R.id.tabLeft_sliderDelay);
        // Thirty reads make sure samples are being written before the locked controls are tried.
        waitFor(() -> reads() >= 30 && text(a, R.id.buttonStartRecordEcho).equals("STOP")
                && !delay.isEnabled() && !recOn.isEnabled(), "recording with delay and rec switch locked");
        // Tapping the slider's right end while it is locked must leave the delay at 500 ms.
        touch(delay, delay.getWidth() - 1, delay.getHeight() / 2f);
        assertEquals(500, (int) source.pipeline.getDelayMs().getValue());

        a.findViewById(R.id.buttonStartRecordEcho).performClick();
        // Stopping must leave exactly one file, the WAV, with nothing left beside it.
        waitFor(() -> text(a, R.id.buttonStartRecordEcho).equals("START") && delay.isEnabled()
                && StorageDirs.recordingsDir().list().length == 1, "stopped, only the WAV file left");

        File wav = StorageDirs.recordingsDir().listFiles()[0];
        assertTrue(wav.getName(), wav.getName().matches(
                java.util.regex.Pattern.quote(session) + "_\\d{4}(_\\d\\d){5}\\.wav"));
        // The header is checked against the same 44-byte layout: mono, 16-bit, 44100 Hz PCM, with
        // byte rate 88200 = 44100 × 2 and block align 2.
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        byte[] tag = new byte[4];
        b.get(tag);
        assertEquals("RIFF", new String(tag, "US-ASCII"));
        // The RIFF size is the file length minus 8, the bytes of the RIFF tag and this size field.
        assertEquals(b.capacity() - 8, b.getInt());
        b.get(tag);
        assertEquals("WAVE", new String(tag, "US-ASCII"));
        b.get(tag);
        assertEquals("fmt ", new String(tag, "US-ASCII"));
        assertEquals(16, b.getInt());
        assertEquals(1, b.getShort());
        assertEquals(1, b.getShort());
        assertEquals(44100, b.getInt());
        assertEquals(88200, b.getInt());
        assertEquals(2, b.getShort());
        assertEquals(16, b.getShort());
        b.get(tag);
        assertEquals("data", new String(tag, "US-ASCII"));
        int dataSize = b.getInt();
        // The data chunk runs to the end of the file, and its size must equal every byte the fake
        // microphone handed out, so no read is lost at stop.
        assertEquals(b.capacity() - 44, dataSize);
        synchronized (MIC_LOCK) {
            assertEquals("every microphone byte is in the file", micBytes, dataSize);
        }
        short[] got = new short[dataSize / 2];
        short[] want = new short[got.length];
        for (int k = 0; k < got.length; k++) {
            got[k] = b.getShort();
            // Each stored sample is the mic sample times the gain, truncated toward zero by the
            // int cast. Sample 0 gives 13 × 0.5 = 6.5, stored as 6, and sample 1 gives 3966.
            want[k] = (short) (int) (micSample(k) * gain);
        }
        assertArrayEquals(want, got);
    }

    @Test
    public void aFailedRecordingLeavesNoFileAndReportsTheError() {
        LeftTabActivity a = open().get();
        java.util.concurrent.atomic.AtomicReference<Exception> error = new java.util.concurrent.atomic.AtomicReference<>();
        // Errors reach the test through the pipeline's shared listener, which tearDown clears
        // again.
        source.pipeline.getErrorListener().setValue(error::set);
        // Reads 0 to 39 succeed, and read 40 throws inside the recorder thread.
        failAtRead = 40;
        a.findViewById(R.id.buttonStartRecordEcho).performClick();
        waitFor(() -> reads() >= 20, "recording");
        // While recording, the only file is a .wav.raw one, not yet the final WAV.
        assertTrue(StorageDirs.recordingsDir().list()[0].endsWith(".wav.raw"));
        waitFor(() -> error.get() != null && text(a, R.id.buttonStartRecordEcho).equals("START"), "failure reported");
        // The reported exception wraps the microphone's, so its cause carries the thrown message.
        assertEquals("microphone gone", error.get().getCause().getMessage());
        // After the failure, the raw file must be deleted and no WAV made.
        waitFor(() -> StorageDirs.recordingsDir().list().length == 0, "no file kept");
    }

    @Test
    public void delayLabelFollowsTheSlider() {
        LeftTabActivity a = open().get();
        // The default 500 ms sits at progress √0.05 ≈ 0.224, because progress is √(ms / 10000).
        assertEquals("ECHO DELAY: 500 MS", text(a, R.id.tabLeft_labelEcho));
        RelativeSlider delay = a.findViewById(R.id.tabLeft_sliderDelay);
        assertEquals(Math.sqrt(0.05), delay.getProgress(), 1e-3);
        touch(delay, delay.getWidth() * 0.8f, delay.getHeight() / 2f);
        int ms = source.pipeline.getDelayMs().getValue();
        // 80% of the width gives about 0.8² × 10000 = 6400 ms, inside the asserted range.
        assertTrue("delay at 80% of the slider: " + ms, ms > 5000 && ms < 9000);
        assertEquals(Math.sqrt(ms / 10000.0), delay.getProgress(), 1e-3);
        assertEquals("ECHO DELAY: " + ms + " MS", text(a, R.id.tabLeft_labelEcho));
        // The slider's two ends give the range's limits, 0 and 10000 ms.
        touch(delay, 0, delay.getHeight() / 2f);
        assertEquals("ECHO DELAY: 0 MS", text(a, R.id.tabLeft_labelEcho));
        touch(delay, delay.getWidth(), delay.getHeight() / 2f);
        assertEquals("ECHO DELAY: 10000 MS", text(a, R.id.tabLeft_labelEcho));
        assertEquals(10000, (int) source.pipeline.getDelayMs().getValue());
    }

    @Test
    public void channelSliderAndSwitchSetTheBanksReplayIntervalAndOnOff() {
        LeftTabActivity a = open().get();
        // Channel two's throttle is shared, so finally restores the 25 ms interval and the on
        // state that other tests expect.
        AdaptiveThrottle two = source.channelTwo;
        try {
            RelativeSlider slider = a.findViewById(R.id.tabLeft_slider2);
            // The slider's progress is (interval − 25) / 2975, so 25 ms maps to 0 and 3000 ms maps
            // to 1.
            assertEquals((two.minIntervalMillis.get() - 25) / 2975f, slider.getProgress(), 1e-3);
            touch(slider, slider.getWidth() / 2f, 0); // top: the longest interval
            assertEquals(3000, two.minIntervalMillis.get());
            // At 60% of the height the progress must fall between 0.2 and 0.6, and the interval
            // must be 25 + 2975 × progress truncated to int. A progress of 0.4, for example, would
            // give 1215 ms.
            touch(slider, slider.getWidth() / 2f, slider.getHeight() * 0.6f);
            assertEquals((int) (25 + 2975 * slider.getProgress()), two.minIntervalMillis.get());
            assertTrue(slider.getProgress() > 0.2f && slider.getProgress() < 0.6f);
            // Only channel two moves; channel one keeps its 25 ms.
            assertEquals(25, source.channelOne.minIntervalMillis.get());

            View off = switchHalf(a, R.id.tabLeft_switch2, R.id.tl_switch_off);
            off.performClick();
            assertFalse(two.enabled.get());
            assertTrue(source.channelThree.enabled.get());
            // The tapped off half shows the on image, which marks the selected side of the switch.
            assertEquals(R.drawable.switch_on, drawableOf(off));
            switchHalf(a, R.id.tabLeft_switch2, R.id.tl_switch_on).performClick();
            assertTrue(two.enabled.get());
        } finally {
            two.minIntervalMillis.set(25);
            two.enabled.set(true);
        }
    }

    @Test
    public void settingsAreBackAfterLeavingAndReopening() {
        ActivityController<LeftTabActivity> c = open();
        LeftTabActivity a = c.get();
        RelativeSlider delay = a.findViewById(R.id.tabLeft_sliderDelay);
        // 70% of the width sets about 0.7² × 10000 = 4900 ms.
        touch(delay, delay.getWidth() * 0.7f, delay.getHeight() / 2f);
        int ms = source.pipeline.getDelayMs().getValue();
        // From the starting 315°, a 90° counter-clockwise turn gives 225°, so the gain is (225 −
        // 45) / 270 ≈ 0.667.
        turn(a.findViewById(R.id.tabLeft_knobMicGain), -90);
        float gain = source.pipeline.getGain().getValue();
        switchHalf(a, R.id.tabLeft_switchRec, R.id.tl_switch_off).performClick();
        a.findViewById(R.id.tabLeft_buttonBack).performClick();
        assertTrue(a.isFinishing());
        // Leaving and destroying the screen must have stored the delay, gain and rec switch in
        // RecordingPreferences.
        c.pause().stop().destroy();

        RecordingPreferences prefs = new RecordingPreferences(RuntimeEnvironment.getApplication());
        assertEquals(ms, prefs.getEchoDelay());
        assertEquals(gain, prefs.getMicVolume(), 1e-6f);
        assertFalse(prefs.isRecordingEnabled());
        // As after a new process: the shared values start from scratch, the stored ones bring them back.
        source.pipeline.getDelayMs().setValue(500);
        source.pipeline.getGain().setValue(1f);
        source.recordingEnabled.setValue(true);

        // The reopened screen must show the stored values and write them back into the shared
        // pipeline.
        LeftTabActivity b = open().get();
        assertEquals("ECHO DELAY: " + ms + " MS", text(b, R.id.tabLeft_labelEcho));
        assertEquals(Math.sqrt(ms / 10000.0), ((RelativeSlider) b.findViewById(R.id.tabLeft_sliderDelay)).getProgress(), 1e-3);
        assertEquals(45 + gain * 270, ((RotaryKnobView) b.findViewById(R.id.tabLeft_knobMicGain)).getAngle(), 0.01f);
        // With rec turned off, the off half shows the on image and the on half shows the off
        // image.
        assertEquals(R.drawable.switch_on, drawableOf(switchHalf(b, R.id.tabLeft_switchRec, R.id.tl_switch_off)));
        assertEquals(R.drawable.switch_off, drawableOf(switchHalf(b, R.id.tabLeft_switchRec, R.id.tl_switch_on)));
        assertEquals(ms, (int) source.pipeline.getDelayMs().getValue());
        assertFalse(source.recordingEnabled.getValue());
    }
}
