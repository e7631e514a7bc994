// Stand-in for the server API (not served by any registry here): only what PelvaVel calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity victim) { super(victim); this.damager = damager; }

    public Entity getDamager() { return damager; }
}
