// Stand-in of the range extender's terminal service: opens sessions to the simulated extender and contacts no address.
package org.b.b;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public class n extends Service {
    public class c extends Binder {
        public n a() {
            return n.this;
        }
    }

    /** The open sessions. */
    public final List<f> a = new ArrayList<>();
    /** Told of each session that closes while awaiting close. */
    public Handler f;
    private final IBinder binder = new c();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Whether sessions may resize their terminal; the simulated extender's sessions have none. */
    public void a(boolean resizeAllowed) {
    }

    /** The open session with this name, or null. */
    public f a(String nickname) {
        synchronized (a) {
            for (f bridge : a) {
                if (bridge.nickname.equals(nickname)) {
                    return bridge;
                }
            }
        }
        return null;
    }

    /** Opens a session; the simulated extender always answers, and the service announces the connection. */
    public f a(Uri uri) throws Exception {
        f bridge = new f(this, uri.getFragment());
        synchronized (a) {
            a.add(bridge);
        }
        sendBroadcast(new Intent("android.intent.action.sshconnect"));
        return bridge;
    }

    void closed(f bridge) {
        synchronized (a) {
            a.remove(bridge);
        }
        if (bridge.m() && f != null) {
            Message.obtain(f, -1, bridge).sendToTarget();
        }
    }
}
