/*
 * Reads air pressure from the device's pressure sensor and reports altitude relative to a
 * calibrated base. attach must run first to look up the sensor service and sensor, and
 * startListening then registers this object for events. onSensorChanged keeps a new pressure only
 * when it moves more than 0.15 hPa from the stored one. calibrate stores the absolute altitude of
 * that pressure as the base, and getRelativeAltitude subtracts the base from the altitude of the
 * latest pressure.
 */
package com.alnetra.visionplus2.manager;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * This class is used to monitor altitude data.
 */
public class AltitudeManager implements SensorEventListener {

    private SensorManager sensorManager = null;
    private Sensor altitudeSensor = null;
    private float baseAltitude = 0.0F;
    // Latest pressure reading, -1 until the first sensor event
    private float currentPressure = -1.0F;
    private double altitudeOffset = -1.0f;
    // Set by calibrate() before the first reading, which then calibrates
    private boolean calibrateOnReading = false;
    private Context context;

    public void attach(Context context) {
        this.context = context;
        this.sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);

        if (this.sensorManager != null) {
            // The result stays null on devices without a barometer.
            this.altitudeSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        Log.d("AltitudeManager",
            "Sensor " + sensor.toString() + " accuracy changed: " + String.valueOf(accuracy));
    }

    public boolean isAvailable() {
        return this.sensorManager != null && this.altitudeSensor != null;
    }

    public float getRelativeAltitude() {
        // Returns 0 before any reading. If calibrate never ran, baseAltitude is 0, so the result
        // is the absolute altitude.
        if (!isAvailable() || this.currentPressure == -1.0F) {
            return 0.0F;
        } else {
            // currentPressure is in hPa, converted against standard sea-level pressure of
            // 1013.25 hPa.
            return SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, this.currentPressure)
                - this.baseAltitude;
        }
    }

    public void calibrate() {
        // With no reading yet, the base is left unchanged and the flag is set. The first event
        // then calls calibrate again, and because currentPressure is now set, that call clears the
        // flag and stores the base.
        calibrateOnReading = this.currentPressure == -1.0F;
        if (isAvailable() && !calibrateOnReading) {
            this.baseAltitude =
                SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, currentPressure);
        }
    }

    public float getBaseAltitude() {
        return this.baseAltitude;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (this.currentPressure == -1.0F
                || Math.abs(this.currentPressure - event.values[0]) > 0.15F) {
            this.currentPressure = event.values[0];
            if (calibrateOnReading) calibrate();
        }
    }

    public void release() {
    }

    public void startListening() {
        if (isAvailable()) {
            this.sensorManager.registerListener(this, this.altitudeSensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    public void stopListening() {
        if (isAvailable()) {
            this.sensorManager.unregisterListener(this);
        }
    }

    public double getAltitudeOffset() {
        return altitudeOffset;
    }

    public void setAltitudeOffset(double offset) {
        altitudeOffset = offset;
    }
}
