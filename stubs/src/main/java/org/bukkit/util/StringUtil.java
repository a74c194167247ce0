// Stand-in for the host API (Bukkit/Spigot), written for XPickup
package org.bukkit.util;

import java.util.Collection;

public final class StringUtil {
    private StringUtil() {
    }

    /**
     * Null arguments fail here with NullPointerException, whereas Bukkit checks them first and
     * throws IllegalArgumentException.
     */
    public static <T extends Collection<? super String>> T copyPartialMatches(String token, Iterable<String> originals, T collection) {
        for (String string : originals) {
            if (string.regionMatches(true, 0, token, 0, token.length())) {
                collection.add(string);
            }
        }
        return collection;
    }
}
