package dev.pelvavel.security

import dev.pelvavel.PelvaVel
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Join throttling by the security.antibot.* settings. A burst of joins from anywhere starts a
 * lockdown in which only registered names may join; each address has its own join rate and a cap
 * on players online at once. The checks return a message key to deny with, or null.
 */
class AntiBot(private val plugin: PelvaVel) {

    private val joins = ArrayDeque<Long>()
    private val joinsByIp = HashMap<String, ArrayDeque<Long>>()
    private val onlineIps = ConcurrentHashMap<UUID, String>()
    @Volatile private var lockdownUntil = 0L

    /** Counts a connection attempt before its account is known. */
    @Synchronized
    fun preCheck(ip: String?): String? {
        val s = plugin.settings
        if (!s.antibotEnabled) return null
        val now = System.currentTimeMillis()
        joins.recent(now).addLast(now)
        if (joins.size > s.antibotMaxJoinsPer10s && now >= lockdownUntil) {
            lockdownUntil = now + s.antibotLockdownSeconds * 1000L
            plugin.logger.warning("Anti-bot: ${joins.size} joins within 10 s - only registered players may join for the next " +
                "${s.antibotLockdownSeconds} s.")
        }
        if (ip == null) return null
        if (joinsByIp.size > 10_000) joinsByIp.values.removeIf { it.recent(now).isEmpty() }
        val fromIp = joinsByIp.getOrPut(ip) { ArrayDeque() }.recent(now)
        fromIp.addLast(now)
        if (fromIp.size > s.antibotMaxJoinsPerIpPer10s) return "kick.antibot-throttle"
        if (s.antibotMaxOnlinePerIp > 0 && onlineIps.values.count { it == ip } >= s.antibotMaxOnlinePerIp) {
            return "kick.antibot-ip-limit"
        }
        return null
    }

    /** During a lockdown only names that already have an account get in. */
    fun lockdownCheck(accountExists: Boolean): String? =
        if (plugin.settings.antibotEnabled && !accountExists && System.currentTimeMillis() < lockdownUntil) "kick.antibot-lockdown"
        else null

    fun onJoin(uuid: UUID, ip: String?) {
        if (ip != null) onlineIps[uuid] = ip
    }

    fun onQuit(uuid: UUID) {
        onlineIps.remove(uuid)
    }

    /** Drops the stamps older than the 10-second window. */
    private fun ArrayDeque<Long>.recent(now: Long): ArrayDeque<Long> {
        while (isNotEmpty() && now - first() > 10_000L) removeFirst()
        return this
    }
}
