// Stand-in for the server API (not served by any registry here): only what PelvaVel calls.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    String getName();
    boolean isOp();
    boolean hasPermission(String permission);
}
