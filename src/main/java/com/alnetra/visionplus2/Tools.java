package com.alnetra.visionplus2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.alnetra.visionplus2.manager.CameraConfigSender;
import com.alnetra.visionplus2.manager.CameraPushRequester;

import dji.midware.a.d;
import dji.sdk.api.Camera.DJICamera;
import dji.sdk.api.DJIDrone;
import dji.sdk.api.DJIError;
import dji.sdk.interfaces.DJIExecuteResultCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Static helpers shared by the dialogs, views and managers: units, coordinates, dialogs, files,
 * network state and the Inspire camera settings.
 */
public class Tools {

    private static final float FEET_PER_METER = 3.2808F;

    // Payload types of the camera config command (CameraConfigSender: type, mode, channel, index, value)
    private static final int CONFIG_PHOTO_MODE = 1;
    private static final int CONFIG_WHITE_BALANCE = 2;
    private static final int CONFIG_STYLE = 3;
    private static final int CONFIG_DIGITAL_FILTER = 4;

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * 0 is the "no fix" value of the aircraft and of unparsable input, so it is not a valid
     * coordinate.
     */
    public static boolean isValidLatitude(double latitude) {
        return latitude != 0 && Math.abs(latitude) <= 90;
    }

    public static boolean isValidLongitude(double longitude) {
        return longitude != 0 && Math.abs(longitude) <= 180;
    }

    public static float distanceMeters(double startLatitude, double startLongitude, double endLatitude, double endLongitude) {
        float[] result = new float[1];
        Location.distanceBetween(startLatitude, startLongitude, endLatitude, endLongitude, result);
        return result[0];
    }

    private static boolean imperial() {
        return VisionPlusActivity.settings.unit == 2;
    }

    // Whole metres or feet with the unit, e.g. "12 m" or "39 ft"
    public static String formatDistanceMetersWhole(double meters) {
        return imperial() ? Math.round(meters * FEET_PER_METER) + " ft" : Math.round(meters) + " m";
    }

    public static String formatDistanceMeters(float meters) {
        return imperial() ? String.format("%.1f ft", meters * FEET_PER_METER) : String.format("%.1f m", meters);
    }

    // Speeds are given in m/s and shown in km/h, or mph when imperial
    public static String formatSpeedKmh(float metersPerSecond) {
        return imperial() ? String.format("%.1f mph", metersPerSecond * 2.2369F) : String.format("%.1f km/h", metersPerSecond * 3.6F);
    }

    public static String formatSpeedKmhWhole(float metersPerSecond) {
        return imperial() ? Math.round(metersPerSecond * 2.2369F) + " mph" : Math.round(metersPerSecond * 3.6F) + " km/h";
    }

    public static String formatSpeed(double metersPerSecond) {
        return formatSpeedKmh((float) metersPerSecond);
    }

    public static String formatDecimal(double value) {
        return String.format("%.1f", value);
    }

    // {seconds, minutes}
    public static int[] splitSecondsToMinutes(int seconds) {
        return new int[] {seconds % 60, seconds / 60};
    }

    /**
     * Shows the dialog at once, so callers can look up its views right after. The window is not
     * focusable while it appears, which keeps the activity's immersive mode.
     */
    public static void showImmersiveDialog(Dialog dialog, Window activityWindow) {
        Window window = dialog.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();
        window.getDecorView().setSystemUiVisibility(activityWindow.getDecorView().getSystemUiVisibility());
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    public static void hideSystemUi(View view) {
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static AlertDialog createConfirmDialog(Activity activity, String title, String message, String positive, String negative,
                                                  DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative, boolean cancelable) {
        AlertDialog dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK).setTitle(title).setMessage(message)
                .setPositiveButton(positive, onPositive).setNegativeButton(negative, onNegative).create();
        dialog.setCancelable(cancelable);
        showImmersiveDialog(dialog, activity.getWindow());
        return dialog;
    }

    public static void showConfirmDialog(Activity activity, int title, int message, int positive, int negative,
                                         DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative, boolean cancelable) {
        createConfirmDialog(activity, activity.getString(title), activity.getString(message), activity.getString(positive),
                activity.getString(negative), onPositive, onNegative, cancelable);
    }

    public static void copyFile(File source, File target) throws IOException {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager == null) ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // The drawable with the label centred on it in white
    public static Bitmap drawLabelOnBitmap(int drawableRes, String label, Context context) {
        Drawable drawable = context.getResources().getDrawable(drawableRes);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(canvas);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(bitmap.getHeight() / 2.5F);
        canvas.drawText(label, bitmap.getWidth() / 2F, (bitmap.getHeight() - paint.ascent() - paint.descent()) / 2F, paint);
        return bitmap;
    }

    // Copies of the arrays without the entries at the given positions
    public static String[] excludeIndices(String[] items, int[] indices) {
        String[] kept = new String[items.length];
        int n = 0;
        for (int i = 0; i < items.length; i++) {
            if (!contains(indices, i)) {
                kept[n++] = items[i];
            }
        }
        return Arrays.copyOf(kept, n);
    }

    public static int[] excludeValues(int[] items, int[] indices) {
        int[] kept = new int[items.length];
        int n = 0;
        for (int i = 0; i < items.length; i++) {
            if (!contains(indices, i)) {
                kept[n++] = items[i];
            }
        }
        return Arrays.copyOf(kept, n);
    }

    private static boolean contains(int[] values, int value) {
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    // Inspire camera: settings go out as camera config commands, and a refresh asks the camera to
    // send its push data again. Mode 6 is custom white balance with the colour temperature / 100.
    public static void applyCameraSettings(int mode, int colorTemperature, DJIExecuteResultCallback callback) {
        sendCameraConfig(CONFIG_WHITE_BALANCE, mode, 0, 0, colorTemperature, callback);
    }

    public static void setPhotoMode(int mode, int channel, int index, int count) {
        sendCameraConfig(CONFIG_PHOTO_MODE, mode, channel, index, count, null);
    }

    // key is "Saturation", "Sharpe" or "Contrast"
    public static void setCameraParam(String key, int value, DJIExecuteResultCallback callback) {
        sendCameraConfig(CONFIG_STYLE, 0, 0, Arrays.asList("Saturation", "Sharpe", "Contrast").indexOf(key), value, callback);
    }

    public static void setDigitalFilter(int filter, DJIExecuteResultCallback callback) {
        sendCameraConfig(CONFIG_DIGITAL_FILTER, 0, 0, 0, filter, callback);
    }

    public static void refreshWhiteBalance(DJIExecuteResultCallback callback) {
        CameraPushRequester.getInstance().start(result(callback));
    }

    public static void refreshVideoFormat(DJIExecuteResultCallback callback) {
        CameraPushRequester.getInstance().start(result(callback));
    }

    public static void refreshCameraParam(String key, DJIExecuteResultCallback callback) {
        CameraPushRequester.getInstance().start(result(callback));
    }

    public static void refreshDigitalFilter(DJIExecuteResultCallback callback) {
        CameraPushRequester.getInstance().start(result(callback));
    }

    // Reads the recording resolution and FOV back into the camera property
    public static void applyRecordingSettings(DJIExecuteResultCallback callback) {
        DJICamera camera = DJIDrone.getDjiCamera();
        if (camera != null) {
            camera.getCameraRecordingParam(callback);
        }
    }

    // The sender is one shared instance, so filling and starting it must not interleave
    private static synchronized void sendCameraConfig(int type, int mode, int channel, int index, int value, DJIExecuteResultCallback callback) {
        CameraConfigSender.getInstance().setType(type).setMode(mode).setChannel(channel).setIndex(index).setValue(value)
                .start(result(callback));
    }

    private static d result(final DJIExecuteResultCallback callback) {
        return new d() {
            @Override
            public void onSuccess(Object response) {
                report(callback, 0);
            }

            @Override
            public void onFailure(dji.midware.data.a.a.a_2 failure) {
                // -2: the camera gave no reply
                report(callback, -2);
            }
        };
    }

    private static void report(DJIExecuteResultCallback callback, int code) {
        if (callback != null) {
            DJIError error = new DJIError();
            error.errorCode = code;
            error.errorDescription = DJIError.getErrorDescriptionByErrcode(code);
            callback.onResult(error);
        }
    }
}
