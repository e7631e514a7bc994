// Stand-in for the server API (not served by any registry here): only what PelvaVel calls.
package org.bukkit.map;

import org.bukkit.entity.Player;

public abstract class MapRenderer {
    /** Contextual renderers draw for each player apart; every renderer here is asked per player. */
    protected MapRenderer(boolean contextual) {}

    public abstract void render(MapView view, MapCanvas canvas, Player player);
}
