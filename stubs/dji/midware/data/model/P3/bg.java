// Stand-in of the drone SDK: the virtual-stick command; keeps the last axes sent and when.
package dji.midware.data.model.P3;

public class bg {
    private static final bg instance = new bg();
    public final float[] axes = new float[4];
    /** When the last command was sent, in milliseconds. */
    public volatile long sentAt;

    public static bg getInstance() {
        return instance;
    }

    /** The simulated aircraft takes every command as velocities, whatever the mode. */
    public bg a(byte ctrlMode) {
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
        sentAt = System.currentTimeMillis();
    }
}
