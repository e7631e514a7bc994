// Stand-in for the server API (not served by any registry here): only what PelvaVel calls.
package org.bukkit.inventory.meta;

import java.util.List;

public interface ItemMeta {
    String getDisplayName();
    void setDisplayName(String name);
    boolean hasDisplayName();
    List<String> getLore();
    void setLore(List<String> lore);
}
