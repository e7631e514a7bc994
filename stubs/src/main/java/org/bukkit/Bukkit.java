// Stand-in for the server API (not served by any registry here): only what PelvaVel calls.
package org.bukkit;

import org.bukkit.map.MapView;

/** Static access to the one running server. */
public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    public static void setServer(Server s) { server = s; }

    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }

    public static MapView createMap(World world) { return server.createMap(world); }
}
