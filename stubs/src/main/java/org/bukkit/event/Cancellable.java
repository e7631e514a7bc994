// Stand-in for the server API (not served by any registry here): only what PelvaVel calls.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
