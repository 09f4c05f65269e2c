// Stand-in of the drone SDK: the virtual-stick command; keeps the last values sent.
package dji.midware.data.model.P3;

public class bg {
    private static final bg instance = new bg();
    public volatile byte ctrlMode;
    public final float[] axes = new float[4];
    public volatile int sent;
    /** When the last command was sent, in milliseconds. */
    public volatile long sentAt;

    public static bg getInstance() {
        return instance;
    }

    public bg a(byte ctrlMode) {
        this.ctrlMode = ctrlMode;
        return this;
    }

    public bg c(float value) {
        axes[0] = value;
        return this;
    }

    public bg a(float value) {
        axes[1] = value;
        return this;
    }

    public bg b(float value) {
        axes[2] = value;
        return this;
    }

    public bg d(float value) {
        axes[3] = value;
        return this;
    }

    public void start() {
        sent++;
        sentAt = System.currentTimeMillis();
    }
}
