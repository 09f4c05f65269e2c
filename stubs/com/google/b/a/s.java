// Stand-in for the stereo view's viewport: the area a frame was drawn into, in pixels.
package com.google.b.a;

public class s {
    public int width, height;
}
