// Stand-in for the server API (not served by any registry here): only what PelvaVel calls.
package org.bukkit;

public class World {
    private final String name;
    private final Location spawn;

    public World(String name) {
        this.name = name;
        this.spawn = new Location(this, 0.5, 64, 0.5);
    }

    public String getName() { return name; }

    public Location getSpawnLocation() { return spawn.clone(); }
}
