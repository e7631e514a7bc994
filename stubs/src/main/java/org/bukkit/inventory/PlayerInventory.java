// Stand-in for the server API (not served by any registry here): only what PelvaVel calls.
package org.bukkit.inventory;

import java.util.HashMap;
import org.bukkit.Material;

/** 36 slots (0 to 8 the hotbar) and 4 armour slots. */
public class PlayerInventory {
    private final ItemStack[] contents = new ItemStack[36];
    private ItemStack[] armor = new ItemStack[4];
    private int heldItemSlot;

    public synchronized ItemStack[] getContents() { return contents.clone(); }
    public synchronized ItemStack[] getArmorContents() { return armor.clone(); }
    public synchronized void setArmorContents(ItemStack[] items) { armor = java.util.Arrays.copyOf(items, 4); }
    public synchronized ItemStack getItem(int slot) { return contents[slot]; }
    public synchronized void setItem(int slot, ItemStack item) { contents[slot] = item; }
    public synchronized void clear() { java.util.Arrays.fill(contents, null); }
    public int getHeldItemSlot() { return heldItemSlot; }
    public void setHeldItemSlot(int slot) { heldItemSlot = slot; }
    public ItemStack getItemInMainHand() { return getItem(heldItemSlot); }

    /** Puts each item in the first empty slot; returns those that found none, by argument index. */
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        outer:
        for (int i = 0; i < items.length; i++) {
            for (int slot = 0; slot < contents.length; slot++) {
                if (contents[slot] == null || contents[slot].getType() == Material.AIR) {
                    contents[slot] = items[i];
                    continue outer;
                }
            }
            left.put(i, items[i]);
        }
        return left;
    }
}
