package dji.sdk.api.Camera;

import dji.sdk.api.DJIError;
import dji.sdk.interfaces.DJIMediaFetchCallBack;

/**
 * Lists the camera's media: the DCIM directories first, then the files of each one. The camera
 * accepts a new listing once this one has ended.
 */
class MediaListLoadThread extends Thread {
    private final DJIPhantomCamera camera;
    private final DJIMediaFetchCallBack callback;

    MediaListLoadThread(DJIPhantomCamera camera, DJIMediaFetchCallBack callback) {
        this.camera = camera;
        this.callback = callback;
    }

    @Override
    public void run() {
        DJIError error = new DJIError();
        try {
            if (camera.loadDirNames() < 0) {
                error.errorCode = -2;
            }
            for (String dir : camera.mDirNameList) {
                // A directory whose page cannot be read leaves its files out and fails the listing.
                if (!camera.loadMediaList(DJIPhantomCamera.DCIM_URL + dir)) {
                    error.errorCode = -2;
                }
            }
        } finally {
            camera.mLoading = false;
        }
        error.errorDescription = DJIError.getErrorDescriptionByErrcode(error.errorCode);
        callback.onResult(camera.mMediaList, error);
    }
}
