// Stand-in for the map's UI settings: keeps the three switches MapViewFragment turns off.
package com.google.android.gms.maps;

public class g {
    public boolean first = true, second = true, third = true;

    public void a(boolean enabled) {
        first = enabled;
    }

    public void b(boolean enabled) {
        second = enabled;
    }

    public void c(boolean enabled) {
        third = enabled;
    }
}
