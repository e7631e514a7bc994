// Stand-in for the server API (not served by any registry here): only what PelvaVel calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * A click with the item in hand. A click into the air arrives cancelled for the block while the
 * item is still used; cancelling it denies both.
 */
public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private boolean itemDenied;

    public PlayerInteractEvent(Player player, boolean air) {
        super(player);
        super.setCancelled(air);
    }

    @Override
    public void setCancelled(boolean cancel) {
        super.setCancelled(cancel);
        itemDenied = cancel;
    }

    /** Read by the stand-in server: whether the item in hand is used. */
    public boolean usesItem() { return !itemDenied; }
}
