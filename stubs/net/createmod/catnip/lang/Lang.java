// Stands in for Catnip's net.createmod.catnip.lang.Lang.
package net.createmod.catnip.lang;

import java.util.Locale;

public class Lang {

    public static String asId(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    public static String nonPluralId(String name) {
        String id = asId(name);
        return id.endsWith("s") ? id.substring(0, id.length() - 1) : id;
    }
}
