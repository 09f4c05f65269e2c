package com.alnetra.visionplus2.manager;

import android.content.Context;
import android.media.AudioManager;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.alnetra.visionplus2.R;
import com.alnetra.visionplus2.SettingsStore;
import com.alnetra.visionplus2.Tools;
import com.alnetra.visionplus2.VisionPlusActivity;

import dji.sdk.api.DJIAircraft;

/**
 * The voice tab and the warning thresholds at work: while the aircraft is connected, speaks the
 * chosen values every voiceFreq seconds, and shows a warning each time the battery or the
 * satellite count falls below its threshold, speaking it again every voiceFeedbackFreq seconds
 * while it stays below. With auto boost on, speech is raised by boostDb decibels.
 */
public class VoiceFeedback {
    private final VisionPlusActivity activity;
    private final TextToSpeech tts;
    private final int sessionId;
    private LoudnessEnhancer booster;
    private long lastAnnounce = SystemClock.uptimeMillis(), lastWarning;
    private boolean batteryLow, gpsLow;

    public VoiceFeedback(VisionPlusActivity activity) {
        this.activity = activity;
        tts = new TextToSpeech(activity, status -> Log.d("VoiceFeedback", "speech engine: " + status));
        sessionId = ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).generateAudioSessionId();
    }

    /** One telemetry reading; distance is from home in metres. */
    public void update(DJIAircraft state, double distance) {
        SettingsStore settings = VisionPlusActivity.settings;
        long now = SystemClock.uptimeMillis();
        String battery = state.battery < settings.batteryWarningThreshold ? activity.getString(R.string.warning_battery_low_fmt, (int) state.battery) : null;
        String gps = state.satelliteCount < settings.gpsWarningThreshold ? activity.getString(R.string.warning_gps_low_fmt, state.satelliteCount) : null;
        boolean repeat = now - lastWarning >= settings.voiceFeedbackFreq * 1000L;
        if (repeat) lastWarning = now;
        batteryLow = warn(battery, batteryLow, repeat);
        gpsLow = warn(gps, gpsLow, repeat);
        if (now - lastAnnounce < settings.voiceFreq * 1000L) return;
        lastAnnounce = now;
        StringBuilder text = new StringBuilder();
        if (settings.altitudeFeedback) text.append(activity.getString(R.string.voice_altitude_fmt, Tools.formatDistanceMetersWhole(state.altitude))).append(". ");
        if (settings.distFeedback) text.append(activity.getString(R.string.voice_distance_fmt, Tools.formatDistanceMetersWhole(distance))).append(". ");
        if (settings.speedFeedback) text.append(activity.getString(R.string.voice_speed_fmt, Tools.formatSpeedKmhWhole(state.speed))).append(". ");
        if (settings.batteryFeedback) text.append(activity.getString(R.string.voice_battery_fmt, (int) state.battery)).append(". ");
        if (text.length() > 0) speak(text.toString().trim());
    }

    /** Shows the warning when it is new and speaks it then and on each repeat; false if there is none. */
    private boolean warn(String warning, boolean shown, boolean repeat) {
        if (warning != null && !shown) activity.showMessageText(warning, 1, -1);
        if (warning != null && (!shown || repeat)) speak(warning);
        return warning != null;
    }

    private void speak(String text) {
        SettingsStore settings = VisionPlusActivity.settings;
        if (!settings.voiceEnable) return;
        Bundle params = new Bundle();
        if (settings.autoBoost) {
            if (booster == null) booster = new LoudnessEnhancer(sessionId);
            booster.setTargetGain(settings.boostDb * 100);
            booster.setEnabled(true);
            params.putInt(TextToSpeech.Engine.KEY_PARAM_SESSION_ID, sessionId);
        }
        tts.speak(text, TextToSpeech.QUEUE_ADD, params, "feedback");
    }

    public void shutdown() {
        tts.shutdown();
        if (booster != null) booster.release();
    }
}
