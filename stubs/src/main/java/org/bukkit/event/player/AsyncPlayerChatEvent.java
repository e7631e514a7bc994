// Stand-in for the server API (not served by any registry here): only what PelvaVel calls.
package org.bukkit.event.player;

import java.util.Set;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class AsyncPlayerChatEvent extends PlayerEvent implements Cancellable {
    private final String message;
    private final Set<Player> recipients;

    public AsyncPlayerChatEvent(Player player, String message, Set<Player> recipients) {
        super(player); this.message = message; this.recipients = recipients;
    }

    public String getMessage() { return message; }

    public Set<Player> getRecipients() { return recipients; }
}
