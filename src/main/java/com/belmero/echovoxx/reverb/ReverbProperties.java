/*
 * Provides one accessor object for each of ten EnvironmentalReverb parameters. Each accessor pairs
 * the live engine getter and setter with the matching field of an EnvironmentalReverb.Settings
 * snapshot. This lets ReverbPanel copy a value between the snapshot, the engine and the UI without
 * branching on the parameter. Values travel as int. Accessors for parameters that the engine and
 * Settings hold as short narrow with a cast. The decayTime, reflectionsDelay and reverbDelay
 * accessors pass the int through unchanged.
 */
package com.belmero.echovoxx.reverb;

import android.media.audiofx.EnvironmentalReverb;

public class ReverbProperties {
    /**
     * Values in and out are plain ints in the engine's units. Implementations read or write
     * exactly one parameter on either an engine or a Settings object.
     */
    static abstract class PropertyAccessor {
        public abstract int getValue(EnvironmentalReverb reverb);
        public abstract void setValue(EnvironmentalReverb reverb, int value);
        public abstract int getSettingValue(EnvironmentalReverb.Settings settings);
        public abstract void setSettingValue(EnvironmentalReverb.Settings settings, int value);

        /**
         * Creation-order number, used only to label log lines.
         */
        public final int index;

        /**
         * Static, so numbering continues across instances. The first ReverbProperties numbers its
         * accessors 1 to 10 in field order, from decayHFRatio to roomLevel, and a second one would
         * continue from 11.
         */
        private static int nextIndex = 1;
        public PropertyAccessor() {
            index = nextIndex++;
        }
    }

    PropertyAccessor decayHFRatio = new PropertyAccessor() {
        @Override
        public int getValue(EnvironmentalReverb reverb) {
            return reverb.getDecayHFRatio();
        }

        @Override
        public void setValue(EnvironmentalReverb reverb, int value) {
            // The cast keeps only the low 16 bits, so an int outside the short range wraps. For
            // example, 40000 becomes -25536. The panel's range of 100..2000 stays inside the short
            // range.
            reverb.setDecayHFRatio((short) value);
        }

        @Override
        public int getSettingValue(EnvironmentalReverb.Settings settings) {
            return settings.decayHFRatio;
        }

        @Override
        public void setSettingValue(EnvironmentalReverb.Settings settings, int value) {
            settings.decayHFRatio = (short) value;
        }
    };

    PropertyAccessor decayTime = new PropertyAccessor() {
        @Override
        public int getValue(EnvironmentalReverb reverb) {
            return reverb.getDecayTime();
        }

        @Override
        public void setValue(EnvironmentalReverb reverb, int value) {
            // decayTime is an int in both the engine and Settings, so no narrowing happens here.
            // The panel range reaches 20000.
            reverb.setDecayTime(value);
        }

        @Override
        public int getSettingValue(EnvironmentalReverb.Settings settings) {
            return settings.decayTime;
        }

        @Override
        public void setSettingValue(EnvironmentalReverb.Settings settings, int value) {
            settings.decayTime = value;
        }
    };

    PropertyAccessor density = new PropertyAccessor() {
        @Override
        public int getValue(EnvironmentalReverb reverb) {
            return reverb.getDensity();
        }

        @Override
        public void setValue(EnvironmentalReverb reverb, int value) {
            // Narrowed to short like the other short-typed parameters. The panel's range of
            // 0..1000 fits.
            reverb.setDensity((short) value);
        }

        @Override
        public int getSettingValue(EnvironmentalReverb.Settings settings) {
            return settings.density;
        }

        @Override
        public void setSettingValue(EnvironmentalReverb.Settings settings, int value) {
            settings.density = (short) value;
        }
    };

    PropertyAccessor diffusion = new PropertyAccessor() {
        @Override
        public int getValue(EnvironmentalReverb reverb) {
            return reverb.getDiffusion();
        }

        @Override
        public void setValue(EnvironmentalReverb reverb, int value) {
            // Bound to the knob that ReverbPanel labels as echo density, with a range of 0..1000.
            reverb.setDiffusion((short) value);
        }

        @Override
        public int getSettingValue(EnvironmentalReverb.Settings settings) {
            return settings.diffusion;
        }

        @Override
        public void setSettingValue(EnvironmentalReverb.Settings settings, int value) {
            settings.diffusion = (short) value;
        }
    };

    PropertyAccessor reflectionsDelay = new PropertyAccessor() {
        @Override
        public int getValue(EnvironmentalReverb reverb) {
            return reverb.getReflectionsDelay();
        }

        @Override
        public void setValue(EnvironmentalReverb reverb, int value) {
            // An int parameter, so it is passed through unchanged. The panel range is 0..300.
            reverb.setReflectionsDelay(value);
        }

        @Override
        public int getSettingValue(EnvironmentalReverb.Settings settings) {
            return settings.reflectionsDelay;
        }

        @Override
        public void setSettingValue(EnvironmentalReverb.Settings settings, int value) {
            settings.reflectionsDelay = value;
        }
    };

    PropertyAccessor reflectionsLevel = new PropertyAccessor() {
        @Override
        public int getValue(EnvironmentalReverb reverb) {
            return reverb.getReflectionsLevel();
        }

        @Override
        public void setValue(EnvironmentalReverb reverb, int value) {
            // The panel's range of -9000..1000 fits in a short, so the cast does not change the
            // value.
            reverb.setReflectionsLevel((short) value);
        }

        @Override
        public int getSettingValue(EnvironmentalReverb.Settings settings) {
            return settings.reflectionsLevel;
        }

        @Override
        public void setSettingValue(EnvironmentalReverb.Settings settings, int value) {
            settings.reflectionsLevel = (short) value;
        }
    };

    PropertyAccessor reverbDelay = new PropertyAccessor() {
        @Override
        public int getValue(EnvironmentalReverb reverb) {
            return reverb.getReverbDelay();
        }

        @Override
        public void setValue(EnvironmentalReverb reverb, int value) {
            // An int parameter passed through unchanged. The panel range is 0..100.
            reverb.setReverbDelay(value);
        }

        @Override
        public int getSettingValue(EnvironmentalReverb.Settings settings) {
            return settings.reverbDelay;
        }

        @Override
        public void setSettingValue(EnvironmentalReverb.Settings settings, int value) {
            settings.reverbDelay = value;
        }
    };

    PropertyAccessor reverbLevel = new PropertyAccessor() {
        @Override
        public int getValue(EnvironmentalReverb reverb) {
            return reverb.getReverbLevel();
        }

        @Override
        public void setValue(EnvironmentalReverb reverb, int value) {
            // Narrowed to short. The panel range is -9000..2000.
            reverb.setReverbLevel((short) value);
        }

        @Override
        public int getSettingValue(EnvironmentalReverb.Settings settings) {
            return settings.reverbLevel;
        }

        @Override
        public void setSettingValue(EnvironmentalReverb.Settings settings, int value) {
            settings.reverbLevel = (short) value;
        }
    };

    PropertyAccessor roomHFLevel = new PropertyAccessor() {
        @Override
        public int getValue(EnvironmentalReverb reverb) {
            return reverb.getRoomHFLevel();
        }

        @Override
        public void setValue(EnvironmentalReverb reverb, int value) {
            // Narrowed to short. The panel range is -9000..0.
            reverb.setRoomHFLevel((short) value);
        }

        @Override
        public int getSettingValue(EnvironmentalReverb.Settings settings) {
            return settings.roomHFLevel;
        }

        @Override
        public void setSettingValue(EnvironmentalReverb.Settings settings, int value) {
            settings.roomHFLevel = (short) value;
        }
    };

    /**
     * The only accessor driven by the slider rather than a knob, with a range of -9000..0.
     */
    PropertyAccessor roomLevel = new PropertyAccessor() {
        @Override
        public int getValue(EnvironmentalReverb reverb) {
            return reverb.getRoomLevel();
        }

        @Override
        public void setValue(EnvironmentalReverb reverb, int value) {
            reverb.setRoomLevel((short) value);
        }

        @Override
        public int getSettingValue(EnvironmentalReverb.Settings settings) {
            return settings.roomLevel;
        }

        @Override
        public void setSettingValue(EnvironmentalReverb.Settings settings, int value) {
            settings.roomLevel = (short) value;
        }
    };

}
