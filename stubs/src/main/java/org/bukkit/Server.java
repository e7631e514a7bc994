// Stand-in for the server API (not served by any registry here): only what PelvaVel calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Declares only twelve of Bukkit's many Server methods.
 */
public interface Server {
    BukkitScheduler getScheduler();
    PluginManager getPluginManager();
    Messenger getMessenger();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    PluginCommand getPluginCommand(String name);
    World getWorld(String name);
    boolean isOnlineMode();
    boolean isPrimaryThread();
    MapView createMap(World world);
    void shutdown();
}
