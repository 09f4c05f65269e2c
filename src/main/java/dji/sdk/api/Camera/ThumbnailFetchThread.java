/*
 * Fetches a media file over HTTP on its own thread, decodes it at reduced size and reports
 * success, or error -2, through the callback. The connection is released before the callback runs.
 * The file is downloaded again on every run.
 */
package dji.sdk.api.Camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import dji.sdk.api.DJIError;
import dji.sdk.api.media.DJIMedia;
import dji.sdk.interfaces.DJIExecuteResultCallback;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a photo's thumbnail from the file on the camera, scaled down by 8, and keeps it in
 * media.thumbnail. Media that is not a photo, or a file that cannot be read, gives error -2.
 */
class ThumbnailFetchThread extends Thread {
    /**
     * Used as BitmapFactory's inSampleSize, so a 4000 x 3000 photo decodes to about 500 x 375 and
     * only that much memory is held.
     */
    private static final int SCALE = 8;
    private final DJIPhantomCamera camera;
    private final DJIMedia media;
    private final DJIExecuteResultCallback callback;

    ThumbnailFetchThread(DJIPhantomCamera camera, DJIMedia media, DJIExecuteResultCallback callback) {
        this.camera = camera;
        this.media = media;
        this.callback = callback;
    }

    @Override
    public void run() {
        Bitmap thumbnail = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(media.mediaURL).openConnection();
            conn.setConnectTimeout(5000);
            // A status other than 200 throws nothing; it leaves thumbnail null, which becomes
            // error -2 below.
            if (conn.getResponseCode() == 200) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = SCALE;
                InputStream in = conn.getInputStream();
                // decodeStream returns null for data it cannot decode, which also ends as error -2
                // rather than as an exception.
                thumbnail = BitmapFactory.decodeStream(in, null, options);
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        DJIError error = new DJIError();
        if (thumbnail != null) {
            // A failed fetch leaves any thumbnail already stored in media unchanged.
            media.thumbnail = thumbnail;
        } else {
            error.errorCode = -2;
        }
        error.errorDescription = DJIError.getErrorDescriptionByErrcode(error.errorCode);
        // The callback runs on this download thread, not on the main thread.
        callback.onResult(error);
    }
}
