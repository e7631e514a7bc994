// Stand-in for the server API (not served by any registry here): only what PelvaVel calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.entity.EntityEvent;

public class InventoryOpenEvent extends EntityEvent {
    public InventoryOpenEvent(HumanEntity who) { super(who); }

    public HumanEntity getPlayer() { return (HumanEntity) getEntity(); }
}
