package dev.pelvavel.listener

import dev.pelvavel.PelvaVel
import dev.pelvavel.config.Messages

import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.player.AsyncPlayerPreLoginEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent

/**
 * Connection lifecycle: pre-login decisions, the join flow and quit cleanup.
 *
 *  - Pre-login ends ONLY through e.disallow(...), and its handler is a
 *    try/catch around every plugin call, so a failure still denies with a message.
 *  - The join flow is wrapped as well: a failure kicks the player with a message.
 */
class ConnectionListener(private val plugin: PelvaVel) : Listener {

    /**
     * LOWEST runs before other handlers of this event, so the denial is set first.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    fun onPreLogin(e: AsyncPlayerPreLoginEvent) {
        try {
            preLoginChecks(e)
        } catch (t: Throwable) {
            plugin.logger.severe("Pre-login checks failed for ${e.name}, denying the connection: $t")
            // The message lookup can throw as well, so a fixed text is the fallback and the
            // connection is still denied.
            try {
                e.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, plugin.messages.raw("kick.database-error"))
            } catch (ignored: Throwable) {
                // Even the message lookup failed; still never allow.
                e.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, "Login is temporarily unavailable.")
            }
        }
    }

    private fun preLoginChecks(e: AsyncPlayerPreLoginEvent) {
        val name = e.name
        val m = plugin.messages

        // This only sets the result and does not leave the method, so every call is followed by
        // return.
        fun deny(key: String, vararg repl: Pair<String, String>) {
            e.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, m.raw(key, *repl))
        }

        // 1. Username sanity
        if (!plugin.settings.usernamePattern.matches(name)) {
            deny("kick.invalid-name"); return
        }

        // 2. Anti-bot throttle
        val ip = try {
            e.address?.hostAddress
        } catch (t: Throwable) {
            null // Continue without an address if it cannot be read
        }
        // Gets a message key to deny with, or null to go on; it is called even when the address is
        // null.
        plugin.antiBot.preCheck(ip)?.let {
            deny(it); return
        }

        // 3. IP lockout (before a DB lookup)
        if (ip != null) {
            val locked = plugin.auth.isIpLocked(ip)
            if (locked > 0) {
                // The value is treated as milliseconds left; the division rounds down and +1 makes
                // sure it never shows 0, e.g. 90000 ms gives 1 + 1 = 2 minutes.
                deny("kick.ip-locked",
                    "minutes" to ((locked / 60000) + 1).toString()); return
            }
        }

        // 4. Account lookup. On a database error we deny, never fall
        //    through as if there were no account.
        val account = try {
            // The lookup uses the lower-cased name, while the original case is kept for the
            // exact-case check.
            plugin.database.find(name.lowercase())
        } catch (t: Throwable) {
            plugin.logger.severe("Database error during pre-login of $name: $t")
            deny("kick.database-error"); return
        }

        // 5. Lockdown (after the lookup: it depends on whether the account exists)
        plugin.antiBot.lockdownCheck(account != null)?.let {
            deny(it); return
        }

        // 6. GeoIP
        plugin.geoIp.check(ip)?.let {
            deny(it); return
        }

        // 7. Exact-case match.
        if (account != null && account.name != name && plugin.settings.kickOnWrongCase) {
            deny("kick.wrong-case", "correct" to account.name); return
        }

        // 8. Duplicate name (case-insensitive).
        if (plugin.settings.blockDuplicateNames &&
            plugin.server.onlinePlayers.any { it.name.equals(name, ignoreCase = true) }) {
            deny("kick.already-online"); return
        }

        // 9. UUID binding.
        if (plugin.settings.kickOnUuidMismatch && account?.uuid != null &&
            account.uuid != e.uniqueId.toString()) {
            deny("kick.uuid-mismatch"); return
        }

        // 10. Preload the account for the join.
        plugin.auth.preload(name.lowercase(), account)
    }

    /**
     * Runs before other join handlers, while the login flow starts at MONITOR after them.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    fun onJoinEarly(e: PlayerJoinEvent) {
        plugin.auth.applyBlindness(e.player)
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun onJoin(e: PlayerJoinEvent) {
        try {
            plugin.antiBot.onJoin(e.player.uniqueId,
                try { e.player.address?.address?.hostAddress } catch (_: Throwable) { null })
            plugin.auth.handleJoin(e.player)
        } catch (t: Throwable) {
            plugin.logger.severe("Could not start the login flow for ${e.player.name}, kicking them: $t")
            try {
                e.player.kickPlayer(plugin.messages.raw("kick.database-error"))
            } catch (ignored: Throwable) {
                e.player.kickPlayer("Login is temporarily unavailable.")
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun onQuit(e: PlayerQuitEvent) {
        // One isolated step per part: the failure of one must never stop
        // the rest of the cleanup.
        step("antibot", e) { plugin.antiBot.onQuit(e.player.uniqueId) }
        step("2fa cleanup", e) { plugin.twoFactor.cleanup(e.player) }
        step("email cleanup", e) { plugin.email.cleanup(e.player) }
        step("session save", e) { plugin.auth.handleQuit(e.player) }
    }

    /**
     * Each block gets its own catch, so an exception only ends that one step.
     */
    private inline fun step(what: String, e: PlayerQuitEvent, block: () -> Unit) {
        try {
            block()
        } catch (t: Throwable) {
            plugin.logger.severe("Quit handling ($what) failed for ${e.player.name}: $t")
        }
    }
}
