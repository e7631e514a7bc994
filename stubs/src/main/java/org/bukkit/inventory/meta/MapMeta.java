// Stand-in for the server API (not served by any registry here): only what PelvaVel calls.
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

public interface MapMeta extends ItemMeta {
    void setMapView(MapView view);
    MapView getMapView();
}
