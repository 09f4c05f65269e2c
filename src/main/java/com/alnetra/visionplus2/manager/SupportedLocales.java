/*
 * Holds a fixed list of locales, built once when the class loads and sorted by display name.
 * Display names come from the default locale at that moment, so the order depends on the language
 * active on first use.
 */
package com.alnetra.visionplus2.manager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class SupportedLocales {
    /**
     * Every caller shares this one list instance.
     */
    public static ArrayList<Locale> locales = new ArrayList<>();
    static {
        locales.add(new Locale("de"));
        locales.add(new Locale("ru"));
        locales.add(new Locale("fr"));
        locales.add(new Locale("es"));
        locales.add(new Locale("pt", "BR"));
        locales.add(new Locale("pt", "PT"));
        locales.add(new Locale("nl"));
        locales.add(new Locale("it"));
        locales.add(new Locale("sv"));
        locales.add(new Locale("no", "NO"));
        locales.add(new Locale("da"));
        locales.add(new Locale("iw"));
        locales.add(new Locale("cs"));
        locales.add(new Locale("af"));
        locales.add(new Locale("ar"));
        locales.add(new Locale("ca"));
        locales.add(new Locale("zh", "CN"));
        locales.add(new Locale("zh", "TW"));
        locales.add(new Locale("fi"));
        locales.add(new Locale("el"));
        locales.add(new Locale("hu"));
        locales.add(new Locale("ja"));
        locales.add(new Locale("ko"));
        locales.add(new Locale("ro"));
        locales.add(new Locale("sr"));
        locales.add(new Locale("tr"));
        locales.add(new Locale("uk"));
        locales.add(new Locale("vi"));
        locales.add(new Locale("en"));

        // Sorts by full display name, language plus any country, with String.compareTo, which
        // orders by character code rather than locale collation.
        Collections.sort(locales, new Comparator<Locale>() {
            public int compare(Locale first, Locale second) {
                return first.getDisplayName().compareTo(second.getDisplayName());
            }
        });
    }
}
