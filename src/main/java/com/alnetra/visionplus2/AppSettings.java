package com.alnetra.visionplus2;

/**
 * Callback types of the settings dialog's go-home and max altitude requests. The values
 * themselves are held by SettingsStore, which answers these callbacks.
 */
public class AppSettings {

	/**
	 * Receives the aircraft's answer to SettingsStore.setGoHomeAltitude.
	 */
	public interface GoHomeAltitudeCallback {
		void onResult(boolean ok);
	}

	/**
	 * Receives the aircraft's answer to SettingsStore.setMaxAltitude.
	 */
	public interface MaxAltitudeCallback {
		void onResult(boolean ok);
	}
}
