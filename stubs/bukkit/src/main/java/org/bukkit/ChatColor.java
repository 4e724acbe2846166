// Stand-in of the Bukkit API (no registry serves it): chat colour codes.
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {
    ;

    /** Turns altColorChar followed by a colour or format code into the section sign and that code. */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        return Pattern.compile(Pattern.quote(String.valueOf(altColorChar)) + "([0-9a-fk-orx])", Pattern.CASE_INSENSITIVE)
                .matcher(textToTranslate)
                .replaceAll(match -> "\u00A7" + match.group(1).toLowerCase());
    }
}
