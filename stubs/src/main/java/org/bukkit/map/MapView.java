// Stand-in for the server API (not served by any registry here): only what PelvaVel calls.
package org.bukkit.map;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.entity.Player;

/** A map's 128x128 picture, drawn by its renderers. */
public class MapView {
    private final int id;
    private final List<MapRenderer> renderers = new ArrayList<>();

    public MapView(int id) { this.id = id; }

    public int getId() { return id; }
    public List<MapRenderer> getRenderers() { return new ArrayList<>(renderers); }
    public void addRenderer(MapRenderer renderer) { renderers.add(renderer); }
    public boolean removeRenderer(MapRenderer renderer) { return renderers.remove(renderer); }

    /** What the given player's client would see: every renderer draws in turn. */
    public MapCanvas render(Player player) {
        MapCanvas canvas = new MapCanvas();
        for (MapRenderer r : renderers) r.render(this, canvas, player);
        return canvas;
    }
}
