// Stand-in for one eye of the stereo view: which eye is being drawn (0 left, 1 right).
package com.google.b.a;

public class h {
    public final int type;

    h(int type) {
        this.type = type;
    }
}
