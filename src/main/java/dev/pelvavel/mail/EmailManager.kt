/*
 * Sends six-digit verification codes by e-mail to confirm a new address for an account and to
 * recover a lost password. Bind codes live in a per-player map until confirmed, expired, discarded
 * after too many wrong tries or cleared by cleanup. Recovery codes are stored on the caller's
 * AuthManager.Pending instead. Each outgoing mail passes the enabled and cooldown checks, stamps
 * the account's last-mail time, and is sent off the main thread by SmtpMailer. Results are
 * reported back through runSync, and only to players still online.
 */
package dev.pelvavel.mail

import dev.pelvavel.PelvaVel
import dev.pelvavel.auth.AuthManager
import dev.pelvavel.config.Messages
import dev.pelvavel.config.Settings
import dev.pelvavel.data.Account
import dev.pelvavel.util.runAsync
import dev.pelvavel.util.runSync
import org.bukkit.entity.Player
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * High-level e-mail features: confirmed address binding (with a verification code) and CODE-based password recovery.
 *
 * All waits are bounded:
 *  - codes expire after settings.email-code-expiry-minutes and are dropped after max-login-attempts wrong tries,
 *  - all mail for one account is rate limited with settings.email-cooldown-seconds.
 */
class EmailManager(private val plugin: PelvaVel) {

    /** A pending, not yet confirmed e-mail bind. */
    private class PendingBind(val email: String, val code: String, val expiresAt: Long) {
        /**
         * Counts wrong codes for this bind; reaching settings.maxLoginAttempts removes the bind.
         */
        var attempts = 0
    }

    /**
     * Keyed by player UUID, so a new startBind replaces any earlier pending bind for that player.
     */
    private val binds = ConcurrentHashMap<UUID, PendingBind>()

    /** nameLower -> time of the last sent mail (rate limiting). */
    private val lastMailAt = ConcurrentHashMap<String, Long>()
    private val random = SecureRandom()

    private val msg get() = plugin.messages
    private val settings get() = plugin.settings

    /**
     * True only when the feature flag is on and both the SMTP host and sender address are
     * non-blank.
     */
    val enabled: Boolean
        get() = settings.emailEnabled && settings.smtpHost.isNotBlank() && settings.smtpFrom.isNotBlank()

    // ------------------------------------------------------------------
    // Bind e-mail
    // ------------------------------------------------------------------

    fun startBind(player: Player, account: Account, address: String) {
        if (!enabled) {
            msg.send(player, "email.disabled"); return
        }
        // The regex limits each part to 40 characters and excludes whitespace and extra '@'; the
        // total is then capped at 64.
        if (!address.matches(EMAIL_REGEX) || address.length > 64) {
            msg.send(player, "email.invalid"); return
        }
        if (onCooldown(account)) {
            msg.send(player, "email.cooldown"); return
        }
        val code = generateCode()
        // Stored before the mail is sent, so the code can be confirmed even if the send later
        // fails.
        binds[player.uniqueId] = PendingBind(address, code, expiry())
        msg.send(player, "email.sending")
        val subject = msg.plain("mail.confirm-subject", "server" to settings.issuer)
        val body = msg.plain("mail.confirm-body", "player" to player.name, "code" to code, "server" to settings.issuer)
        mail(player, account, address, subject, body) {
            msg.send(player, "email.confirm-sent", "email" to mask(address))
        }
    }

    /**
     * Expired or exhausted binds both end in the "nothing-to-confirm" reply, because they have
     * already been removed.
     */
    fun confirmBind(player: Player, account: Account, code: String) {
        val bind = binds[player.uniqueId]
        if (bind == null) {
            msg.send(player, "email.nothing-to-confirm"); return
        }
        // Expired entries are only dropped here, lazily, or by cleanup.
        if (System.currentTimeMillis() > bind.expiresAt) {
            binds.remove(player.uniqueId)
            msg.send(player, "email.nothing-to-confirm"); return
        }
        if (code.trim() != bind.code) {
            // With maxLoginAttempts 3, the third wrong code removes the bind, and a fourth try
            // gets "nothing-to-confirm".
            bind.attempts++
            if (bind.attempts >= settings.maxLoginAttempts) binds.remove(player.uniqueId)
            msg.send(player, "email.wrong-code"); return
        }
        // Removed before the async write, so a repeated confirm cannot save the same bind twice.
        binds.remove(player.uniqueId)
        runAsync(plugin) {
            try {
                plugin.database.updateEmail(account.nameLower, bind.email)
                // The in-memory account is updated only after the database write succeeds.
                account.email = bind.email
                runSync(plugin) { if (player.isOnline) msg.send(player, "email.confirmed") }
            } catch (t: Throwable) {
                plugin.logger.severe("Could not save e-mail of ${account.name}: $t")
                runSync(plugin) { if (player.isOnline) msg.send(player, "error.database") }
            }
        }
    }

    /** Removing the e-mail requires the current password. */
    fun removeBind(player: Player, account: Account, password: String) {
        if (account.email == null) {
            msg.send(player, "email.none-set"); return
        }
        // The success path reports through runSync, like the other flows, and checks that the
        // player is still online.
        plugin.auth.verifySensitive(player, account, password, "changepassword.wrong-password") {
            try {
                plugin.database.updateEmail(account.nameLower, null)
                account.email = null
                runSync(plugin) { if (player.isOnline) msg.send(player, "email.removed") }
            } catch (t: Throwable) {
                plugin.logger.severe("Could not remove e-mail of ${account.name}: $t")
                runSync(plugin) { if (player.isOnline) msg.send(player, "error.database") }
            }
        }
    }

    // ------------------------------------------------------------------
    // Password recovery
    // ------------------------------------------------------------------

    fun startRecovery(player: Player, p: AuthManager.Pending, account: Account) {
        if (!enabled) {
            msg.send(player, "email.disabled"); return
        }
        val address = account.email
        if (address == null) {
            msg.send(player, "email.none-set"); return
        }
        if (onCooldown(account)) {
            msg.send(player, "email.cooldown"); return
        }
        val code = generateCode()
        // Resets attempts, so every new recovery code gets a full set of tries.
        p.recoveryCode = code
        p.recoveryExpiresAt = expiry()
        p.recoveryAttempts = 0
        msg.send(player, "email.sending")
        val subject = msg.plain("mail.recovery-subject", "server" to settings.issuer)
        val body =
            msg.plain("mail.recovery-body", "player" to account.name, "code" to code, "server" to settings.issuer)
        mail(player, account, address, subject, body) {
            msg.send(player, "email.recovery-sent", "email" to mask(address))
        }
    }

    /**
     * A missing or expired code gets the wrong-code reply without counting an attempt.
     */
    fun finishRecovery(player: Player, p: AuthManager.Pending, code: String, newPass: String, repeat: String) {
        val expected = p.recoveryCode
        if (expected == null || System.currentTimeMillis() > p.recoveryExpiresAt) {
            msg.send(player, "email.wrong-code"); return
        }
        if (code.trim() != expected) {
            // A wrong recovery code counts as an auth failure.
            p.recoveryAttempts++
            val locked = plugin.auth.onExternalAuthFailure(player, "RECOVERY_FAIL", p.account?.name)
            // The IP lockout check runs before the per-code limit, so a lockout wins when both
            // apply.
            if (locked) {
                p.recoveryCode = null
                player.kickPlayer(msg.raw("kick.ip-locked", "minutes" to settings.ipLockoutMinutes.toString()))
                return
            }
            if (p.recoveryAttempts >= settings.maxLoginAttempts) {
                p.recoveryCode = null
                player.kickPlayer(msg.raw("kick.too-many-attempts"))
                return
            }
            msg.send(player, "email.wrong-code"); return
        }
        // The code stays valid on a password mismatch, so the player can retry with the same code.
        if (newPass != repeat) {
            msg.send(player, "register.mismatch"); return
        }
        // Cleared before completing, which makes each recovery code single-use.
        p.recoveryCode = null
        plugin.auth.completeRecovery(player, p, newPass)
    }

    // ------------------------------------------------------------------

    fun cleanup(player: Player) {
        // Drops only the pending bind; the account's cooldown entry in lastMailAt stays.
        binds.remove(player.uniqueId)
    }

    /**
     * The cooldown stamp is set before the async send, so even a failed send starts the cooldown.
     */
    private fun mail(player: Player, account: Account, to: String, subject: String, body: String, onSent: () -> Unit) {
        val now = System.currentTimeMillis()
        // Pruning removes only entries older than the cooldown, which onCooldown would already
        // treat as expired.
        if (lastMailAt.size > 10_000) { // bound memory
            val cutoff = settings.emailCooldownSeconds * 1000L
            lastMailAt.entries.removeIf { now - it.value > cutoff }
        }
        lastMailAt[account.nameLower] = now
        runAsync(plugin) {
            try {
                SmtpMailer.send(settings, to, subject, body)
                // onSent runs on the main thread and only if the player is still online.
                runSync(plugin) { if (player.isOnline) onSent() }
            } catch (t: Throwable) {
                plugin.logger.warning("Could not send e-mail to ${mask(to)}: $t")
                runSync(plugin) { if (player.isOnline) msg.send(player, "email.send-failed") }
            }
        }
    }

    private fun onCooldown(account: Account): Boolean {
        val last = lastMailAt[account.nameLower] ?: return false
        // With a cooldown of 60 s and a last mail 30 s ago, 30000 < 60000 gives true.
        return System.currentTimeMillis() - last < settings.emailCooldownSeconds * 1000L
    }

    /**
     * With an expiry of 10 minutes, this returns now + 600000 ms.
     */
    private fun expiry(): Long = System.currentTimeMillis() + settings.emailCodeExpiryMinutes * 60_000L

    /**
     * Yields 0..999999 zero-padded, e.g. 42 becomes "000042".
     */
    private fun generateCode(): String = "%06d".format(random.nextInt(1_000_000))

    /** Hides most of the local part of an address for display. */
    fun mask(email: String): String {
        val at = email.indexOf('@')
        if (at <= 1) return "***" + email.substring(at.coerceAtLeast(0))
        return email.take(1) + "***" + email.substring(at)
    }

    private companion object {
        val EMAIL_REGEX = Regex("^[^@\\s]{1,40}@[^@\\s]{1,40}\\.[^@\\s]{2,20}$")
    }
}
