package dji.sdk.api.Camera;

import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraPreviewResolutionType;
import dji.sdk.core.camera.CameraCommands;

/**
 * Sends the preview stream's resolution to the camera, as the one-bit type of its index.
 */
class StreamTypeSetThread extends Thread {
    private final DJIPhantomCamera camera;
    private final CameraPreviewResolutionType resolutionType;

    StreamTypeSetThread(DJIPhantomCamera camera, CameraPreviewResolutionType resolutionType) {
        this.camera = camera;
        this.resolutionType = resolutionType;
    }

    @Override
    public void run() {
        CameraCommands.setStreamType(camera.getStreamType(resolutionType.value()));
    }
}
