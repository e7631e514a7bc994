// Stand-in for the server API (not served by any registry here): only what PelvaVel calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** A cancellable event about one entity. */
public abstract class EntityEvent extends Event implements Cancellable {
    private final Entity entity;
    private boolean cancelled;

    protected EntityEvent(Entity entity) { this.entity = entity; }

    public Entity getEntity() { return entity; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
