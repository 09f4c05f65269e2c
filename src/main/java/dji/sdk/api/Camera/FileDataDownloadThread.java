package dji.sdk.api.Camera;

import dji.sdk.api.DJIError;
import dji.sdk.interfaces.DJIReceivedFileDataCallBack;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file from the camera and hands it on in chunks: onResult(chunk, length, percent
 * done, no error), the percent staying 0 when the camera sends no length. A last call
 * onResult(null, 0, 100, no error) marks the end; a failure gives onResult(null, 0, 0, error -2).
 */
class FileDataDownloadThread extends Thread {
    private final DJIPhantomCamera camera;
    private final String url;
    private final DJIReceivedFileDataCallBack callback;

    FileDataDownloadThread(DJIPhantomCamera camera, String url, DJIReceivedFileDataCallBack callback) {
        this.camera = camera;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run() {
        DJIError error = new DJIError();
        error.errorDescription = DJIError.getErrorDescriptionByErrcode(0);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            if (conn.getResponseCode() != 200) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            long length = conn.getContentLength();
            long received = 0;
            InputStream in = conn.getInputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                received += len;
                callback.onResult(buf.clone(), len, length > 0 ? (int) (received * 100 / length) : 0, error);
            }
            in.close();
            callback.onResult(null, 0, 100, error);
        } catch (IOException e) {
            e.printStackTrace();
            error.errorCode = -2;
            error.errorDescription = DJIError.getErrorDescriptionByErrcode(error.errorCode);
            callback.onResult(null, 0, 0, error);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
