// Stand-in for the server API (not served by any registry here): only what PelvaVel calls.
package org.bukkit;

import java.util.Locale;

/** A few item types: enough for inventories, the console's give line and the QR map. */
public enum Material {
    AIR, STONE, DIAMOND, MAP, FILLED_MAP;

    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT).replace(' ', '_'));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
