// Stand-in of the drone SDK: the video packet manager (the simulated stream starts with the connection and never asks the decoder to reset).
package dji.midware.data.manager.P3;

public class DJIVideoPackManager {
    public interface a_2 {
        void onStart();
    }

    private static final DJIVideoPackManager instance = new DJIVideoPackManager();

    public static DJIVideoPackManager getInstance() {
        return instance;
    }

    /** The stream never restarts, so the listener is never told. */
    public void a(a_2 listener) {
    }

    /** True while the decoder should hold or reset: never for the simulated stream. */
    public boolean c() {
        return false;
    }

    public void e() {
    }
}
