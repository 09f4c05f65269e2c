// Stand-in of the drone SDK: base of a packet sent to the simulated aircraft; hands each packet to the simulated camera and answers it.
package dji.midware.data.manager.P3;

import de.greenrobot.event.EventBus;
import dji.midware.a.d;
import dji.midware.data.a.a.a_2;
import dji.midware.data.b.a.c;
import dji.midware.data.model.P3.DataCameraGetPushShotParams;
import dji.midware.data.model.P3.DataCameraGetPushStateInfo;
import dji.sdk.api.DJIDrone;
import dji.sdk.core.camera.CameraCommands;

public abstract class o {
    protected byte[] _sendData;

    protected abstract void doPack();

    public void start(c header, d callback) {
        doPack();
        if (!DJIDrone.isConnected()) {
            if (callback != null) {
                callback.onFailure(a_2.NOT_CONNECTED);
            }
            return;
        }
        CameraCommands.receive(header.n, _sendData == null ? new byte[0] : _sendData);
        if (header.n == 114) {
            // a push request: the camera sends its state and shot parameters again
            EventBus.getDefault().post(DataCameraGetPushStateInfo.getInstance());
            EventBus.getDefault().post(DataCameraGetPushShotParams.getInstance());
        }
        if (callback != null) {
            callback.onSuccess(header);
        }
    }
}
