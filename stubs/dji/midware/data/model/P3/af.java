// Stand-in of the drone SDK: the video-format command (resolution and frame rate).
package dji.midware.data.model.P3;

import dji.midware.a.d;
import dji.midware.a.e;
import dji.midware.data.b.a.c;
import dji.midware.data.manager.P3.o;

public class af extends o implements e {
    private int resolution;
    private int rate;

    public af a() {
        return this;
    }

    public af a(int resolution) {
        this.resolution = resolution;
        return this;
    }

    public af b(int rate) {
        this.rate = rate;
        return this;
    }

    @Override
    protected void doPack() {
        _sendData = new byte[] { (byte) resolution, (byte) rate };
    }

    @Override
    public void start(d callback) {
        c header = new c();
        header.m = 2;
        header.n = 105;
        start(header, callback);
    }
}
