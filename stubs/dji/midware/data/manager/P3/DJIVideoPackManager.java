// Stand-in of the drone SDK: the video packet manager (the simulated stream starts with the connection and never asks the decoder to reset).
package dji.midware.data.manager.P3;

public class DJIVideoPackManager {
    public interface a_2 {
        void onStart();
    }

    private static final DJIVideoPackManager instance = new DJIVideoPackManager();
    private a_2 listener;
    private boolean resetPending;

    public static DJIVideoPackManager getInstance() {
        return instance;
    }

    public void a(a_2 listener) {
        this.listener = listener;
    }

    /** True while the decoder should hold or reset. */
    public boolean c() {
        return resetPending;
    }

    public void e() {
        resetPending = false;
    }
}
