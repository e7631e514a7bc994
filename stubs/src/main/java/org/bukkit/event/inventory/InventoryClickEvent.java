// Stand-in for the server API (not served by any registry here): only what PelvaVel calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.entity.EntityEvent;

public class InventoryClickEvent extends EntityEvent {
    public InventoryClickEvent(HumanEntity who) { super(who); }

    public HumanEntity getWhoClicked() { return (HumanEntity) getEntity(); }
}
