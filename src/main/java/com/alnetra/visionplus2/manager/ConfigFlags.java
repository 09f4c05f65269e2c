/*
 * Builds, feeds and tears down the live video view for the current aircraft type, and in the GL
 * path turns head angles into gimbal commands. start() calls stop(false) first, which clears the
 * camera's frame callback, releases any decoder and posts removal of the old view at index 0.
 * After 250 ms on the main-looper handler it adds a new view at index 0 and registers a fresh
 * frame callback that passes each frame to a VideoDecoder, a DJIVideoDecoder, the camera's decoder
 * or the native decoder. EventBus events for camera mode and image ratio changes re-run the sizing
 * of the TextureView or DjiGLSurfaceView, and screenshot events read a bitmap from the
 * TextureView. The decoder fields, the view fields and the static sReadyNotified flag are shared
 * between the main thread, EventBus background threads, frame callbacks and the GL renderer.
 */
package com.alnetra.visionplus2.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alnetra.visionplus2.Tools;
import com.alnetra.visionplus2.R;
import com.alnetra.visionplus2.VisionPlusActivity;
import com.alnetra.visionplus2.view.CardboardOverlaySettingsView;
import com.alnetra.visionplus2.view.CardboardOverlayView;
import com.google.b.a.b_2;
import com.google.b.a.s;

import dji.midware.data.model.P3.DataCameraGetImageSize;
import dji.midware.data.model.P3.DataCameraGetMode;
import dji.midware.data.model.P3.DataCameraGetPushShotParams;
import dji.midware.data.model.P3.DataCameraGetPushStateInfo;
import dji.midware.data.model.P3.DataGimbalGetPushParams;
import dji.midware.natives.FPVController;
import dji.sdk.api.Camera.DJICamera;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef;
import dji.sdk.api.DJIDrone;
import dji.sdk.api.DJIError;
import dji.sdk.api.Gimbal.DJIGimbal;
import dji.sdk.api.Gimbal.DJIGimbalRotation;
import dji.sdk.api.ImageTransmitter.DJIImageTransmitter;
import dji.sdk.api.ImageTransmitter.DJIImageTransmitterTypeDef;
import dji.sdk.api.mediacodec.DJIVideoDecoder;
import dji.sdk.interfaces.DJIExecuteResultCallback;
import dji.sdk.interfaces.DJIReceivedVideoDataCallBack;
import dji.sdk.widget.DjiGLSurfaceView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * Owns the live video view. It picks one of three: the GL stereo view (useGlCapture), a
 * DjiGLSurfaceView (P3, or Inspire with decodingMode 1), or a TextureView (Inspire with any other
 * decoder). It feeds frames to that view and, in the GL view, turns head angles into gimbal
 * commands.
 */
public class ConfigFlags implements TextureView.SurfaceTextureListener
{
    private static final String TAG = "VideoManager";

    /**
     * The one callback handed to the camera; every start path builds a new one, and stop()
     * unregisters it by passing null to the camera.
     */
    private DJIReceivedVideoDataCallBack videoDataCallback;

    /**
     * One of these two decoders is in use at a time: VideoDecoder when decodingMode is 0 (or on
     * the P3 GL path), DJIVideoDecoder otherwise; teardown clears videoDecoder if present and
     * otherwise djiVideoDecoder.
     */
    private VideoDecoder videoDecoder;
    private DJIVideoDecoder djiVideoDecoder;

    private Context context;
    private RelativeLayout rootLayout;
    /**
     * At most one of these three views is added per start(), always at index 0 of rootLayout,
     * which stop() relies on when it removes index 0.
     */
    private DjiGLSurfaceView dglSurfaceView;
    private b_2 vrView;
    private TextureView textureView;
    private CardboardOverlayView overlayView;
    private CardboardOverlaySettingsView overlaySettingsView;
    /**
     * Filled from surfaceTexture before each eye is drawn and passed only to the scene renderer
     * when vrAspect is 1.
     */
    private final float[] transformMatrix = new float[16];
    public static int sCounter = 0;

    /**
     * Time of the last gimbal command sent; the head callback skips angles that arrive within 50
     * ms of it.
     */
    private long lastRotateTime;

    private com.android.a.a.b sceneRenderer;
    private com.android.a.a.f textureProgram;
    /**
     * GL texture name from the texture program; surfaceTexture wraps it so decoder output lands in
     * this texture.
     */
    private int textureId;
    private SurfaceTexture surfaceTexture;
    /**
     * Set by the first head-angle callback, which is skipped; nothing in this class resets it, so
     * later GL views on the same instance skip no frame.
     */
    private boolean firstFrameSkipped = false;
    /**
     * Size from the GL size callback, used for the orthographic projection and the flat rectangle
     * geometry.
     */
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Written only by updateSwLayout with the layout size it chose for the DjiGLSurfaceView.
     */
    private int videoWidth;
    private int videoHeight;
    private ByteBuffer pixelBuffer;

    /**
     * Selects the GL stereo path in start(); change it through setUseGlCapture so the view is
     * rebuilt.
     */
    private boolean useGlCapture = false;
    /**
     * Bound to the main looper, so posted runnables touch views and show toasts on the UI thread
     * even when called from EventBus background threads or frame callbacks.
     */
    private Handler handler;

    /**
     * The flat rectangle drawn when vrAspect is not 1; its size and centre come from
     * updateGeometry.
     */
    private final com.android.a.a.d rectShape = new com.android.a.a.d(com.android.a.a.a_2.a_3.RECTANGLE);
    private final com.android.a.a.e rectRenderer = new com.android.a.a.e(rectShape);
    /**
     * Orthographic projection over 0..surfaceWidth by 0..surfaceHeight, set in the GL size
     * callback.
     */
    private float[] projectionMatrix = new float[16];


    /**
     * Last camera mode seen; starts null so the first state event with a non-null mode triggers a
     * relayout.
     */
    private DataCameraGetMode.MODE cameraMode;
    /**
     * Last image ratio value seen; it starts at 0, so a first ratio event whose value is 0 changes
     * nothing.
     */
    private int imageRatioValue;

    /**
     * Set true by the first frame that reaches a ready decoder or view, after which
     * VideoStartedEvent is posted once, 1 s later; this class only ever sets it to true.
     */
    public static boolean sReadyNotified = false;

    /**
     * Both overlay views must exist in rootLayout under these ids, since the GL path and stop()
     * use them without null checks.
     */
    public ConfigFlags(Context context, RelativeLayout rootLayout)
    {
        this.context = context;
        this.rootLayout = rootLayout;

        overlayView = (CardboardOverlayView) this.rootLayout.findViewById(R.id.cardboard_overlay);
        overlaySettingsView = (CardboardOverlaySettingsView) this.rootLayout.findViewById(R.id.cardboard_overlaysettings);

        imageRatioValue = 0;
        cameraMode = null;

        handler = new Handler(context.getMainLooper());
    }

    /**
     * EventBus delivers this on a background thread, so the disk write below stays off the UI
     * thread.
     */
    public void onEventBackgroundThread(VisionPlusActivity.ScreenshotEvent event)
    {
        saveScreenshot(event);
    }

    /**
     * Writes the current TextureView frame as a JPEG named from the event's prefix, label and
     * timestamp.
     */
    private void saveScreenshot(VisionPlusActivity.ScreenshotEvent event)
    {
        // Screenshots come only from the TextureView path: Inspire, decodingMode other than 1, no
        // GL capture and a view that exists.
        if (VisionPlusActivity.aircraftType != VisionPlusActivity.AircraftType.INSPIRE)
            return;
        if (VisionPlusActivity.settings.decodingMode == 1) // software decoding
            return;
        if (useGlCapture)
            return;
        if (textureView == null)
            return;

        if (VisionPlusActivity.isDebugEnabled())
        {
            // Toast must be shown from a looper thread, so it is posted to the main handler
            // instead of run on this background thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "taking SS", Toast.LENGTH_LONG).show();
                }
            });
        }

        Bitmap bitmap;

        if (useGlCapture) {
            pixelBuffer.rewind();
            GLES20.glReadPixels(0, 0, surfaceWidth, surfaceHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
            bitmap = Bitmap.createBitmap(surfaceWidth, surfaceHeight, Bitmap.Config.ARGB_8888);
            pixelBuffer.rewind();
            bitmap.copyPixelsFromBuffer(pixelBuffer);
        } else {
            // textureview getbitmap method
            bitmap = textureView.getBitmap(1280, 720);
        }

        // TextureView.getBitmap returns null when its surface texture is not available yet, and
        // then nothing is written.
        if (bitmap != null) {
            String root = Environment.getExternalStorageDirectory().getAbsolutePath();
            File dir = new File(root + "/LitchiApp/screenshots");
            // mkdirs returns false when the folder already exists, so the exists() check decides
            // whether to write.
            dir.mkdirs();
            if (dir.exists())
            {
                // For prefix "a", label "b" and timestamp 5 the file is a_b_5.jpg inside the
                // screenshots folder.
                File screenshotFile = new File(String.format("%s/%s_%s_%d.jpg", dir.getAbsolutePath(), event.prefix, event.label, event.timestamp));
                BufferedOutputStream screenshotStream = null;
                try
                {
                    screenshotStream = new BufferedOutputStream(new FileOutputStream(screenshotFile));
                    // JPEG quality 85; the bitmap is recycled only when compress returns, so an
                    // unopenable file leaves it to the garbage collector.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, screenshotStream);
                    bitmap.recycle();
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    // The stream is closed in finally whether or not writing succeeded; a close
                    // failure is only printed.
                    if (screenshotStream != null)
                    {
                        try
                        {
                            screenshotStream.close();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Entry point for (re)building the video path; it also runs from setUseGlCapture, so it must
     * cope with a view that already exists.
     */
    public void start() {
        // EventBus rejects registering the same subscriber twice, and start() can run many times,
        // hence the check.
        if (!de.greenrobot.event.EventBus.getDefault().isRegistered(this)) de.greenrobot.event.EventBus.getDefault().register(this);

        // The Inspire chooses between three views; the P3 between GL and DjiGLSurfaceView only.
        if (VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE) {
            // ======================================== INSPIRE ========================================

            stop(false);

            // **** OPENGL endpoint ****
            if (useGlCapture) {
                // The 250 ms delay keeps view creation behind the undelayed removal runnables
                // stop(false) just posted on the same handler, so removeViewAt(0) removes the old
                // view, not this new one.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startVrView();
                    }
                }, 250);
            }
            // **** DjiGLSurfaceView endpoint ****
            else if (VisionPlusActivity.settings.decodingMode == 1) // software decoding
            {
                // decodingMode 1 on the Inspire uses DjiGLSurfaceView, with frames fed to the
                // native decoder.
                startGlSurfaceView();
            }
            // **** TextureView endpoint ****
            else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // need to create the textureview
                        textureView = new TextureView(context);
                        // Index 0 keeps the video behind the overlay views and is the slot stop()
                        // removes.
                        rootLayout.addView(textureView, 0);

                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) textureView.getLayoutParams();
                        // Starts bottom-aligned; resetSurface may clear this and centre the view
                        // instead.
                        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                        textureView.setLayoutParams(lp);

                        // The decoder is created only when this listener's
                        // onSurfaceTextureAvailable fires, so frames that arrive earlier are
                        // dropped on the decodingMode 0 path.
                        textureView.setSurfaceTextureListener(ConfigFlags.this);

                        videoDataCallback = new DJIReceivedVideoDataCallBack() {
                            @Override
                            public void onResult(byte[] videoBuffer, int size) {
                                // decodingMode 0 queues to the app's VideoDecoder. Any other value
                                // hands frames to the camera's decoder, even before
                                // djiVideoDecoder exists.
                                if (VisionPlusActivity.settings.decodingMode == 0)
                                {
                                    if (videoDecoder != null) {
                                        // The flag is tested and set from the frame callback, so
                                        // only the first frame after the decoder is ready
                                        // schedules VideoStartedEvent.
                                        if (!sReadyNotified) {
                                            sReadyNotified = true;
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    de.greenrobot.event.EventBus.getDefault().post(new VisionPlusActivity.VideoStartedEvent());
                                                }
                                            }, 1000);
                                        }

                                        // Frames are passed with their size, since the buffer can
                                        // be longer than the data.
                                        videoDecoder.queueFrame(videoBuffer, size);
                                    }
                                } else // DJI decoder
                                {
                                    if (djiVideoDecoder != null) {
                                        if (!sReadyNotified) {
                                            sReadyNotified = true;
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    de.greenrobot.event.EventBus.getDefault().post(new VisionPlusActivity.VideoStartedEvent());
                                                }
                                            }, 1000);
                                        }
                                    }

                                    // Sent whether or not djiVideoDecoder exists yet; only the
                                    // ready notice waits for it.
                                    DJIDrone.getDjiCamera().sendDataToDecoder(videoBuffer, size);
                                }
                            }
                        };

                        // Registering replaces the callback that stop(false) cleared, so frames
                        // flow only after this delayed runnable runs.
                        DJIDrone.getDjiCamera().setReceivedVideoDataCallBack(videoDataCallback);
                    }
                }, 250);
            }
        } else {
            // ======================================== P3 ========================================

            stop(false);

            // **** OPENGL endpoint ****
            if (useGlCapture) {
                // Same delayed GL start as the Inspire branch, for the same ordering reason.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startVrView();
                    }
                }, 250);
            }
            // **** DjiGLSurfaceView endpoint ****
            else {
                // The P3 without GL always uses DjiGLSurfaceView.
                startGlSurfaceView();
            }
        }
    }

    /**
     * Adds a new DjiGLSurfaceView after 250 ms, sizes it, starts it and then registers the frame
     * callback, so no frame arrives before the view is started.
     */
    private void startGlSurfaceView()
    {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // re-create dgl
                dglSurfaceView = new DjiGLSurfaceView(context);
                rootLayout.addView(dglSurfaceView, 0);

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) dglSurfaceView.getLayoutParams();
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                dglSurfaceView.setLayoutParams(lp);

                // Posts its own runnable, and only acts on the Inspire with decodingMode 1; on the
                // P3 the layout stays as set above.
                updateSwLayout();
                dglSurfaceView.start();

                videoDataCallback = new DJIReceivedVideoDataCallBack() {
                    @Override
                    public void onResult(byte[] videoBuffer, int size) {
                        if (dglSurfaceView != null)
                        {
                            if (!sReadyNotified) {
                                sReadyNotified = true;
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        de.greenrobot.event.EventBus.getDefault().post(new VisionPlusActivity.VideoStartedEvent());
                                    }
                                }, 1000);
                            }

                            // The Inspire sends frames to the native decoder directly; the P3
                            // hands them to the view.
                            if (VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE) {
                                FPVController.native_setDataToDecoder(videoBuffer, size);
                            } else {
                                dglSurfaceView.setDataToDecoder(videoBuffer, size);
                            }
                        }
                    }
                };

                DJIDrone.getDjiCamera().setReceivedVideoDataCallBack(videoDataCallback);
            }
        }, 250);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.d(TAG, "onsurfacetexture available");
        // Resizes the view first, posted to the main thread, based on screen and video ratio.
        resetSurface();

        if (VisionPlusActivity.settings.decodingMode == 0)
        {
            if (videoDecoder == null) {
                Log.d(TAG, "init decoder");
                // An existing decoder is kept and only given the new Surface, so a recreated
                // surface texture does not restart it.
                videoDecoder = new VideoDecoder(context, new Surface(surface), 1);
            } else {
                videoDecoder.setSurface(new Surface(surface));
            }
        } else {
            if (djiVideoDecoder == null) {
                Log.d(TAG, "init decoder");
                djiVideoDecoder = new DJIVideoDecoder(context, new Surface(surface));
            } else {
                djiVideoDecoder.setSurface(new Surface(surface));
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.d(TAG, "onsurfacetexture destroyed");
        if (videoDecoder != null) {
            videoDecoder.setSurface(null);
            videoDecoder.stop();
            videoDecoder = null;
        } else if (djiVideoDecoder != null) {
            djiVideoDecoder.setSurface(null);
            djiVideoDecoder = null;
        }
        // Returning true lets TextureView release the SurfaceTexture itself, so nothing may draw
        // into it afterwards.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Builds the GL stereo view; the renderer callbacks below run on the GL thread and share
     * textureId, surfaceTexture and the size fields.
     */
    public void startVrView() {
        vrView = new b_2(context);

        rootLayout.addView(vrView, 0);
        overlayView.setVisibility(View.VISIBLE);
        // Overlay depth comes from settings now and changes later through DepthOffsetChangedEvent.
        overlayView.setDepthOffset(VisionPlusActivity.settings.vrDepthOffset);
        overlaySettingsView.setVisibility(View.VISIBLE);
        overlaySettingsView.updateValues();

        // OpenGL ES 2 must be set before setRenderer, which the GLSurfaceView contract requires.
        vrView.setEGLContextClientVersion(2);
        vrView.setRenderer(new b_2.b() {
            @Override
            public void a(com.google.b.a.m eulerAngles) {
                // The very first call is dropped and sends no gimbal command.
                if (!firstFrameSkipped) {
                    firstFrameSkipped = true;
                    return;
                }

                // Get Euler angles.
                float[] eulers = new float[3];
                // eulers receives three angles in radians: eulers[0] drives pitch and eulers[1]
                // gives the yaw sign.
                eulerAngles.b(eulers, 0);

                // hacky way to get tilt
                float[] q = new float[4];
                // q is filled from the same object and only q[1] and q[3] are used.
                eulerAngles.a(q, 0);
                // normalize
                double s = Math.sqrt(q[3]*q[3]+q[1]*q[1]);
                q[3] = (float) (q[3] / s);

                // get angle
                float tilt = (float) Math.toDegrees(Math.acos(q[3]) * 2.0);

                long now = System.currentTimeMillis();
                // Gimbal commands go out at most every 50 ms; since lastRotateTime only moves when
                // a command is sent, with head tracking off this check passes on every call.
                if (now > lastRotateTime + 50) {
                    DJICameraSettingsTypeDef.CameraVisionType visionType = DJICameraSettingsTypeDef.CameraVisionType.Camera_Type_Plus;
                    // Head pitch is clamped to upperBound..lowerBound degrees, then scaled by
                    // |upperBound|; -90 applies only when no camera object exists, -60 otherwise.
                    float upperBound = -90;

                    DJICamera camera = DJIDrone.getDjiCamera();
                    if (camera != null)
                    {
                        visionType = camera.getVisionType();
                        upperBound = -60;
                    }

                    int cameraPitch;
                    boolean isInspire = VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE;

                    if (VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE) {
                        // Inspire pitch is offset by 900 and divided by 1.2: -900 gives 0 and 0
                        // gives 750.
                        cameraPitch = (int) ((DataGimbalGetPushParams.getInstance().getPitch() + 900) / 1.2f);
                    } else {
                        // P3 pitch is the distance from 1000, so a gimbalPitch of 500 gives 500.
                        cameraPitch = (int) Math.abs(VisionPlusActivity.gimbalPitch - 1000.0);
                    }

                    float lowerBound = isInspire ? 30 : 0;
                    // P3 example with camera present: eulers[0] of -30 degrees stays -30 after
                    // clamping to -60..0, rawValue is 60-30=30 and headPitch is 0.5.
                    double rawValue = Math.abs(upperBound) + Math.min(lowerBound, Math.max(upperBound, Math.toDegrees(eulers[0])));
                    float headPitch = (float) rawValue / Math.abs(upperBound);

                    if (VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE) {
                        // Inspire allows headPitch up to 1.33 before scaling by 750: eulers[0] of
                        // 30 degrees gives 90/60=1.5, capped at 1.33, so 997.
                        headPitch = (int) (Math.max(0.0, Math.min(isInspire ? 1.33f : 1.0f, headPitch)) * 750.0);
                    } else {
                        // P3 clamps headPitch to 0..1 and scales by 1000, so 0.5 becomes 500 on
                        // the same scale as cameraPitch.
                        headPitch = (int) (Math.max(0.0, Math.min(1.0, headPitch)) * 1000.0);
                    }

                    float diff = Math.abs(cameraPitch - headPitch);
                    // Dead zone is 17 or 30 times vrGimbalSpeed, kept in 25..100; Inspire with
                    // speed 2 gives 34, doubled for the Vision camera type.
                    float threshold = Math.min(100, Math.max(25, (isInspire ? 17 : 30) * VisionPlusActivity.settings.vrGimbalSpeed));
                    if (visionType == DJICameraSettingsTypeDef.CameraVisionType.Camera_Type_Vision)
                        threshold *= 2;
                    // Below the dead zone speed is 0; above it speed is vrGimbalSpeed times diff,
                    // capped at 1000 on Inspire and 800 on P3: diff 200 with speed 2 gives 400.
                    float speed = Math.min(VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE ? 1000 : 800, ((diff < threshold) ? 0 : VisionPlusActivity.settings.vrGimbalSpeed) * diff);

                    // slow it if necessary
                    float modSpeed = (VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE && speed == 0) ? 1 : speed;
                    // The Vision camera type divides the speed by 30, so 400 becomes 13 after the
                    // int cast.
                    float adjustedSpeed = modSpeed / (visionType == DJICameraSettingsTypeDef.CameraVisionType.Camera_Type_Vision ? 30 : 1);

                    // The second argument, cameraPitch < headPitch, picks the direction; the speed
                    // is truncated to int.
                    DJIGimbalRotation gimbalPitchRotation = new DJIGimbalRotation(true, cameraPitch < headPitch, false, (int)adjustedSpeed);
                    DJIGimbalRotation gimbalYawRotation = null;

                    // Yaw control only on the Inspire with settings.aircraftType 1. Everywhere else
                    // gimbalYawRotation stays null.
                    if (VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE && VisionPlusActivity.settings.aircraftType == 1)
                    {
                        // headYaw is tilt times 10 with its sign taken against eulers[1]: a
                        // positive eulers[1] gives -tilt, so tilt 90 gives -900.
                        float headYaw = (-(float) Math.toDegrees(eulers[1]) * 10 < 0 ? -tilt : tilt) * 10;
                        float currYaw = DJIDrone.getDjiGimbal().getYawAngle();

                        // Brings the gimbal yaw into -1800..1800, the same range headYaw uses.
                        if (currYaw > 1800) currYaw -= 3600;
                        else if (currYaw < -1800) currYaw += 3600;

                        float yawDiff = Math.abs(headYaw-currYaw);
                        boolean clockwise = headYaw > currYaw;
                        // Example: headYaw 1700 and currYaw -1700 give a difference of 3400, so
                        // the short way is 200 and the direction flips.
                        if (yawDiff > 1800)
                        {
                            // cross over 180 or -180, goes to the other way instead
                            yawDiff = 3600-yawDiff;
                            clockwise = ! clockwise;
                        }

                        // Yaw dead zone is 25 times vrGimbalSpeed, kept in 25..135; the speed is
                        // vrGimbalSpeed times yawDiff above it, capped at 1000.
                        float yawControlMinAngle = Math.min(135, Math.max(25, 25 * VisionPlusActivity.settings.vrGimbalSpeed));
                        float yawSpeed = Math.min(1000, yawDiff * ((yawDiff < yawControlMinAngle) ? 0 : VisionPlusActivity.settings.vrGimbalSpeed));
                        gimbalYawRotation = new DJIGimbalRotation(true, clockwise, false, (int) yawSpeed);
                    }

                    DJIGimbal gimbal = DJIDrone.getDjiGimbal();
                    // With no gimbal or with head tracking off, the commands are built but not
                    // sent and lastRotateTime stays put.
                    if (gimbal != null && VisionPlusActivity.settings.vrHeadTracking) {
                        gimbal.updateGimbalAttitude(gimbalPitchRotation, null, gimbalYawRotation);
                        lastRotateTime = now;
                    }
                }
            }

            @Override
            public void a(com.google.b.a.h eye) {
                // Texture update for every eye.
                surfaceTexture.updateTexImage();

                // Clearing to black leaves the area outside the flat rectangle dark.
                GLES20.glClearColor(0, 0, 0, 1);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                surfaceTexture.getTransformMatrix(transformMatrix);
                // vrAspect 1 draws with the scene renderer. Any other value draws the flat
                // rectangle with the orthographic projection set on resize.
                if (VisionPlusActivity.settings.vrAspect == 1) {
                    // The scene renderer uses the SurfaceTexture transform; the flat path uses the
                    // projection set in the size callback.
                    sceneRenderer.a(textureId, transformMatrix);
                } else // flat plane
                {
                    rectRenderer.a(textureProgram, projectionMatrix);
                }
            }

            @Override
            public void a(s hmd) {
            }

            // Runs on each surface size change and is where the GL path starts receiving frames,
            // since stop() cleared the callback.
            @Override
            public void a(int width, int height) {
                surfaceWidth = width;
                surfaceHeight = height;

                Log.d(TAG, "onSurfaceChanged size=" + width + "x" + height);

                // re-register the video callback, stop() cleared it
                videoDataCallback = new DJIReceivedVideoDataCallBack() {
                    @Override
                    public void onResult(byte[] videoBuffer, int size) {
                        // Inspire with a non-zero decodingMode sends frames to the camera's
                        // decoder; every other case queues into videoDecoder.
                        if (VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE && VisionPlusActivity.settings.decodingMode != 0) {
                            DJIDrone.getDjiCamera().sendDataToDecoder(videoBuffer, size);
                        } else {
                            if (videoDecoder != null) {
                                videoDecoder.queueFrame(videoBuffer, size);
                            }
                        }
                    }
                };

                // Frames that come before the decoder below exists are dropped when videoDecoder
                // is null. The Inspire path with a non-zero decodingMode still sends them to the
                // camera.
                DJIDrone.getDjiCamera().setReceivedVideoDataCallBack(videoDataCallback);

                if (VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE) {
                }

                // Decoder creation is posted to the main thread; it wraps the surfaceTexture made
                // in the creation callback, so that callback must have run first.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE && VisionPlusActivity.settings.decodingMode != 0) {
                            if (djiVideoDecoder == null) {
                                djiVideoDecoder = new DJIVideoDecoder(context, new Surface(surfaceTexture));
                            } else {
                                djiVideoDecoder.setSurface(new Surface(surfaceTexture));
                            }
                        } else {
                            if (videoDecoder == null) {
                                // The third VideoDecoder argument is 1 on the Inspire and 0 on the
                                // P3.
                                videoDecoder = new VideoDecoder(context, new Surface(surfaceTexture), VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE ? 1 : 0);

                                if (VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE) {
                                }
                            } else {
                                videoDecoder.setSurface(new Surface(surfaceTexture));
                            }
                        }
                    }
                });

                // Orthographic projection with the origin at the bottom-left corner in pixel
                // units, so the rectangle is placed in surface pixels.
                Matrix.orthoM(projectionMatrix, 0, 0, surfaceWidth, 0, surfaceHeight, -1, 1);

                // Needs surfaceWidth and surfaceHeight set just above.
                updateGeometry();
            }

            @Override
            public void a(EGLConfig eglConfig) {
                Log.d(TAG, "surface created");
                textureProgram = new com.android.a.a.f(com.android.a.a.f.a_2.TEXTURE_EXT);
                sceneRenderer = new com.android.a.a.b(textureProgram);

                textureId = textureProgram.a();
                surfaceTexture = new SurfaceTexture(textureId);

                // The flat rectangle renderer is given the same texture, so both draw paths show
                // the decoded video.
                rectRenderer.a(textureId);

                // With RENDERMODE_WHEN_DIRTY set below, each decoded frame must request a render
                // or the view would not redraw.
                surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                    @Override
                    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                        vrView.requestRender();
                    }
                });
            }

            @Override
            public void a() {
            }
        });

        // Draws only on requestRender, which the frame listener calls for each new frame.
        vrView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        vrView.setDistortionCorrectionEnabled(true);
        vrView.setSettingsButtonEnabled(false);
        vrView.setAlignmentMarkerEnabled(false);

        // Starts the GL thread; pause() and stop() end it with onPause.
        vrView.onResume();
    }

    /**
     * Sizes the flat rectangle to a share of the surface's short side and centres it.
     */
    public void updateGeometry() {
        Log.d(TAG, "updating geo with zoom percent = " + String.valueOf(VisionPlusActivity.settings.vrZoomPercent));

        // 74 percent of the short side on the P3, 55 on the Inspire.
        float percent = VisionPlusActivity.aircraftType != VisionPlusActivity.AircraftType.INSPIRE ? 74f : 55f;    // percent of the screen short side

        float x = surfaceWidth / 2.0f;
        float y = surfaceHeight / 2.0f;
        float side = Math.min(surfaceWidth, surfaceHeight) * (percent / 100);

        // Inspire example on 1920x1080: side is 594, width is round(594*16/9)=1056 and height 594,
        // centred at (960, 540); the P3 uses 4:3.
        int rectWidth = Math.round(side * (VisionPlusActivity.aircraftType != VisionPlusActivity.AircraftType.INSPIRE ? (float)4/3 : (float)16/9));
        int rectHeight = Math.round(side);
        // Width and height go first, then the centre, then the shape call.
        rectRenderer.a(rectWidth, rectHeight);
        rectRenderer.b(x, y);
        rectShape.a(1);
    }

    /**
     * Runs on the main thread and recomputes the geometry from the current surface size.
     */
    public void onEventMainThread(VisionPlusActivity.ZoomChangedEvent event) {
        updateGeometry();
    }

    public void onEventMainThread(VisionPlusActivity.DepthOffsetChangedEvent event) {
        overlayView.setDepthOffset(VisionPlusActivity.settings.vrDepthOffset);
        // An empty text call refreshes the overlay with the new depth offset.
        overlayView.showText("");
    }

    // Only for the Inspire with software decoding (DjiGLSurfaceView)
    private void updateSwLayout() {
        // Posted to the main thread because it changes view layout and can be called from EventBus
        // background threads.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (VisionPlusActivity.aircraftType != VisionPlusActivity.AircraftType.INSPIRE)
                    return;
                if (VisionPlusActivity.settings.decodingMode != 1)
                    return;
                if (dglSurfaceView == null)
                    return;

                // Chooses whichever of 16:9 and 4:3 is closer to the screen ratio: 1920x1080 gives
                // 1.778, so 16:9.
                float screenRatio = (1.0f*VisionPlusActivity.screenWidth / VisionPlusActivity.screenHeight);
                Log.d(TAG, String.format("SW reset surface sizes: %d %d", VisionPlusActivity.screenWidth, VisionPlusActivity.screenHeight ));

                boolean isScr16x9 = (Math.abs(screenRatio - 16.0f / 9) < Math.abs(screenRatio - 4.0f / 3));
                boolean isVid4x3 = false;
                boolean isNotP3A = false;
                if (VisionPlusActivity.settings.aircraftType == 3) {
                    // For settings.aircraftType 3 the video ratio follows the screen. A 16:9 screen gives
                    // 960*4/2160 = 1.778 (16:9), and a 4:3 screen gives 2880/2160 = 1.333 (4:3).
                    float ar = ((1.0f * 960 * (isScr16x9 ? 4 : 3)) / (720 * 3));
                    isVid4x3 = !(Math.abs(ar - 16.0f / 9) < Math.abs(ar - 4.0f / 3));
                    if (isVid4x3)
                        Log.d(TAG, "SW setting to 4 3");
                    else
                        Log.d(TAG, "SW setting to 16 9");
                } else {
                    isNotP3A = true;
                    // For other aircraft types the video counts as 4:3 only when the stored ratio
                    // value is 0 and the camera mode equals MODE.find(0).
                    isVid4x3 = (imageRatioValue == 0 && DataCameraGetPushStateInfo.getInstance().getMode() == DataCameraGetMode.MODE.find(0));
                }

                Log.d(TAG, String.format("SW screenRatioType: %d, videoRatioType: %d, isNotP3A: %d", (isScr16x9 ? 1 : 0), (isVid4x3 ? 0 : 1), (isNotP3A ? 1 : 0)));

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) dglSurfaceView.getLayoutParams();

                // This branch is settings.aircraftType 3.
                if (!isNotP3A) {
                    if (!isVid4x3) {
                        lp.width = VisionPlusActivity.screenWidth;
                        lp.height = (int) (VisionPlusActivity.screenWidth / (16.0f / 9.0f));
                        Log.d(TAG, String.format("SW from16:9: %d %d", lp.width, lp.height));
                    } else if (imageRatioValue == 0 && DataCameraGetPushStateInfo.getInstance().getMode() == DataCameraGetMode.MODE.find(0)) {
                        lp.width = (int) (VisionPlusActivity.screenHeight * (4.0f / 3.0f));
                        lp.height = VisionPlusActivity.screenHeight;
                        Log.d(TAG, String.format("SW from4:3: %d %d", lp.width, lp.height));
                    } else {
                        lp.width = VisionPlusActivity.screenWidth;
                        lp.height = (int) (VisionPlusActivity.screenWidth / (16.0f / 9.0f));
                        // Passing 0 removes the bottom alignment so CENTER_IN_PARENT places the
                        // view.
                        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                        lp.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
                        Log.d(TAG, String.format("SW from16:9: %d %d", lp.width, lp.height));
                    }
                    dglSurfaceView.setLayoutParams(lp);

                    // The chosen size is kept in videoWidth and videoHeight.
                    videoWidth = lp.width;
                    videoHeight = lp.height;
                }
                else {
                    // A 16:9 screen always gets a full-width 16:9 view: 1920 wide gives 1080 high.
                    if (isScr16x9) {
                        lp.width = VisionPlusActivity.screenWidth;
                        lp.height = (int)(VisionPlusActivity.screenWidth / (16.0f / 9.0f));
                    } else {
                        if (isVid4x3) {
                            lp.width = VisionPlusActivity.screenWidth;
                            lp.height = VisionPlusActivity.screenHeight;
                            Log.d(TAG, String.format("SW from4:3: %d %d", lp.width, lp.height));
                        } else {
                            // 4:3 screen with 16:9 video: full width, 9/16 of the width high,
                            // centred vertically.
                            lp.width = VisionPlusActivity.screenWidth;
                            lp.height = (int) (VisionPlusActivity.screenWidth / (16.0f / 9.0f));
                            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                            lp.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
                            Log.d(TAG, String.format("SW from16:9: %d %d", lp.width, lp.height));
                        }
                    }

                    Log.d(TAG, String.format("SW setting width to %d and height to %d", lp.width, lp.height));
                    dglSurfaceView.setLayoutParams(lp);

                    videoWidth = lp.width;
                    videoHeight = lp.height;
                }
            }
        });
    }

    /**
     * TextureView counterpart of updateSwLayout; it dereferences textureView, so it must only run
     * while that view exists.
     */
    public void resetSurface() {
        Log.d(TAG, "reset surface");
        handler.post(new Runnable() {
            @Override
            public void run() {
                float screenRatio = (1.0f*VisionPlusActivity.screenWidth / VisionPlusActivity.screenHeight);
                Log.d(TAG, String.format("reset surface sizes: %d %d", VisionPlusActivity.screenWidth, VisionPlusActivity.screenHeight ));
                boolean isScr16x9 = (Math.abs(screenRatio - 16.0f / 9) < Math.abs(screenRatio - 4.0f / 3));

                boolean isVid4x3 = false;
                boolean isNotP3A = false;
                if (VisionPlusActivity.settings.aircraftType == 3) {
                    float ar = ((1.0f * 960 * (isScr16x9 ? 4 : 3)) / (720 * 3));
                    isVid4x3 = !(Math.abs(ar - 16.0f / 9) < Math.abs(ar - 4.0f / 3));
                    if (isVid4x3)
                        Log.d(TAG, "setting to 4 3");
                    else
                        Log.d(TAG, "setting to 16 9");
                } else {
                    isNotP3A = true;
                    isVid4x3 = (imageRatioValue == 0 && DataCameraGetPushStateInfo.getInstance().getMode() == DataCameraGetMode.MODE.find(0));
                }

                Log.d(TAG, String.format("screenRatioType: %d, videoRatioType: %d, isNotP3A: %d", (isScr16x9 ? 1 : 0), (isVid4x3 ? 0 : 1), (isNotP3A ? 1 : 0)));

                // textureView must still exist when this posted runnable runs.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) textureView.getLayoutParams();

                if (!isNotP3A) {
                    if (!isVid4x3) {
                        lp.width = VisionPlusActivity.screenWidth;
                        lp.height = (int) (VisionPlusActivity.screenWidth / (16.0f / 9.0f));
                        Log.d(TAG, String.format("from16:9: %d %d", lp.width, lp.height));
                    } else if (imageRatioValue == 0 && DataCameraGetPushStateInfo.getInstance().getMode() == DataCameraGetMode.MODE.find(0)) {
                        // Example on a 2048x1536 screen: 1536*4/3 gives 2048 wide by 1536 high.
                        lp.width = (int) (VisionPlusActivity.screenHeight * (4.0f / 3.0f));
                        lp.height = VisionPlusActivity.screenHeight;
                        Log.d(TAG, String.format("from4:3: %d %d", lp.width, lp.height));
                    } else {
                        lp.width = VisionPlusActivity.screenWidth;
                        lp.height = (int) (VisionPlusActivity.screenWidth / (16.0f / 9.0f));
                        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                        lp.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
                        Log.d(TAG, String.format("from16:9: %d %d", lp.width, lp.height));
                    }
                    textureView.setLayoutParams(lp);
                }
                else {
                    if (isScr16x9) {
                        lp.width = VisionPlusActivity.screenWidth;
                        lp.height = (int)(VisionPlusActivity.screenWidth / (16.0f / 9.0f));
                    } else {
                        if (isVid4x3) {
                            lp.width = VisionPlusActivity.screenWidth;
                            lp.height = VisionPlusActivity.screenHeight;
                        } else {
                            // Same size as the 16:9 case: 720/1280 of the width, so 2048 wide
                            // gives 1152 high, centred.
                            lp.width = (int)(1.0f*VisionPlusActivity.screenWidth);
                            lp.height = (int) (1.0f*720 / 1280 * VisionPlusActivity.screenWidth);
                            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                            lp.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
                        }
                    }

                    Log.d(TAG, String.format("setting width to %d and height to %d", lp.width, lp.height));
                    textureView.setLayoutParams(lp);

                    // A 16:9 screen returns before scaleX is touched, so any scale from an earlier
                    // call stays in place.
                    if (isScr16x9)
                        return;
                    if (isVid4x3) {
                        // On a 4:3 screen with 4:3 video the view is stretched 4/3 horizontally;
                        // otherwise the scale goes back to 1.
                        textureView.setScaleX(4/3f);
                        Log.d(TAG, String.format("setting scale to %.2f", 1.33f));
                    } else {
                        textureView.setScaleX(1);
                        Log.d(TAG, String.format("setting scale to %.2f", 1.f));
                    }
                }
            }
        });
    }

    /**
     * Acts only when the camera mode changes, which can switch the video between 4:3 and 16:9.
     */
    public void onEventBackgroundThread(DataCameraGetPushStateInfo info) {
        DataCameraGetMode.MODE mode = info.getMode();
        if (mode != cameraMode) {
            // mode has just been changed
            cameraMode = mode;

            // resetSurface is called only when a TextureView exists, since it reads it;
            // updateSwLayout checks its own view.
            if (VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE && textureView != null) {
                resetSurface();
            }

            updateSwLayout();
        }
    }

    /**
     * Reads the ratio from the DataCameraGetPushShotParams instance, not from the event argument,
     * and relays out only when its value changes.
     */
    public void onEventBackgroundThread(DataCameraGetPushShotParams shotParams) {
        DataCameraGetImageSize.RatioType ratio = DataCameraGetPushShotParams.getInstance().getImageRatio();
        if (ratio.value() == imageRatioValue) {
            return;
        } else {
            imageRatioValue = ratio.value();

            if (VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE && textureView != null) {
                resetSurface();
            }

            updateSwLayout();
        }
    }

    public void applyStreamSettings() {
        if (VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE) {
            // Inspire sets the transmitter bandwidth from streamTypeP3 and only logs the result;
            // the P3 sets the preview resolution on the view.
            DJIImageTransmitter transmitter = DJIDrone.getDjiImageTransmitter();
            if (transmitter != null) {
                // streamTypeP3 must be a valid index into values(), or this throws.
                transmitter.setImageTransmitterBandWidth(DJIImageTransmitterTypeDef.DJIImageTransmitterBandwidth.values()[VisionPlusActivity.settings.streamTypeP3], new DJIExecuteResultCallback() {
                    @Override
                    public void onResult(DJIError error) {
                        Log.d(TAG, "setImageTransmitterBandWidth errorCode =" + error.errorCode + "\nerrorDescription =" + DJIError.getErrorDescriptionByErrcode(error.errorCode));
                    }
                });
            }
        } else // p3
        {
            // streamType must be a valid index into values(), or this throws. With no
            // view, the P3 setting is not applied.
            if (dglSurfaceView != null)
                dglSurfaceView.setStreamType(DJICameraSettingsTypeDef.CameraPreviewResolutionType.values()[VisionPlusActivity.settings.streamType]);
        }
    }

    /**
     * Tears down the video path; start() passes false so EventBus registration survives a rebuild,
     * while true also unregisters.
     */
    public void stop(boolean stopEvents) {
        if (stopEvents) de.greenrobot.event.EventBus.getDefault().unregister(this);

        DJICamera camera = DJIDrone.getDjiCamera();
        if (camera != null) {
            // Unregistering the frame callback first stops frames from reaching a decoder being
            // released below.
            camera.setReceivedVideoDataCallBack(null);
        }

        // The decoder is released now; view removal is posted to the main thread.
        if (videoDecoder != null) {
            videoDecoder.setSurface(null);
            videoDecoder.stop();
            videoDecoder = null;
        } else if (djiVideoDecoder != null) {
            djiVideoDecoder.setSurface(null);
            djiVideoDecoder = null;
        }

        // Overlays are hidden on the main thread; startVrView shows them again.
        handler.post(new Runnable() {
            @Override
            public void run() {
                overlayView.setVisibility(View.GONE);
                overlaySettingsView.setVisibility(View.GONE);
            }
        });

        if (vrView != null) {
            // Stop rendering thread
            vrView.onPause();

            // Each existing view posts its own removeViewAt(0); runnables run in order, so each
            // one removes the current view at index 0.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // the video view is always at index 0
                    rootLayout.removeViewAt(0);
                    vrView = null;
                }
            });
        }

        if (dglSurfaceView != null) {
            // destroy runs before onPause, and the field is nulled only when the posted removal
            // runs.
            dglSurfaceView.destroy();
            dglSurfaceView.onPause();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // the video view is always at index 0
                    rootLayout.removeViewAt(0);
                    dglSurfaceView = null;
                }
            });
        }

        // The TextureView is only removed here; its decoder was released above, and the view's
        // destroyed callback also clears any decoder left.
        if (textureView != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // the video view is always at index 0
                    rootLayout.removeViewAt(0);
                    textureView = null;
                }
            });
        }
    }

    /**
     * On the Inspire only the GL view is resumed; on the P3 a paused DjiGLSurfaceView resumes too.
     */
    public void resume() {
        if (VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE) {
            if (vrView != null) {
                vrView.onResume();
            }
        } // p3
        else {
            if (dglSurfaceView != null) {
                // Resumed only when it reports being paused.
                if (dglSurfaceView.getIsPause()) {
                    Log.d(TAG, "resuming dji glsurfaceview");
                    dglSurfaceView.resume();
                }
            }
            if (vrView != null)
                vrView.onResume();
        }
    }

    /**
     * Mirrors resume(): the GL thread pauses for both aircraft, and DjiGLSurfaceView only on the
     * P3.
     */
    public void pause() {
        if (VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE) {
            if (vrView != null)
                vrView.onPause();
        } else {
            if (vrView != null)
                vrView.onPause();
            if (dglSurfaceView != null) {
                dglSurfaceView.pause();
            }
        }
    }

    public boolean getUseGlCapture()
    {
        return this.useGlCapture;
    }

    /**
     * Changing the flag rebuilds the video path at once through start().
     */
    public void setUseGlCapture(boolean value) {
        this.useGlCapture = value;
        this.start();
    }

    /**
     * Builds two overlay lines: temperature, voltage and speed on the first, altitude (truncated
     * to int) and satellite count on the second.
     */
    public void updateOverlay(double temp, double voltage, double speed,  double altitude, int satellites)
    {
        overlayView.showText(String.format(VisionPlusActivity.tempFormat, Tools.formatDecimal(temp)) + "  " + String.format(VisionPlusActivity.voltageFormat, Tools.formatDecimal(voltage)) + "  " + String.format(VisionPlusActivity.speedFormat, Tools.formatSpeed(speed)) + "\n" +
                String.format(VisionPlusActivity.altitudeFormat, (int)altitude) + "  " + String.format(VisionPlusActivity.satellitesFormat, satellites));
    }

    /**
     * Does nothing when no GL view exists.
     */
    public void refreshVrView()
    {
        if (vrView != null)
            vrView.a();
    }
}
