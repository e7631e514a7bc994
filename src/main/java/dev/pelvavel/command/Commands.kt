package dev.pelvavel.command

import dev.pelvavel.PelvaVel
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

/** Returns the sender as a player, or tells them the command is for players only and returns null. */
internal fun requirePlayer(plugin: PelvaVel, sender: CommandSender): Player? =
    if (sender is Player) sender else {
        // The message is already sent here, so callers just return on null.
        plugin.messages.send(sender, "error.players-only")
        null
    }
