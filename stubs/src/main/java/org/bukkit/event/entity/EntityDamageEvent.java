// Stand-in for the server API (not served by any registry here): only what PelvaVel calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageEvent extends EntityEvent {
    public EntityDamageEvent(Entity entity) { super(entity); }
}
