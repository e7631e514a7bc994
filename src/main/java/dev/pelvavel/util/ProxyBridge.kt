package dev.pelvavel.util

import dev.pelvavel.PelvaVel
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import org.bukkit.entity.Player
import org.bukkit.plugin.messaging.PluginMessageListener

/**
 * Plugin-message bridge to a companion PelvaVel-Velocity module running on the proxy in front of this server.
 *
 * Outgoing messages tell the proxy whether a player is logged in here and whether their name is a premium account; the only
 * incoming message answered is the proxy asking where a player stands.
 */
class ProxyBridge(private val plugin: PelvaVel) : PluginMessageListener {

    /**
     * Set only once both channel registrations have succeeded; while it is false, announce, its
     * retries and send do nothing.
     */
    @Volatile private var active = false

    fun register() {
        if (!plugin.settings.proxyBridge) {
            plugin.logger.info("Proxy bridge disabled in config (proxy.bridge: false).")
            return
        }
        try {
            val messenger = plugin.server.messenger
            messenger.registerOutgoingPluginChannel(plugin, CHANNEL)
            messenger.registerIncomingPluginChannel(plugin, CHANNEL, this)
            // If either registration above throws, this line is skipped and the bridge stays
            // inactive, so nothing is ever sent.
            active = true
        } catch (t: Throwable) {
            plugin.logger.warning("Could not register the proxy plugin channel: $t")
            return
        }
        // Without proxy forwarding the channel stays registered but unused, so that case is only an info line.
        if (plugin.forwarding.behindProxy) {
            plugin.logger.info("Proxy bridge active on \"$CHANNEL\" (${plugin.forwarding.name}). Install PelvaVel-Velocity on the " +
                "proxy; until it confirms a login, players stay blocked there.")
        } else {
            plugin.logger.info("Proxy bridge ready on \"$CHANNEL\". No proxy forwarding detected, so it will simply stay quiet - " +
                "set proxy.bridge to false to skip registering it entirely.")
        }
        // Runs only after successful registration, because a failed registration returns earlier.
        warnAboutNetworkSetup()
    }

    /**
     * Warns about settings that break logins across the servers of a proxy network.
     *
     * SQLite here means a separate account database on every backend, so the same player is a different account on each one.
     * Without sessions, players have to type their password again on every server switch.
     */
    private fun warnAboutNetworkSetup() {
        if (!plugin.forwarding.behindProxy) return
        if (plugin.settings.storageType != "MYSQL") {
            plugin.logger.warning("This server is behind a proxy but stores accounts in SQLite. Every backend then has its own " +
                "separate account file - the same player is a different account on each one. Use MySQL and point every backend at the same database.")
        }
        if (!plugin.settings.sessionsEnabled) {
            plugin.logger.warning("This server is behind a proxy with sessions disabled: players will be asked for their password " +
                "again on every server switch. Enable session.enabled if that is not what you want - a resumed session still never skips 2FA.")
        }
    }

    override fun onPluginMessageReceived(channel: String, player: Player, message: ByteArray) {
        if (channel != CHANNEL) return
        // An empty or malformed payload makes readUTF throw; the message is then dropped without
        // logging.
        val action = try { DataInputStream(ByteArrayInputStream(message)).readUTF() } catch (_: Throwable) { return }
        // Only WHOIS is answered; anything else is silently ignored.
        if (action != ACTION_WHOIS) return

        // Rate-limited per player so repeated questions cannot turn into a flood of answers. Old entries are pruned once the map grows large.
        val now = System.currentTimeMillis()
        // The stamp is replaced on every WHOIS, answered or not, so the 250 ms gap is measured
        // from the previous request, not the previous answer.
        val previous = lastWhois.put(player.uniqueId, now)
        if (previous != null && now - previous < WHOIS_MIN_INTERVAL_MS) return
        // Pruning starts only above 10,000 entries and drops stamps older than 60 s; forget
        // removes a player's entry outright.
        if (lastWhois.size > 10_000) lastWhois.entries.removeIf { now - it.value > 60_000 }

        // The answer reads auth state, so it runs on the main thread; runSync calls it directly
        // when already there.
        plugin.runSync { announce(player) }
    }

    private val lastWhois = ConcurrentHashMap<UUID, Long>()

    /**
     * Dropping the stamp means the player's first WHOIS after rejoining is answered at once.
     */
    fun forget(player: Player) {
        lastWhois.remove(player.uniqueId)
    }

    /**
     * Tells the proxy whether this player is logged in here. A logged-in player also has their premium flag sent; a player who
     * still has to set up 2FA counts as not logged in.
     */
    fun announce(player: Player) {
        if (!active || !player.isOnline) return
        val account = plugin.auth.accountOf(player)
        // A player with an account but pending 2FA setup is announced as LOGOUT.
        val authenticated = account != null && !plugin.auth.needsTwoFactorSetup(player)
        if (authenticated) {
            send(player, ACTION_LOGIN) { it.writeUTF(player.uniqueId.toString()) }
            // The non-null assertion holds because authenticated is only true when account is
            // non-null.
            sendPremium(player, account!!.premium)
        } else {
            send(player, ACTION_LOGOUT) { it.writeUTF(player.uniqueId.toString()) }
        }
    }

    /**
     * Announces the player now and again after each of [RETRY_TICKS], so the proxy also sees state that only settles a few ticks
     * after login. Repeating an unchanged announcement is harmless.
     */
    fun announceWithRetry(player: Player) {
        announce(player)
        // An inactive bridge schedules no retries.
        if (!active) return
        for (delay in RETRY_TICKS) {
            try {
                plugin.server.scheduler.runTaskLater(plugin, Runnable {
                    // The player may have left during the delay.
                    if (player.isOnline) announce(player)
                }, delay)
            } catch (_: Throwable) {
                // The scheduler may refuse tasks while the plugin shuts down; the retry is simply skipped.
            }
        }
    }

    /**
     * Tells the proxy whether this player's name is a premium account.
     *
     * Keyed by the lowercased name rather than the uuid.
     */
    fun sendPremium(player: Player, premium: Boolean) {
        send(player, ACTION_PREMIUM) {
            // Lowercased with Kotlin's locale-independent rules, so the key ignores the name's
            // capitalisation.
            it.writeUTF(player.name.lowercase())
            it.writeBoolean(premium)
        }
    }

    /**
     * Wire format: the action as writeUTF (2-byte length plus modified UTF-8), then the body.
     * Failures are logged, never thrown.
     */
    private inline fun send(player: Player, action: String, body: (DataOutputStream) -> Unit) {
        if (!active || !player.isOnline) return
        try {
            val bytes = ByteArrayOutputStream()
            // use flushes and closes the stream before toByteArray reads the buffer.
            DataOutputStream(bytes).use { out ->
                out.writeUTF(action)
                body(out)
            }
            player.sendPluginMessage(plugin, CHANNEL, bytes.toByteArray())
        } catch (t: Throwable) {
            plugin.logger.warning("Could not notify the proxy about ${player.name}: $t")
        }
    }

    companion object {
        const val CHANNEL = "pelvavel:auth"

        /** Backend -> proxy: this player is verified here. Carries only the uuid. */
        private const val ACTION_LOGIN = "LOGIN"

        /** Backend -> proxy: this player is here but not verified. Carries only the uuid. */
        private const val ACTION_LOGOUT = "LOGOUT"

        /** Backend -> proxy: whether this name is a premium account. Carries the name, not the uuid (see [sendPremium]). */
        private const val ACTION_PREMIUM = "PREMIUM"

        /** Proxy -> backend: where does this player stand now. Answered with [announce]. */
        private const val ACTION_WHOIS = "WHOIS"

        /** Floor between two [ACTION_WHOIS] answers for one player. */
        private const val WHOIS_MIN_INTERVAL_MS = 250L

        /** Delays, in ticks, of the repeated announcements made by [announceWithRetry]. */
        private val RETRY_TICKS = longArrayOf(1L, 20L, 60L)
    }
}
