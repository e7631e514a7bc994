// Stand-in for the server API (not served by any registry here): only what PelvaVel calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityTargetEvent extends EntityEvent {
    private final Entity target;

    public EntityTargetEvent(Entity entity, Entity target) { super(entity); this.target = target; }

    public Entity getTarget() { return target; }
}
