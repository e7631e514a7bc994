// Stand-in for the server API (not served by any registry here): only what PelvaVel calls.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;

public class ItemStack {
    /** The key and value that mark a serialized item stack in YAML. */
    public static final String MARKER = "ItemStack";

    private Material type;
    private int amount;
    private Meta meta = new Meta();

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    /**
     * The damage argument is dropped here; Bukkit's constructor sets it as the item's damage.
     */
    public ItemStack(Material type, int amount, short damage) { this(type, amount); }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    /**
     * Every stack, air included, gets a meta that is also a MapMeta here; in Bukkit the meta's
     * kind follows the material, and air gives null.
     */
    public ItemMeta getItemMeta() { return meta.copy(); }
    public void setItemMeta(ItemMeta meta) { this.meta = ((Meta) meta).copy(); }

    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("==", MARKER);
        map.put("type", type.name());
        map.put("amount", amount);
        if (meta.name != null) map.put("name", meta.name);
        if (!meta.lore.isEmpty()) map.put("lore", meta.lore);
        return map;
    }

    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<String, Object> map) {
        ItemStack item = new ItemStack(Material.valueOf((String) map.get("type")), ((Number) map.get("amount")).intValue());
        item.meta.name = (String) map.get("name");
        if (map.get("lore") instanceof List) item.meta.lore = new ArrayList<>((List<String>) map.get("lore"));
        return item;
    }

    @Override
    public String toString() {
        return type + " x" + amount + (meta.name == null ? "" : " \"" + meta.name + "\"");
    }

    /** Item data; every item's can hold a map view, so it also serves as the filled map's. */
    private static final class Meta implements MapMeta {
        String name;
        List<String> lore = new ArrayList<>();
        MapView view;

        Meta copy() {
            Meta m = new Meta();
            m.name = name; m.lore = new ArrayList<>(lore); m.view = view;
            return m;
        }

        @Override public String getDisplayName() { return name; }
        @Override public void setDisplayName(String name) { this.name = name; }
        @Override public boolean hasDisplayName() { return name != null; }
        @Override public List<String> getLore() { return new ArrayList<>(lore); }
        @Override public void setLore(List<String> lore) { this.lore = new ArrayList<>(lore); }
        @Override public void setMapView(MapView view) { this.view = view; }
        @Override public MapView getMapView() { return view; }
    }
}
