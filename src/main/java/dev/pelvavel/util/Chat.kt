package dev.pelvavel.util

import org.bukkit.ChatColor
import org.bukkit.entity.Player

/** Chat output beyond single messages: coloured line blocks and the action bar. */
object Chat {
    /** Translates the &-colour codes of one configured line. */
    fun parseLine(line: String): String = ChatColor.translateAlternateColorCodes('&', line)

    fun sendLines(player: Player, lines: List<String>) {
        for (line in lines) player.sendMessage(line)
    }

    /** Best-effort: a server without an action bar shows nothing. */
    fun actionBar(player: Player, text: String) {
        try { player.sendActionBar(text) } catch (_: Throwable) {}
    }
}
