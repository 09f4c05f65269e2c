// Stand-in for the map's UI settings: the three switches MapViewFragment turns off; the solid map face has none of the controls they switch.
package com.google.android.gms.maps;

public class g {
    public void a(boolean enabled) {
    }

    public void b(boolean enabled) {
    }

    public void c(boolean enabled) {
    }
}
