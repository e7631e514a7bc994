// Stand-in for the server API (not served by any registry here): only what PelvaVel calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerLoginEvent extends PlayerEvent {
    public enum Result { ALLOWED, KICK_OTHER }

    private Result result = Result.ALLOWED;
    private String kickMessage = "";

    public PlayerLoginEvent(Player player) { super(player); }

    public void disallow(Result result, String message) { this.result = result; this.kickMessage = message; }
    public Result getResult() { return result; }
    public String getKickMessage() { return kickMessage; }
}
