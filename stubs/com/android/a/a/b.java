// Replacement GL drawing helper: draws a texture over the whole viewport.
package com.android.a.a;

import android.opengl.Matrix;

public class b {
    private final f program;
    private final a_2 shape = new a_2(a_2.a_3.RECTANGLE);
    private final float[] mvp = new float[16];

    public b(f program) {
        this.program = program;
        // the unit rectangle doubled spans clip space from -1 to 1
        Matrix.setIdentityM(mvp, 0);
        Matrix.scaleM(mvp, 0, 2, 2, 1);
    }

    public void a(int textureId, float[] texMatrix) {
        program.draw(mvp, texMatrix, shape, textureId);
    }
}
