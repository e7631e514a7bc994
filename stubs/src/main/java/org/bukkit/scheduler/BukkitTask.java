// Stand-in for the server API (not served by any registry here): only what PelvaVel calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
