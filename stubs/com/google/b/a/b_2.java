// Stand-in for the stereo VR view: a GLSurfaceView drawing two eyes side by side, with head angles from the rotation sensor.
package com.google.b.a;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class b_2 extends GLSurfaceView implements SensorEventListener {
    public interface b {
        void a(m head);

        void a(h eye);

        void a(s viewport);

        void a(int width, int height);

        void a(EGLConfig config);

        void a();
    }

    private final SensorManager sensorManager;
    private final float[] rotation = new float[9];
    private volatile float pitch, yaw, roll;
    private float yawOffset;
    private b renderer;

    public b_2(Context context) {
        super(context);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setRenderer(final b stereoRenderer) {
        renderer = stereoRenderer;
        super.setRenderer(new Renderer() {
            private final m head = new m();
            private final h[] eyes = {new h(0), new h(1)};
            private final s viewport = new s();

            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                stereoRenderer.a(config);
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                viewport.width = width;
                viewport.height = height;
                stereoRenderer.a(width / 2, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                fillHead(head);
                stereoRenderer.a(head);
                for (h eye : eyes) {
                    GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
                    GLES20.glScissor(eye.type * viewport.width / 2, 0, viewport.width / 2, viewport.height);
                    GLES20.glViewport(eye.type * viewport.width / 2, 0, viewport.width / 2, viewport.height);
                    stereoRenderer.a(eye);
                }
                GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
                GLES20.glViewport(0, 0, viewport.width, viewport.height);
                stereoRenderer.a(viewport);
            }
        });
    }

    // The stand-in draws no lens distortion correction, settings button or alignment marker.
    public void setDistortionCorrectionEnabled(boolean enabled) {
    }

    public void setSettingsButtonEnabled(boolean enabled) {
    }

    public void setAlignmentMarkerEnabled(boolean enabled) {
    }

    // Recenters: the present heading becomes yaw 0.
    public void a() {
        yawOffset += yaw;
    }

    @Override
    public void onResume() {
        super.onResume();
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor != null)
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onPause() {
        if (sensorManager != null)
            sensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    protected void onDetachedFromWindow() {
        final b stereoRenderer = renderer;
        if (stereoRenderer != null)
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    stereoRenderer.a();
                }
            });
        super.onDetachedFromWindow();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        // The phone sits in landscape before the eyes, so the view looks along the screen's -z axis
        // and the phone's x axis points up. rotation maps phone axes to east, north, up.
        pitch = (float) Math.asin(Math.max(-1, Math.min(1, -rotation[8])));
        yaw = -(float) Math.atan2(-rotation[2], -rotation[5]) - yawOffset;
        roll = (float) Math.atan2(rotation[7], rotation[6]);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void fillHead(m head) {
        float p = pitch, y = yaw, r = roll;
        head.euler[0] = p;
        head.euler[1] = y;
        head.euler[2] = r;
        // yaw about y, then pitch about x, then roll about z
        double cy = Math.cos(y / 2), sy = Math.sin(y / 2), cp = Math.cos(p / 2), sp = Math.sin(p / 2),
                cr = Math.cos(r / 2), sr = Math.sin(r / 2);
        head.quaternion[0] = (float) (cy * sp * cr + sy * cp * sr);
        head.quaternion[1] = (float) (sy * cp * cr - cy * sp * sr);
        head.quaternion[2] = (float) (cy * cp * sr - sy * sp * cr);
        head.quaternion[3] = (float) (cy * cp * cr + sy * sp * sr);
    }
}
