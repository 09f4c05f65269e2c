// Stand-in for the stereo view's head transform: the head's Euler angles and quaternion for one frame.
package com.google.b.a;

public class m {
    // pitch (up positive), yaw (left positive), roll, in radians
    final float[] euler = new float[3];
    // x, y, z, w in the head frame (x right, y up, z back)
    final float[] quaternion = {0, 0, 0, 1};

    public void b(float[] out, int offset) {
        System.arraycopy(euler, 0, out, offset, 3);
    }

    public void a(float[] out, int offset) {
        System.arraycopy(quaternion, 0, out, offset, 4);
    }
}
