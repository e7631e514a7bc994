package dev.pelvavel.security

import dev.pelvavel.PelvaVel
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.player.AsyncPlayerPreLoginEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerLoginEvent

/**
 * Emergency mode: refuses every connection and kicks whoever is online, showing [reason] in the
 * kick message, instead of letting anyone in unauthenticated.
 */
class Lockdown(
    private val plugin: PelvaVel,
    private val reason: String,
) : Listener {

    /**
     * The § sequences are Minecraft colour codes: red headline, grey explanation, dark-grey
     * reason.
     */
    private val kickMessage = "§cThis server's login system is not available.\n§7Nobody can join until an administrator fixes it.\n§8$reason"

    /** Logs a loud error, registers the listener and kicks whoever is already online. */
    fun engage() {
        plugin.logger.severe("=".repeat(72))
        plugin.logger.severe("LOGIN+ LOCKDOWN - $reason")
        plugin.logger.severe("No player can join while this lasts. Login+ refuses connections rather than letting anyone in unauthenticated. Fix the problem above and restart the server.")
        plugin.logger.severe("=".repeat(72))

        // If the listener cannot be registered, shut the server down instead.
        try {
            // The listener is what refuses connections. If it cannot be registered, shutting down
            // is the only way to keep players out.
            plugin.server.pluginManager.registerEvents(this, plugin)
        } catch (t: Throwable) {
            plugin.logger.severe("Could not engage lockdown ($t) - shutting the server down instead.")
            runCatching { plugin.server.shutdown() }
            return
        }

        runCatching {
            // Errors while kicking are swallowed, so the listener stays registered even if a kick
            // fails.
            for (p in plugin.server.onlinePlayers) p.kickPlayer(kickMessage)
        }
    }

    /**
     * LOWEST runs before other listeners on the same event. Refusal is layered: pre-login, then
     * login, then a kick on join.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    fun onPreLogin(event: AsyncPlayerPreLoginEvent) {
        event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, kickMessage)
    }

    @EventHandler(priority = EventPriority.LOWEST)
    fun onLogin(event: PlayerLoginEvent) {
        event.disallow(PlayerLoginEvent.Result.KICK_OTHER, kickMessage)
    }

    @EventHandler(priority = EventPriority.LOWEST)
    fun onJoin(event: PlayerJoinEvent) {
        // This is the last resort for anyone who got past both login checks.
        runCatching { event.player.kickPlayer(kickMessage) }
    }
}
