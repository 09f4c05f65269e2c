/*
 * Packs five settable integers into a six-byte payload and sends it through the inherited
 * start(request, callback). A single shared instance is reused, so values set by an earlier caller
 * stay in place until overwritten. Callers chain the setters, then call start; doPack writes the
 * current fields into _sendData.
 */
package com.alnetra.visionplus2.manager;

import dji.midware.a.d;
import dji.midware.a.e;
import dji.midware.data.b.a.c;
import dji.midware.data.manager.P3.o;
import dji.sdk.util.BytesUtil;

public class CameraConfigSender extends o implements e {

    /**
     * Created on the first getInstance call and returned on every later one.
     */
    private static CameraConfigSender instance = null;
    private int channel;
    private int index;
    private int mode;
    private int type;
    private int value;

    public static CameraConfigSender getInstance()
    {
        if (instance == null)
        {
            instance = new CameraConfigSender();
        }
        return instance;
    }

    protected void doPack()
    {
        // Layout: byte 0 type, 1 mode, 2 channel, 3 index, 4-5 value. Each int keeps only its low
        // 8 bits, so 300 becomes 44.
        _sendData = new byte[6];
        _sendData[0] = (byte) type;
        _sendData[1] = (byte) mode;
        _sendData[2] = (byte) channel;
        _sendData[3] = (byte) index;
        System.arraycopy(BytesUtil.getUnsignedBytes(value), 0, _sendData, 4, 2);
    }

    /**
     * Each setter stores one field and returns this so calls can be chained.
     */
    public CameraConfigSender setMode(int mode)
    {
        this.mode = mode;
        return this;
    }

    public CameraConfigSender setValue(int value)
    {
        this.value = value;
        return this;
    }

    public CameraConfigSender setIndex(int index)
    {
        this.index = index;
        return this;
    }

    public CameraConfigSender setChannel(int channel)
    {
        this.channel = channel;
        return this;
    }

    public CameraConfigSender setType(int type) {
        this.type = type;
        return this;
    }

    @Override
    public void start(d callback)
    {
        // f and h take the a() values of the APP and CAMERA entries; the other fields are fixed
        // constants.
        c request = new c();
        request.f = dji.midware.data.a.a.o.APP.a();
        request.h = dji.midware.data.a.a.o.CAMERA.a();
        request.j = 0;
        request.k = 1;
        request.l_2 = 0;
        request.m = 2;
        request.n = 106;
        start(request, callback);
    }
}
