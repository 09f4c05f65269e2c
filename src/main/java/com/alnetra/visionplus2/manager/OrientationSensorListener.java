/*
 * Listens to the rotation-vector sensor at game rate between start and stop, turns each reading
 * into a rotation matrix and then orientation angles, and posts the angle array on the EventBus.
 * The same three-element array is reused and posted on every event, so a subscriber that keeps it
 * sees later readings overwrite it.
 */
package com.alnetra.visionplus2.manager;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import de.greenrobot.event.EventBus;

public class OrientationSensorListener implements SensorEventListener {
    private SensorManager sensorManager = null;
    private Sensor rotationSensor;

    public OrientationSensorListener(Context context) {
        sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    public void stop() {
        sensorManager.unregisterListener(this, rotationSensor);
    }

    public void start() {
        sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    private float[] orientation = new float[3];
    private float[] rotationMatrix = new float[9];

    /**
     * Fills a 3x3 (9 values) or 4x4 (16 values) row-major matrix from a unit quaternion; any other
     * length leaves the matrix untouched.
     */
    public static void quaternionToRotationMatrix(float[] matrix, float[] quaternion)
    {
        float x = quaternion[0];
        float y = quaternion[1];
        float z = quaternion[2];

        float w;
        // An array of four or more values is read as x, y, z, w. A shorter one derives w from the
        // first three.
        if(quaternion.length >= 4) {
            w = quaternion[3];
        }
        else {
            // Rounding can push this below 0, so w is clamped to 0 there; x 0.6 with y and z 0
            // gives w = sqrt(0.64) = 0.8.
            w = 1f - x*x - y*y - z*z;
            w = w > 0f ? (float) Math.sqrt(w) : 0f;
        }

        float x2 = 2.0f * x * x;
        float y2 = 2.0f * y * y;
        float z2 = 2.0f * z * z;
        float xy = 2.0f * x * y;
        float wz = 2.0f * z * w;
        float xz = 2.0f * x * z;
        float wy = 2.0f * y * w;
        float yz = 2.0f * y * z;
        float wx = 2.0f * x * w;

        if(matrix.length == 9) {
            matrix[0] = 1f - y2 - z2;
            matrix[1] = xy - wz;
            matrix[2] = xz + wy;
            matrix[3] = xy + wz;
            matrix[4] = 1f - x2 - z2;
            matrix[5] = yz - wx;
            matrix[6] = xz - wy;
            matrix[7] = yz + wx;
            matrix[8] = 1f - x2 - y2;
        }
        else if(matrix.length == 16) {
            matrix[0] = 1f - y2 - z2;
            matrix[1] = xy - wz;
            matrix[2] = xz + wy;
            matrix[3] = 0f;
            matrix[4] = xy + wz;
            matrix[5] = 1f - x2 - z2;
            matrix[6] = yz - wx;
            matrix[7] = 0f;
            matrix[8] = xz - wy;
            matrix[9] = yz + wx;
            matrix[10] = 1f - x2 - y2;
            matrix[11] = 0f;
            matrix[12] = 0f;
            matrix[13] = 0f;
            matrix[14] = 0f;
            matrix[15] = 1f;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if(event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            quaternionToRotationMatrix(rotationMatrix, event.values);
            // getOrientation writes azimuth, pitch and roll in radians into orientation.
            SensorManager.getOrientation(rotationMatrix, orientation);
            EventBus.getDefault().post(orientation);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
