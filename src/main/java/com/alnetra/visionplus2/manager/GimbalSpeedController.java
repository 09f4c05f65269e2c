/*
 * Drives a DJI gimbal from joystick-style speeds and from computed target angles. start schedules
 * a 40 ms timer that, once setSpeed has set hasInput, turns speedX and speedY into pitch and yaw
 * rates scaled by screen size and the camera's visionScale. stop cancels the timer and sends a
 * hold attitude. The rotation objects are built once and their angle fields are overwritten on
 * each tick, so the timer thread and callers share them. The manual methods send one-shot
 * rotations computed from geometry or from given rates.
 */
package com.alnetra.visionplus2.manager;

import android.util.Log;

import com.alnetra.visionplus2.VisionPlusActivity;

import dji.midware.data.model.P3.DataGimbalGetPushParams;
import dji.sdk.api.Camera.DJICamera;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef;
import dji.sdk.api.DJIDrone;
import dji.sdk.api.Gimbal.DJIGimbal;
import dji.sdk.api.Gimbal.DJIGimbalRotation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class GimbalSpeedController {
    private String logTag = "GimbalSpeedController";

    /**
     * Looked up by reflection in the constructor and left null if the class or method is missing;
     * its only use checks for null first.
     */
    private Method attitudeMethod = null;

    public boolean active = false;

    /**
     * Both are filled lazily by ensureVisionType; null and -1 mean not yet read.
     */
    private DJICameraSettingsTypeDef.CameraVisionType cameraVisionType = null;
    private double visionScale = -1;
    private float speedX, speedY;

    public boolean hasInput;

    private Timer loopTimer;

    protected float scaleX, scaleY;

    private DJIGimbalRotation holdRotation;

    private DJIGimbalRotation pitchRotation;
    private DJIGimbalRotation downRotation;
    private DJIGimbalRotation upRotation;
    private DJIGimbalRotation leftRotation;
    private DJIGimbalRotation rightRotation;

    public GimbalSpeedController() {
        cameraVisionType = null;
        hasInput = false;
        active = false;
        // 100 divided by the screen side: on a 1920-pixel long side scaleX is about 0.052, so
        // speedX 960 gives yaw 50.
        scaleX = 100f / VisionPlusActivity.screenLongSide;
        scaleY = 100f / VisionPlusActivity.screenShortSide;

        // holdRotation is never changed; pitchRotation, downRotation, upRotation and leftRotation
        // have their angle overwritten before each send.
        holdRotation = new DJIGimbalRotation(false, false, false, 0);
        pitchRotation = new DJIGimbalRotation(true, true, false, 50);
        downRotation = new DJIGimbalRotation(true, false, false, 50);
        upRotation = new DJIGimbalRotation(true, true, false, 50);
        leftRotation = new DJIGimbalRotation(true, false, false, 50);
        rightRotation = new DJIGimbalRotation(true, false, false, 0);

        try {
            // If either lookup fails, downward pitch always goes through updateGimbalAttitude
            // instead.
            attitudeMethod = Class.forName("dji.sdk.a.c.i").getDeclaredMethod("b", new Class[] { boolean.class, boolean.class, boolean.class, int.class, boolean.class, boolean.class, boolean.class, int.class, boolean.class, boolean.class, boolean.class, int.class });
            attitudeMethod.setAccessible(true);
            Log.d(logTag, attitudeMethod.toString());
        } catch (ClassNotFoundException e) {
            attitudeMethod = null;
            e.printStackTrace();
        } catch (NoSuchMethodException e2) {
            attitudeMethod = null;
            e2.printStackTrace();
        }
    }

    public void applyHoldAttitude() {
        // Non-Inspire models get the all-false zero rotation; the Inspire gets pitch rate 1
        // instead, plus yaw rate 1 when aircraftType is 1.
        if (VisionPlusActivity.droneModel != VisionPlusActivity.DroneModel.INSPIRE) {
            DJIGimbal gimbal = DJIDrone.getDjiGimbal();
            if (gimbal != null) {
                gimbal.updateGimbalAttitude(holdRotation, null, null);
            }
        } else {
            DJIGimbalRotation yaw = null;
            if (VisionPlusActivity.settings.aircraftType == 1) {
                leftRotation.angle = 1;
                yaw = leftRotation;
            }

            DJIGimbal gimbal = DJIDrone.getDjiGimbal();
            if (gimbal != null) {
                pitchRotation.angle = 1;
                gimbal.updateGimbalAttitude(pitchRotation, null, yaw);
            }
        }
    }

    private void applyRotationStep() {
        ensureVisionType();

        int pitch, yaw;
        DJIGimbalRotation yawRotation = null;
        yaw = (int)(scaleX * speedX);
        // speedY is negated, so a negative speedY gives a positive (upward) pitch command.
        pitch = (int)(scaleY * -speedY);

        if (VisionPlusActivity.droneModel == VisionPlusActivity.DroneModel.INSPIRE && VisionPlusActivity.settings.aircraftType == 1) {
            if (yaw < 0) {
                // Integer square law via yaw*(yaw/2): yaw -10 gives -10 * -5 = 50.
                leftRotation.angle = Math.min(1600, yaw * (yaw / 2) );
                yawRotation = leftRotation;
            } else if (yaw > 0) {
                // yaw 20 gives 20 * 10 = 200, capped at 1600.
                upRotation.angle = Math.min(1600, Math.abs(yaw * (yaw / 2) ));
                yawRotation = upRotation;
            }
        }

        if (pitch > 0) {
            // pitch 10 gives 10 * 5 = 50, then divided by visionScale: 50 on Plus, 6 on Vision (50
            // / 7.5 truncated).
            pitchRotation.angle = (int)( (pitch * (pitch / 2) ) / visionScale);
            DJIGimbal gimbal = DJIDrone.getDjiGimbal();
            if (gimbal != null) {
                gimbal.updateGimbalAttitude(pitchRotation, null, yawRotation);
            }
        } else if (pitch < 0) {
            // Same law as upward: pitch -10 gives |-10 * -5| = 50.
            downRotation.angle = (int)( Math.abs((pitch * (pitch / 2) )) / visionScale );
            DJIGimbal gimbal = DJIDrone.getDjiGimbal();
            if (gimbal == null) {
                return;
            }

            // On Vision or Plus with the reflected method present, the down rate goes through it
            // and no yaw is sent; Plus also sets the first flag and uses 0.9 times the rate,
            // Vision twice the rate, so 50 becomes 45 and 6 becomes 12.
            if (attitudeMethod != null && (cameraVisionType == DJICameraSettingsTypeDef.CameraVisionType.Camera_Type_Vision || cameraVisionType == DJICameraSettingsTypeDef.CameraVisionType.Camera_Type_Plus)) {
                try {
                    if (cameraVisionType == DJICameraSettingsTypeDef.CameraVisionType.Camera_Type_Plus) {
                        attitudeMethod.invoke(null, new Object[]{ true, false, false, 0, true, false, false, (int) (downRotation.angle * 0.9), false, false, false, 0 });
                        return;
                    }
                    attitudeMethod.invoke(null, new Object[] { false, false, false, 0, true, false, false, (int)(downRotation.angle * 2.0), false, false, false, 0 });
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e2) {
                    e2.printStackTrace();
                }
            } else {
                // Otherwise the down rate and any yaw go through the public API.
                gimbal.updateGimbalAttitude(downRotation, null, yawRotation);
            }
        }
    }

    /**
     * Without a camera it assumes Plus. Vision gets visionScale 7.5 and any other type 1.0; if the
     * camera reports null the type stays null and the next call reads it again.
     */
    private void ensureVisionType() {
        if (visionScale == -1.0 || cameraVisionType == null) {
            cameraVisionType = DJICameraSettingsTypeDef.CameraVisionType.Camera_Type_Plus;

            DJICamera camera = DJIDrone.getDjiCamera();
            if (camera != null) {
                cameraVisionType = camera.getVisionType();
            }
            visionScale = 1.0;
            if (cameraVisionType == DJICameraSettingsTypeDef.CameraVisionType.Camera_Type_Vision) {
                visionScale = 7.5;
            }
        }
    }

    private void startLoop() {
        // Cancels any earlier timer so repeated start calls leave a single loop.
        if (loopTimer != null) {
            loopTimer.cancel();
        }
        loopTimer = new Timer();
        // Runs at once and then every 40 ms, 25 times a second; ticks do nothing until hasInput is
        // set.
        loopTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (hasInput) {
                    applyRotationStep();
                }
            }
        }, 0L, 40L);
    }

    private void stopLoop() {
        if (loopTimer != null) {
            loopTimer.cancel();
            loopTimer = null;
        }
    }

    // region Controller Operations

    public void setSpeed(float speedX, float speedY) {
        // Only stop clears hasInput, so the timer keeps applying the last speeds until then.
        hasInput = true;
        this.speedX = speedX;
        this.speedY = speedY;
    }

    public void stop() {
        // Input is cleared and the timer stopped before the hold attitude is sent once.
        hasInput = false;
        active = false;
        stopLoop();
        applyHoldAttitude();
    }

    public void start() {
        active = true;
        startLoop();
    }

    // endregion

    // region Manual controls

    public void rotateToAngle(float groundDistance, float altitude, float targetAltitude, boolean useYaw, float yawBearing, float speedDivisor) {
        // Points the camera toward a target groundDistance away and targetAltitude high with one
        // pitch-rate command, plus optional yaw; a larger speedDivisor slows it.
        if (DJIDrone.getDjiGimbal() == null) return;
        ensureVisionType();

        double angle;
        double minAngle;
        double currentPitch = VisionPlusActivity.gimbalTilt;

        if (VisionPlusActivity.droneModel == VisionPlusActivity.DroneModel.INSPIRE) {
            // Maps the Inspire pitch reading onto the same scale as pitch below: raw -900 gives 0,
            // raw 0 gives 750.
            currentPitch = (int)((DataGimbalGetPushParams.getInstance().getPitch() + 900) / 1.2F);
        }

        if (VisionPlusActivity.droneModel == VisionPlusActivity.DroneModel.INSPIRE) {
            minAngle = -30;
        } else {
            minAngle = 0;
        }

        // Target angle in degrees, floored at -30 on the Inspire and 0 otherwise. When
        // groundDistance is 0 this gives ±90°.
        angle = Math.atan((altitude - targetAltitude) / groundDistance);
        angle = angle * 180 / Math.PI;
        angle = Math.max(minAngle, angle);

        // Non-Inspire: 90 degrees maps to 1000, so 45 gives 500. Inspire: 0 maps to 750 and 90 to
        // 0, so 45 gives 375 and -30 gives 1000.
        int pitch = (int)(angle * 1000.0 / 90);

        if (VisionPlusActivity.droneModel == VisionPlusActivity.DroneModel.INSPIRE) {
            pitch = 750 - (int)(750.0 * angle / 90);
        }

        // Speed grows with the remaining distance, over speedDivisor, and is clamped to 1..1800. Example: 750 vs 375
        // gives 750, or 100 on a Vision camera (divided by 7.5).
        int speed = (int)((Math.abs(pitch - currentPitch) * 2) / visionScale / speedDivisor);
        speed = Math.max(1, Math.min(1800, speed));

        DJIGimbalRotation pitchRotation = new DJIGimbalRotation(true, false, false, speed);

        // The Inspire scale falls as the angle rises, so its direction test is the reverse of the
        // other models'.
        pitchRotation.direction = pitch < currentPitch;

        if (VisionPlusActivity.droneModel == VisionPlusActivity.DroneModel.INSPIRE) {
            pitchRotation.direction = pitch > currentPitch;
        }

        DJIGimbalRotation yawRotation = null;
        if (useYaw && VisionPlusActivity.settings.aircraftType == 1) {
            // Both values are in tenths of a degree: bearing 90 becomes 900, and the current yaw
            // is wrapped into -1800..1800.
            float yawTarget = yawBearing * 10;
            float currentYaw = DJIDrone.getDjiGimbal().getYawAngle();
            if (currentYaw > 1800.0F) {
                currentYaw -= 3600.0F;
            }
            else if (currentYaw < -1800) {
                currentYaw += 3600.0F;
            }

            float distance = Math.abs(yawTarget - currentYaw);
            boolean direction = yawTarget > currentYaw;
            // Takes the shorter way round: target 1700 and current -1700 are 3400 apart, so the
            // move becomes 200 in the other direction.
            if (distance > 1800) {
                distance = 3600 - distance;
                direction = !direction;
            }
            // Rate is the remaining distance capped at 1000, with a floor of 1 when the distance
            // is zero.
            float rate = Math.min(1000, distance);
            if (rate == 0) rate = 1;
            yawRotation = new DJIGimbalRotation(true, direction, false, (int)rate);
        }

        DJIDrone.getDjiGimbal().updateGimbalAttitude(pitchRotation, null, yawRotation);
    }

    public void rotateYaw(double rate, boolean direction) {
        if (DJIDrone.getDjiGimbal() == null) return;
        // The rate is truncated to int; pitch and roll are left null.
        DJIGimbalRotation yawRotation = new DJIGimbalRotation(true, direction, false, (int)rate);
        DJIDrone.getDjiGimbal().updateGimbalAttitude(null, null, yawRotation);
    }

    public boolean isAtPitch(double pitchGimbalAngle) {
        // Raw pitch is in tenths of a degree; the target is truncated, so 44.9 is compared as 44,
        // and readings within 5 degrees count.
        double currentPitch = DataGimbalGetPushParams.getInstance().getPitch() * 0.1;
        return Math.abs(currentPitch - (int)pitchGimbalAngle) <= 5;
    }

    public int getPitchDegrees() {
        // Truncates toward zero: raw -455 gives -45.
        return (int)(DataGimbalGetPushParams.getInstance().getPitch() * 0.1F);
    }

    public float getPitchAngle() {
        return DataGimbalGetPushParams.getInstance().getPitch() * 0.1F;
    }

    public void rotatePitch(double degreesPerSecond) {
        if (DJIDrone.getDjiGimbal() == null) return;
        ensureVisionType();

        // The rate is truncated to int; visionScale is not applied here.
        DJIGimbalRotation pitchRotation = new DJIGimbalRotation(true, false, true, (int)degreesPerSecond);
        DJIDrone.getDjiGimbal().updateGimbalAttitude(pitchRotation, null, null);
    }

    // endregion
}
