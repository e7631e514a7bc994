// Stand-in for the server API (not served by any registry here): only what PelvaVel calls.
package org.bukkit.map;

import java.awt.Color;

/** A small palette of map colours; index 0 is transparent. */
public final class MapPalette {
    private static final Color[] COLORS = {
        new Color(0, 0, 0, 0), Color.WHITE, Color.BLACK, Color.GRAY, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW,
    };

    private MapPalette() {}

    /** The palette index nearest to the colour. */
    public static byte matchColor(Color color) {
        int best = 1;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 1; i < COLORS.length; i++) {
            long dr = color.getRed() - COLORS[i].getRed(), dg = color.getGreen() - COLORS[i].getGreen(), db = color.getBlue() - COLORS[i].getBlue();
            long d = dr * dr + dg * dg + db * db;
            if (d < bestDistance) { bestDistance = d; best = i; }
        }
        return (byte) best;
    }

    public static Color getColor(byte index) {
        return index >= 0 && index < COLORS.length ? COLORS[index] : COLORS[0];
    }
}
