// Stand-in for the server API (not served by any registry here): only what PelvaVel calls.
package org.bukkit.map;

import org.bukkit.entity.Player;

public abstract class MapRenderer {
    private final boolean contextual;

    protected MapRenderer(boolean contextual) { this.contextual = contextual; }

    public boolean isContextual() { return contextual; }

    public abstract void render(MapView view, MapCanvas canvas, Player player);
}
