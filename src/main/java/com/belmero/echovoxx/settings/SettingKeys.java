package com.belmero.echovoxx.settings;

/**
 * The store indexes entries by these strings, so every string must stay unique. The type parameter
 * only limits which typed listen or supply method accepts a key.
 */
public class SettingKeys {
    public static final SettingKey<Float> KOG_ANGLE = new SettingKey<>("kogAngle");
    public static final SettingKey<Integer> MODE = new SettingKey<>("mode");
    public static final SettingKey<Integer> BANK_ID = new SettingKey<>("bankId");
    public static final SettingKey<Float> MIC_GAIN_ANGLE = new SettingKey<>("micGainAngle");
    public static final SettingKey<Boolean> RECORDING_ENABLED = new SettingKey<>("recordingEnabled");
    public static final SettingKey<Float> ECHO_DELAY_PROGRESS = new SettingKey<>("echoDelayProgress");
    public static final SettingKey<String> REVERB_STRING = new SettingKey<>("reverbString");
    public static final SettingKey<Integer> AUTO_BLEND_MODE = new SettingKey<>("autoBlendMode");
    public static final SettingKey<Float> CHANNEL_SHUFFLE_SPEED_PROGRESS = new SettingKey<>("channelShuffleSpeedProgress");
}
