// Replacement GL drawing helper: a shape whose texture coordinates are scaled about the centre (a zoom; 1 shows all).
package com.android.a.a;

public class d extends a_2 {
    public d(a_3 shape) {
        super(shape);
    }

    public void a(float scale) {
        float[] coords = rectangleTexture();
        for (int n = 0; n < coords.length; n++)
            coords[n] = 0.5f + (coords[n] - 0.5f) / scale;
        textureCoords = buffer(coords);
    }
}
