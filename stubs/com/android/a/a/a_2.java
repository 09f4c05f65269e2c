// Replacement GL drawing helper: a drawable shape (a unit rectangle centred on 0,0) with its texture coordinates.
package com.android.a.a;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class a_2 {
    public enum a_3 {
        RECTANGLE
    }

    private static final float[] RECTANGLE_VERTICES = {-0.5f, -0.5f, 0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f};
    private static final float[] RECTANGLE_TEXTURE = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    final FloatBuffer vertices;
    FloatBuffer textureCoords;
    final int vertexCount;

    public a_2(a_3 shape) {
        vertices = buffer(RECTANGLE_VERTICES);
        textureCoords = buffer(RECTANGLE_TEXTURE);
        vertexCount = RECTANGLE_VERTICES.length / 2;
    }

    static FloatBuffer buffer(float[] values) {
        FloatBuffer b = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        b.put(values).position(0);
        return b;
    }

    static float[] rectangleTexture() {
        return RECTANGLE_TEXTURE.clone();
    }
}
