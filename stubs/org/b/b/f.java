// Stand-in of the range extender's terminal service: one session with the simulated extender.
package org.b.b;

import android.os.Handler;

public class f {
    public static class Prompt {
        private Handler handler;

        public void a(Handler handler) {
            this.handler = handler;
        }
    }

    /** Asks the user on the session's behalf, through its handler. */
    public final Prompt n = new Prompt();
    /** The extender at the other end. */
    public final Extender h = new Extender();
    final String nickname;
    private final n manager;
    private boolean awaitingClose, disconnected;

    f(n manager, String nickname) {
        this.manager = manager;
        this.nickname = String.valueOf(nickname);
    }

    public boolean m() {
        return awaitingClose;
    }

    /** Ends the session; an immediate close awaits no prompt. */
    public void a(boolean immediate) {
        if (!disconnected) {
            disconnected = true;
            awaitingClose = immediate;
            manager.closed(this);
        }
    }
}
