package dev.pelvavel.util

import dev.pelvavel.PelvaVel
import java.io.File

import org.bukkit.configuration.file.YamlConfiguration

/**
 * Works out how connections reach this server, because that answer decides whether player identities can be trusted.
 */
object ProxySupport {

    /**
     * verified says whether the player identity can be trusted; behindProxy says whether
     * connections arrive through a proxy.
     */
    enum class Forwarding(val verified: Boolean, val behindProxy: Boolean) {
        /** online-mode: Mojang verified the player. Premium auto-login is safe on its own here. */
        ONLINE_MODE(true, false),

        /** Velocity with modern signed forwarding: connections come through the proxy's signature check. */
        VELOCITY_MODERN(true, true),

        /** BungeeCord/Waterfall legacy forwarding: the identity is forwarded **unsigned**. Never treated as verified. */
        BUNGEE_LEGACY(false, true),

        /** A single server with no proxy at all. */
        OFFLINE(false, false)
    }

    /**
     * Read from the server's config files. Any failure falls back to [Forwarding.OFFLINE], the unverified side.
     */
    fun detect(plugin: PelvaVel): Forwarding {
        return try {
            when {
                // Order matters: online-mode wins, and Velocity is checked before BungeeCord, so a
                // server with both flags counts as verified VELOCITY_MODERN.
                plugin.server.isOnlineMode -> Forwarding.ONLINE_MODE
                velocityEnabled() -> Forwarding.VELOCITY_MODERN
                // Relative paths resolve against the process working directory.
                readFlag(File("spigot.yml"), "settings.bungeecord") == true -> Forwarding.BUNGEE_LEGACY
                else -> Forwarding.OFFLINE
            }
        } catch (t: Throwable) {
            Forwarding.OFFLINE
        }
    }

    private fun velocityEnabled(): Boolean {
        // Paper moved this setting between releases; both locations have existed, so both are read.
        val modern = readFlag(File("config${File.separator}paper-global.yml"), "proxies.velocity.enabled")
        // The newer file wins whenever it has the key, even with false; the older file is read
        // only when that key is absent.
        if (modern != null) return modern
        return readFlag(File("paper.yml"), "settings.velocity-support.enabled") ?: false
    }

    fun logStatus(plugin: PelvaVel, mode: Forwarding) {
        when (mode) {
            Forwarding.ONLINE_MODE -> plugin.logger.info("Connections are Mojang-verified (online-mode). Premium auto-login is safe here.")
            Forwarding.VELOCITY_MODERN -> plugin.logger.info("Proxy forwarding: Velocity modern (signed profiles). Premium auto-login is safe here - " +
                "keep the forwarding secret private and this backend firewalled.")
            Forwarding.BUNGEE_LEGACY -> plugin.logger.warning("Proxy forwarding: BungeeCord/Waterfall legacy. Forwarded profiles are NOT signed, so " +
                "anyone reaching this backend port directly can impersonate any player. Premium auto-login stays disabled; firewall " +
                "the backend port and prefer Velocity modern forwarding.")
            Forwarding.OFFLINE -> plugin.logger.info("Offline-mode server with no proxy forwarding detected - password authentication is the only " +
                "identity check, exactly what Login+ is for.")
        }
    }

    private fun readFlag(file: File, path: String): Boolean? {
        if (!file.exists()) return null
        return try {
            val yaml = YamlConfiguration.loadConfiguration(file)
            // The contains check lets an absent key yield null rather than getBoolean's default of
            // false.
            if (yaml.contains(path)) yaml.getBoolean(path) else null
        } catch (_: Throwable) {
            // An unreadable file counts as an absent key; every caller treats null as not enabled.
            null
        }
    }
}
