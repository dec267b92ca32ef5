/*
 * Robolectric tests of live capture and replay. serveRamp registers raw PCM with
 * ShadowMediaExtractor under a loopback url, RadioTestSettings points the app at it, and START is
 * pressed. The started service is then built with Robolectric from the recorded intent, because
 * Robolectric does not start services by itself. The app's threads run in real time while pass and
 * waitFor move the main looper and clock alongside them. Progress is observed through the meters,
 * bank snapshots and messages counted from ShadowLog. Because the ramp has a known shape, each
 * stored block can be checked for rate, gaps and resampling step.
 */
package com.belmero.echovoxx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;
import android.widget.TextView;

import com.belmero.audio.AudioBuffer;
import com.belmero.audio.ShortBlock;
import com.belmero.echovoxx.audio.MainAudioSource;
import com.belmero.echovoxx.audio.MyService;
import com.belmero.echovoxx.radiopref.RadioTestSettings;
import com.evsalia.views.ProgressView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * START captures the loopback station into the four banks, MyService replays them, STOP
 * ends both.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    private static final int[] METERS = {R.id.progressViewA, R.id.progressViewB,
            R.id.progressViewC, R.id.progressViewD};
    /**
     * The order matters: assertAlphas pairs index i with the letter 'A' + i.
     */
    private static final int[] LETTERS = {R.id.letterA, R.id.letterB, R.id.letterC, R.id.letterD};

    private final Application app = RuntimeEnvironment.getApplication();
    private EvxMainActivity activity;
    /**
     * This is non-null only while a started service is alive. pressStop clears it, so tearDown
     * destroys only a service that was left running.
     */
    private ServiceController<MyService> service;

    @After
    public void tearDown() {
        if (activity != null) {
            // Clears the playing flag that a test may have left set by never pressing STOP.
            activity.getAudioSource().playing.setValue(false);
        }
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Lets the app's threads run for about ms, moving the main looper and the SystemClock they
     * read along with real time.
     */
    static void pass(long ms) {
        // Works in 20 ms steps, so ms is rounded up: pass(30) runs two steps, 40 ms of looper time
        // and about 40 ms of real sleep.
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        // The condition is checked before each step, and the timeout counts steps rather than wall
        // time. With a timeout of 10000 it throws at t = 10020, after 501 steps.
        for (long t = 0; !condition.getAsBoolean(); t += 20) {
            if (t > timeoutMs) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pass(20);
        }
    }

    /** Serves mono 16-bit PCM whose sample i is i % period + 1 under the loopback url. */
    private static void serveRamp(String url, int sampleRate, int count, int period) {
        ByteBuffer bytes = ByteBuffer.allocate(count * 2).order(ByteOrder.nativeOrder());
        for (int i = 0; i < count; i++) {
            // Values run from 1 to period and then wrap back to 1. With period equal to count
            // there is no wrap, and every period used here fits in a short.
            bytes.putShort((short) (i % period + 1));
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(url),
                MediaFormat.createAudioFormat("audio/raw", sampleRate, 1), bytes.array());
    }

    private EvxMainActivity startMainScreen() {
        activity = Robolectric.buildActivity(EvxMainActivity.class).setup().get();
        // The banks are cleared, so every block a test inspects came from this run.
        for (AudioBuffer bank : activity.getAudioSource().streams.buffers) {
            bank.clear();
        }
        return activity;
    }

    /** Presses START and builds the started service as Android would. */
    private void pressStart() {
        activity.findViewById(R.id.btnStartStop).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1, as for a first start.
        service = Robolectric.buildService(MyService.class, started).create().startCommand(0, 1);
        // Checks that the service went to the foreground while starting.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
    }

    private void pressStop() {
        activity.findViewById(R.id.btnStartStop).performClick();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(MyService.class.getName(), stopped.getComponent().getClassName());
        // Robolectric only records the stop request, so the intent is checked and the service is
        // destroyed by hand.
        service.destroy();
        service = null;
        // the capture loop sees STOP and ends its feeders before a later START
        pass(100);
    }

    private static int size(AudioBuffer bank) {
        int size = 0;
        for (ShortBlock block : bank.snapshot().blocks) {
            // This counts samples, not frames; for mono banks the two are equal.
            size += block.samples.length;
        }
        return size;
    }

    private String label() {
        return ((TextView) activity.findViewById(R.id.btnStartStop)).getText().toString();
    }

    /** AudioTracks built so far: the framework's AudioTrack constructor logs each stream type use. */
    private static int audioTracks() {
        return logged("AudioTrack", "Use of stream types");
    }

    /** How many messages under the tag start with the text. */
    private static int logged(String tag, String start) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(start)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void startFillsBanksWithTheStationAndReplaysThemUntilStop() {
        String url = "http://127.0.0.1:8089/capture";
        // One run's 16000 samples are 2 s at 8000 Hz, and because period equals count the ramp
        // never wraps within a run.
        serveRamp(url, 8000, 16000, 16000);
        RadioTestSettings.use(app, url, 10, 0, 8000, 2);
        startMainScreen();
        MainAudioSource source = activity.getAudioSource();
        assertEquals("START", label());

        pressStart();
        // Every meter above 0 means every bank has received at least one block.
        waitFor("all four meters to rise", 10000, () -> {
            for (int id : METERS) {
                if (((ProgressView) activity.findViewById(id)).getProgress() <= 0f) {
                    return false;
                }
            }
            return true;
        });
        assertEquals("STOP", label());
        for (AudioBuffer bank : source.streams.buffers) {
            for (ShortBlock block : bank.snapshot().blocks) {
                // 0.25 to 1 s of the station's own samples, a run of the ramp, at 8000 Hz mono
                assertEquals(8000, block.sampleRate);
                assertEquals(1, block.channels);
                assertTrue(block.samples.length >= 2000 && block.samples.length <= 8000);
                assertTrue(block.samples[0] >= 1);
                for (int i = 1; i < block.samples.length; i++) {
                    // Consecutive steps of +1 show that each block is an unbroken stretch of the
                    // station at its own rate, with no dropped or repeated samples.
                    assertEquals(block.samples[i - 1] + 1, block.samples[i]);
                }
            }
        }
        // At least eight AudioTrack constructions show that replay is under way.
        waitFor("replay through AudioTrack", 10000, () -> audioTracks() >= 8);

        pressStop();
        pass(200);
        assertEquals("START", label());
        // Track and sample counts are recorded after STOP. Another 1.5 s must add neither, which
        // shows that capture and replay both ended.
        int tracks = audioTracks();
        int[] sizes = new int[4];
        for (int i = 0; i < 4; i++) {
            sizes[i] = size(source.streams.buffers[i]);
        }
        pass(1500);
        assertEquals(tracks, audioTracks());
        for (int i = 0; i < 4; i++) {
            assertEquals(sizes[i], size(source.streams.buffers[i]));
        }
    }

    @Test
    public void aTrackAt48000HzIsStoredAtTheResampleRate() {
        String url = "http://127.0.0.1:8089/hifi";
        // 10 s at 48000 Hz; one run per bank, as the pause between stations is long
        serveRamp(url, 48000, 480000, 24000);
        RadioTestSettings.use(app, url, 10, 600, 8000, 2);
        startMainScreen();
        AudioBuffer[] banks = activity.getAudioSource().streams.buffers;
        pressStart();
        // 72000 samples are 9 s at 8000 Hz, nine tenths of the 10 s run.
        waitFor("four banks holding more than 9 s", 10000, () -> {
            for (AudioBuffer bank : banks) {
                if (size(bank) < 72000) {
                    return false;
                }
            }
            return true;
        });
        pressStop();
        for (AudioBuffer bank : banks) {
            // 480000 samples at 8000 Hz are 80000: a sixth, less the unfinished last chunk
            assertTrue(size(bank) <= 80000);
            int steps = 0, sixes = 0, last = -1;
            for (ShortBlock block : bank.snapshot().blocks) {
                assertEquals(8000, block.sampleRate);
                // a block goes on where the one before it ended, the ramp wrapping at 24000
                if (last >= 0) {
                    // floorMod keeps the check valid across the wrap. With last at 23998 and the
                    // next block starting at 4, the difference is -23994, which floorMod brings to
                    // 6.
                    assertEquals(6, Math.floorMod(block.samples[0] - last, 24000));
                }
                last = block.samples[block.samples.length - 1];
                for (int i = 1; i < block.samples.length; i++) {
                    steps++;
                    // A step across the wrap is not 6. Wraps come once every 4000 stored samples
                    // (24000 / 6), far fewer than the 5% the threshold allows.
                    sixes += block.samples[i] - block.samples[i - 1] == 6 ? 1 : 0;
                }
            }
            // each stored sample stands for six of the station's
            assertTrue(sixes > steps * 0.95);
        }
    }

    @Test
    public void originalRateKeepsTheTrackAndBanksKeepToTheirSize() {
        String url = "http://127.0.0.1:8089/original";
        // 144000 samples at 48000 Hz are 3 s per run, and a period of 24000 makes the ramp wrap
        // every half second.
        serveRamp(url, 48000, 144000, 24000);
        // ORIGINAL (no resampling), 1 MB banks: 524288 samples, reached after four runs
        RadioTestSettings.use(app, url, 10, 0, null, 1);
        startMainScreen();
        AudioBuffer[] banks = activity.getAudioSource().streams.buffers;
        pressStart();
        waitFor("all four meters near full", 20000, () -> {
            for (int id : METERS) {
                if (((ProgressView) activity.findViewById(id)).getProgress() < 0.9f) {
                    return false;
                }
            }
            return true;
        });
        // Capture runs a little longer after the meters are near full, so growth past the bank
        // size would show in the check below.
        pass(500);
        pressStop();
        for (AudioBuffer bank : banks) {
            assertTrue(size(bank) <= 524288);
            for (ShortBlock block : bank.snapshot().blocks) {
                assertEquals(48000, block.sampleRate);
                // 12000 to 48000 samples are 0.25 to 1 s at the unchanged 48000 Hz.
                assertTrue(block.samples.length >= 12000 && block.samples.length <= 48000);
                // This is the expected successor of the first sample, wrap included: 24000 % 24000
                // + 1 = 1, and any other value v is followed by v + 1.
                assertEquals(block.samples[0] % 24000 + 1, block.samples[1]);
            }
        }
    }

    @Test
    public void aStationThatFailsAtOnceWaitsThePauseBeforeItsNextRun() {
        // nothing is served under this url, so each run ends as soon as it starts
        RadioTestSettings.use(app, "http://127.0.0.1:8089/none", 10, 600, 8000, 2);
        startMainScreen();
        pressStart();
        pass(1000);
        pressStop();
        // one run for each bank
        assertEquals(4, logged("RadioDecoder", "Starting radio thread"));
    }

    @Test
    public void panAngleFoldsIntoTheLettersGains() {
        startMainScreen();
        MainAudioSource source = activity.getAudioSource();
        // the pan is shared with later tests, whose blend goes on from it
        double before = source.pan.getValue();
        // 22.5 degrees: A and D full, B and C at half gain
        source.pan.push(22.5);
        // Pushed values reach the letters through the main looper, so the looper is idled before
        // the alphas are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Alpha is 0.25 plus 0.75 times the gain: half gain gives 0.625 and two thirds gives 0.75.
        assertAlphas(1f, 0.625f, 0.625f, 1f);
        // 300 folds to 60: A and D at two thirds, B and C full
        source.pan.push(300.0);
        shadowOf(Looper.getMainLooper()).idle();
        assertAlphas(0.75f, 1f, 1f, 0.75f);
        // 200 folds to 160 and then 20: B and C at 20/45
        source.pan.push(200.0);
        shadowOf(Looper.getMainLooper()).idle();
        assertAlphas(1f, 0.25f + 0.75f * 20f / 45f, 0.25f + 0.75f * 20f / 45f, 1f);
        // The stored pan keeps the raw 200; only the gains use the folded angle.
        assertEquals(200.0, source.pan.getValue(), 0.0);
        // Puts back the pan read at the start, so later tests blend from the same value.
        source.pan.push(before);
    }

    private void assertAlphas(float... alphas) {
        for (int i = 0; i < 4; i++) {
            // Alphas are compared within 0.001, which absorbs float rounding in fractions such as
            // 20/45.
            assertEquals("letter " + (char) ('A' + i), alphas[i],
                    activity.findViewById(LETTERS[i]).getAlpha(), 0.001f);
        }
    }
}
