// Stand-in of the drone SDK: the range extender's SDK side.
package dji.sdk.api.RangeExtender;

import android.content.Context;

import dji.sdk.interfaces.DJIRangeExtenderActionCallback;

public abstract class DJIRangeExtender {
    public abstract void connectRangeExtender(Context context, DJIRangeExtenderActionCallback callback);

    public abstract void disconnectRangeExtender(Context context, DJIRangeExtenderActionCallback callback);

    public abstract void destroy();

    public abstract void bindRangeExtenderWithCameraMAC(String mac, String ssid, DJIRangeExtenderActionCallback callback);

    public abstract String getCurrentBindingMAC();

    public abstract String getCurrentBindingSSID();

    public abstract void renameSsidOfRangeExtender(String ssid, DJIRangeExtenderActionCallback callback);

    public abstract void setRangeExtenderWifiPassword(String password, DJIRangeExtenderActionCallback callback);

    public abstract int getRangeExtenderPowerLevel();

    public abstract String getRangeExtenderWifiPassword();
}
