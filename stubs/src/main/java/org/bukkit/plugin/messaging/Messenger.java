// Stand-in for the server API (not served by any registry here): only what PelvaVel calls.
package org.bukkit.plugin.messaging;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Plugin channels between this server and the proxy in front of it. */
public class Messenger {
    private final Set<String> outgoing = ConcurrentHashMap.newKeySet();
    private final Map<String, List<PluginMessageListener>> incoming = new ConcurrentHashMap<>();

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) { outgoing.add(channel); }

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /** A message from the proxy about a player, handed to the channel's listeners. */
    public void dispatch(Player player, String channel, byte[] message) {
        for (PluginMessageListener l : incoming.getOrDefault(channel, List.of())) l.onPluginMessageReceived(channel, player, message);
    }
}
