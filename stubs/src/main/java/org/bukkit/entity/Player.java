// Stand-in for the server API (not served by any registry here): only what PelvaVel calls.
package org.bukkit.entity;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.map.MapView;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * A connected player. Public, because Titles finds sendTitle by reflection. What reaches the player
 * is printed to standard output, one line each, colour codes stripped.
 */
public class Player implements HumanEntity, CommandSender {
    /** Permission defaults from plugin.yml: "true", "false" or "op". */
    public static final Map<String, String> PERMISSION_DEFAULTS = new ConcurrentHashMap<>();

    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;
    private final BiConsumer<Player, String> kicker;
    private final PlayerInventory inventory;
    private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private volatile Location location;
    private volatile boolean op;
    private volatile boolean online = true;

    public Player(String name, UUID uuid, InetSocketAddress address, Location location, PlayerInventory inventory,
                  BiConsumer<Player, String> kicker) {
        this.name = name; this.uuid = uuid; this.address = address; this.location = location;
        this.inventory = inventory; this.kicker = kicker;
    }

    private void show(String tag, String text) {
        String line = ChatColor.stripColor(text).replace("\n", " / ");
        System.out.println("[" + name + (tag.isEmpty() ? "" : " " + tag) + "] " + line);
    }

    @Override public String getName() { return name; }
    @Override public void sendMessage(String message) { show("", message); }
    @Override public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    public void addPermission(String permission) { permissions.add(permission); }

    @Override
    public boolean hasPermission(String permission) {
        if (permissions.contains(permission)) return true;
        String def = PERMISSION_DEFAULTS.getOrDefault(permission, "op");
        return def.equals("true") || (def.equals("op") && op);
    }

    public UUID getUniqueId() { return uuid; }
    public InetSocketAddress getAddress() { return address; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public PlayerInventory getInventory() { return inventory; }
    /**
     * Does nothing here; Bukkit's resends the inventory to the client.
     */
    public void updateInventory() {}

    /**
     * Always moves the player and returns true without firing an event; Bukkit fires
     * PlayerTeleportEvent and returns false when it is cancelled.
     */
    public boolean teleport(Location to) {
        location = to.clone();
        return true;
    }

    public void kickPlayer(String reason) { kicker.accept(this, reason); }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        show("title", title + " | " + subtitle);
    }

    public void sendTitle(String title, String subtitle) { sendTitle(title, subtitle, 10, 70, 20); }

    public void sendActionBar(String text) { show("actionbar", text); }

    public void playSound(Location at, Sound sound, float volume, float pitch) { show("sound", sound.name()); }

    public boolean addPotionEffect(PotionEffect effect, boolean force) {
        if (!force && effects.containsKey(effect.getType())) return false;
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }

    public java.util.Collection<PotionEffect> getActivePotionEffects() { return effects.values(); }

    /** The map reaches the client; the console's map line draws what the client would. */
    public void sendMap(MapView view) {}

    /** A message to the proxy, printed decoded: the action, then each UTF string or flag that follows. */
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        StringBuilder out = new StringBuilder();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(message))) {
            while (in.available() > 1) out.append(out.length() == 0 ? "" : " ").append(in.readUTF());
            if (in.available() == 1) out.append(' ').append(in.readBoolean());
        } catch (IOException e) {
            out.append(" <undecodable>");
        }
        System.out.println("[proxy <- " + name + "] " + out);
    }
}
