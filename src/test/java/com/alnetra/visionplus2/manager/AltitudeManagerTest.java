/*
 * Feeds simulated pressure readings to the altitude manager under Robolectric and checks the
 * altitude it reports. Each test calls attach, then feeds readings, calibrates and reads the
 * altitude back. Readings go straight to onSensorChanged rather than through the sensor service.
 * So adding a pressure sensor to the shadow service only changes what attach finds and what
 * isAvailable reports.
 */
package com.alnetra.visionplus2.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class AltitudeManagerTest {

    private final AltitudeManager altitude = new AltitudeManager();

    /**
     * Builds an event carrying one value in hPa, tagged with a new pressure-type sensor, and hands
     * it to the manager as the sensor service would.
     */
    private void pressure(float hPa) {
        altitude.onSensorChanged(SensorEventBuilder.newBuilder().setValues(new float[] {hPa})
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE)).build());
    }

    @Test
    public void barometerGivesAltitudeAboveCalibrationAndIgnoresNoise() {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
        altitude.attach(context);
        assertTrue(altitude.isAvailable());

        pressure(1000.0F);
        altitude.calibrate();
        assertEquals(0.0F, altitude.getRelativeAltitude(), 0.01F);

        pressure(1000.1F); // within 0.15 hPa: ignored
        assertEquals(0.0F, altitude.getRelativeAltitude(), 0.01F);

        pressure(998.8F); // 1.2 hPa lower is about 10 m higher
        // A 1.2 hPa drop from the 1000 hPa reference should read near 10 m, and the 1 m tolerance
        // leaves room for the exact pressure formula.
        assertEquals(10.0F, altitude.getRelativeAltitude(), 1.0F);
    }

    @Test
    public void calibratingBeforeTheFirstReadingCalibratesOnThatReading() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
        altitude.attach(context);
        altitude.calibrate(); // the follow starts before the barometer has reported
        pressure(1000.0F);
        // The first reading after an early calibrate becomes the reference, so 1000 hPa reads as
        // zero height.
        assertEquals(0.0F, altitude.getRelativeAltitude(), 0.01F);
    }

    @Test
    public void withoutBarometerAltitudeStaysZero() {
        // No pressure sensor is registered here, so the later reading and calibration must leave
        // both the relative and the base altitude at exactly zero.
        altitude.attach(RuntimeEnvironment.getApplication());
        pressure(900.0F);
        altitude.calibrate();
        assertEquals(0.0F, altitude.getRelativeAltitude(), 0.0F);
        assertEquals(0.0F, altitude.getBaseAltitude(), 0.0F);
    }
}
