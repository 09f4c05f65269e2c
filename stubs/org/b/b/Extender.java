// Stand-in of the range extender: keeps its wireless configuration (SSID, transmit power, encryption, key, bound camera).
package org.b.b;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Extender {
    private static final Pattern KEY_LINE = Pattern.compile("option key '(.*)'");
    /** The configuration on the extender: bound camera MAC and SSID, SSID, transmit power, encryption, key. */
    private static final String[] config = { null, null, "Phantom_Extender", "18", "none", "" };
    private String[] staged;

    public static synchronized String txPower() {
        return config[3];
    }

    /** Reads the configuration: 1 without a bound camera, 2 with one. */
    public int c() {
        synchronized (Extender.class) {
            return config[0] == null ? 1 : 2;
        }
    }

    private static synchronized String read(int index) {
        return config[index];
    }

    public String d() {
        return read(0);
    }

    public String e() {
        return read(1);
    }

    public String f() {
        return read(2);
    }

    public String g() {
        return read(3);
    }

    public String h() {
        return read(4);
    }

    public String i() {
        return read(5);
    }

    /** Prepares a configuration that binds a camera; keyLine is the raw key, or "option key '...'". */
    public void a(String mac, String cameraSsid, String ssid, String txPower, String encryption, String keyLine) {
        Matcher matcher = KEY_LINE.matcher(keyLine == null ? "" : keyLine);
        staged = new String[] { mac, cameraSsid, ssid, txPower, encryption, matcher.matches() ? matcher.group(1) : keyLine };
    }

    /** Prepares a configuration without a bound camera. */
    public void a(String ssid, String txPower, String encryption, String keyLine) {
        a(null, null, ssid, txPower, encryption, keyLine);
    }

    /** Writes the prepared configuration to the extender. */
    public void j() {
        if (staged != null) {
            synchronized (Extender.class) {
                System.arraycopy(staged, 0, config, 0, config.length);
            }
        }
    }

    /** Applies the written configuration; the simulated extender's takes effect as j() writes it. */
    public void k() {
    }
}
