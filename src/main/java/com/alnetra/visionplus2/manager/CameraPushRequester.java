/*
 * Builds one camera request with fixed header fields and passes it, together with the caller's
 * callback, to the two-argument start overload. A single shared instance is created on first use.
 */
package com.alnetra.visionplus2.manager;

import dji.midware.data.manager.P3.o;

// Sends command 114 to the camera
public class CameraPushRequester extends o implements dji.midware.a.e {
    private static CameraPushRequester instance = null;

    /**
     * Synchronized on the class, so concurrent first calls still create just one instance.
     */
    public static synchronized CameraPushRequester getInstance() {
        if (instance == null) {
            instance = new CameraPushRequester();
        }
        return instance;
    }

    @Override
    protected void doPack() {
    }

    @Override
    public void start(dji.midware.a.d callback) {
        dji.midware.data.b.a.c request = new dji.midware.data.b.a.c();

        request.f = dji.midware.data.a.a.o.APP.a(); // source (us)
        request.h = dji.midware.data.a.a.o.CAMERA.a(); // target
        request.j = 0;
        request.k = 1;
        request.l_2 = 0;
        request.m = dji.midware.data.a.a.l.CAMERA.a();
        request.n = 114;
        request.v = 5000;

        start(request, callback);
    }
}
