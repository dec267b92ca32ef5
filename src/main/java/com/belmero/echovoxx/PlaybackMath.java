/*
 * Numeric helpers for playback controls: a piecewise curve that maps 0..1 onto a factor and its
 * inverse, conversions between frame position and 0..1 progress, and formatting for two-decimal
 * numbers and "m:ss / m:ss" time labels. The position helpers read the current source from the
 * controller's queue observable on every call and fall back to 0 or a dashed placeholder when
 * there is none. curve and inverseCurve carry no state and pair up: progress from one gives back
 * the factor through the other.
 */
package com.belmero.echovoxx;

import com.evsalia.audio.player.AudioMath;
import com.evsalia.audio.player.AudioSource;
import com.evsalia.audio.player.PlaybackController;
import com.evsalia.filter.ReversingStream;

import java.text.DecimalFormat;

public class PlaybackMath {
    // maps 0..1 onto a factor of 0.25..4, with 1 at the midpoint
    public static float curve(float x) {
        float y;
        if (x < 0.5f) {
            // Examples: x = 0 gives z = 1 and 1/4 = 0.25; x = 0.25 gives 1/2.5 = 0.4; x = 0.75
            // gives 2.5; x = 1 gives 4. The clamps only act for x outside 0..1.
            float z = (0.5f - x) / 0.5f;
            y = (float) (1.0 / (z * 3.0 + 1.0));
        } else {
            float z = (x - 0.5f) / 0.5f;
            y = (float) (z * 3.0 + 1.0);
        }
        if (y < 0.25f) {
            y = 0.25f;
        }
        if (y > 4.0f) {
            y = 4.0f;
        }
        return y;
    }

    public static float positionToProgress(PlaybackController controller, long position) {
        AudioSource source = controller.getQueueObservable().getValue();
        float progress = 0.0f;
        if (source != null) {
            // Example: frame 44100 of 88200 gives 0.5. With a frame count of 0, a positive
            // position gives infinity, clamped to 1, while position 0 gives NaN, which passes both
            // checks and is returned.
            progress = (float)((double) position / source.getFrameCount());
            if (progress < 0.0f) progress = 0.0f;
            if (progress > 1.0f) progress = 1.0f;
        }
        return progress;
    }

    public static long progressToPosition(PlaybackController controller, float progress) {
        AudioSource source = controller.getQueueObservable().getValue();
        long position = 0;
        if (source != null) {
            // Rounded to the nearest frame: 1000 frames at progress 0.3333 gives 333.3, returned
            // as 333.
            position = Math.round((double) source.getFrameCount() * progress);
        }
        return position;
    }

    public static String formatDecimal(double d) {
        // Rounds to two places, then pads: 3.14159 becomes "3.14" and 1.5 becomes "1.50".
        double rounded = Math.round(d * 100.0) / 100.0;
        return new DecimalFormat("0.00").format(rounded);
    }

    private static void appendTime(final PlaybackController controller, StringBuilder builder, double seconds) {
        // Fractions are dropped and minutes are not wrapped into hours: 75.9 s gives "1:15", 5 s
        // gives "0:05", 3725 s gives "62:05".
        int secint = (int) seconds;
        int mins = secint / 60;
        int secs = secint % 60;
        builder.append(mins).append(':');
        if (secs < 10) {
            builder.append('0');
        }
        builder.append(secs);
    }

    public static void appendTimeLabel(final PlaybackController controller, StringBuilder durationText, long position) {
        AudioSource source = controller.getQueueObservable().getValue();
        if (source == null) {
            durationText.append("-:-- / -:--");
        } else {
            double totalDuration = AudioMath.getDurationSeconds(source);
            double elapsedSeconds = AudioMath.getPositionSeconds(source, position);
            // For a reversing stream the position counts from the end, so elapsed time is measured
            // back from the total.
            if (source instanceof ReversingStream) {
                elapsedSeconds = totalDuration - elapsedSeconds;
            }
            if (elapsedSeconds < 0.0) {
                elapsedSeconds = 0.0;
            }
            if (elapsedSeconds > totalDuration) {
                elapsedSeconds = totalDuration;
            }

            appendTime(controller, durationText, elapsedSeconds);
            durationText.append(" / ");
            appendTime(controller, durationText, totalDuration);
        }
    }

    public static float inverseCurve(float x) {
        float p;
        if (x < 1f) {
            // Inverts curve without clamping: 0.4 gives 0.5 − ((2.5 − 1) / 3) × 0.5 = 0.25, and
            // 2.5 gives (1.5 / 3) × 0.5 + 0.5 = 0.75.
            p = (float) (0.5 - ((1.0f / x - 1.0) / 3.0) * 0.5);
        } else {
            p = (float) ((x - 1f) / 3.0f * 0.5 + 0.5);
        }
        return p;
    }
}
