// Stand-in of the drone SDK: the SDK's video view; counts the frames it is handed while running.
package dji.sdk.widget;

import android.content.Context;
import android.view.SurfaceView;

import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraPreviewResolutionType;

public class DjiGLSurfaceView extends SurfaceView {
    private volatile boolean running, paused;
    public volatile long frames;

    public DjiGLSurfaceView(Context context) {
        super(context);
    }

    public void start() {
        running = true;
        paused = false;
    }

    public void setDataToDecoder(byte[] data, int size) {
        if (running && !paused && data != null && size > 0) {
            frames++;
        }
    }

    /** The simulated stream sends one picture whatever the type. */
    public void setStreamType(CameraPreviewResolutionType type) {
    }

    public void destroy() {
        running = false;
    }

    public void onPause() {
        paused = true;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean getIsPause() {
        return paused;
    }
}
