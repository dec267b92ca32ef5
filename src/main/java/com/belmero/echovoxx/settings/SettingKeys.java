package com.belmero.echovoxx.settings;

/**
 * The store indexes entries by these strings, so every string must stay unique. The type parameter
 * only limits which typed listen or supply method accepts a key. The defaults are those of the
 * preferences behind each setting: mic volume 1, echo delay 500 ms (progress sqrt(500 / 10000)),
 * recording enabled, the reverb fallbacks of ReverbPreferences and the 0.5 start of the shuffle
 * speed.
 */
public class SettingKeys {
    public static final SettingKey<Float> KOG_ANGLE = new SettingKey<>("kogAngle", 0f);
    public static final SettingKey<Integer> MODE = new SettingKey<>("mode", 0);
    public static final SettingKey<Integer> BANK_ID = new SettingKey<>("bankId", 0);
    public static final SettingKey<Float> MIC_GAIN_ANGLE = new SettingKey<>("micGainAngle", 1f);
    public static final SettingKey<Boolean> RECORDING_ENABLED = new SettingKey<>("recordingEnabled", true);
    public static final SettingKey<Float> ECHO_DELAY_PROGRESS = new SettingKey<>("echoDelayProgress", 0.2236f);
    public static final SettingKey<String> REVERB_STRING = new SettingKey<>("reverbString", "EnvironmentalReverb;roomLevel=0;roomHFLevel=0;decayTime=500;decayHFRatio=1000;reflectionsLevel=0;reflectionsDelay=0;reverbLevel=0;reverbDelay=0;diffusion=5;density=0");
    public static final SettingKey<Integer> AUTO_BLEND_MODE = new SettingKey<>("autoBlendMode", 0);
    public static final SettingKey<Float> CHANNEL_SHUFFLE_SPEED_PROGRESS = new SettingKey<>("channelShuffleSpeedProgress", 0.5f);
}
