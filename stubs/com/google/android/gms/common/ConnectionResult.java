// Stand-in for Play services' result codes: only SUCCESS, which MapViewFragment compares with.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
