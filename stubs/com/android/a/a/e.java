// Replacement GL drawing helper: a sprite, a textured shape with a size and a position, drawn through a projection.
package com.android.a.a;

import android.opengl.Matrix;

public class e {
    private final a_2 shape;
    private final float[] model = new float[16];
    private final float[] mvp = new float[16];
    private final float[] identity = new float[16];
    private int textureId;
    private float width = 1, height = 1, x, y;

    public e(a_2 shape) {
        this.shape = shape;
        Matrix.setIdentityM(identity, 0);
    }

    public void a(int textureId) {
        this.textureId = textureId;
    }

    public void a(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public void b(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void a(f program, float[] projection) {
        Matrix.setIdentityM(model, 0);
        Matrix.translateM(model, 0, x, y, 0);
        Matrix.scaleM(model, 0, width, height, 1);
        Matrix.multiplyMM(mvp, 0, projection, 0, model, 0);
        program.draw(mvp, identity, shape, textureId);
    }
}
