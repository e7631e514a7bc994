package dev.pelvavel.twofactor

import dev.pelvavel.PelvaVel
import dev.pelvavel.auth.AuthManager
import dev.pelvavel.data.Account
import dev.pelvavel.util.Sounds
import dev.pelvavel.util.runAsync
import dev.pelvavel.util.runSync
import org.bukkit.entity.Player
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Optional second factor (Telegram, Discord or a TOTP authenticator app) plus
 * one-time backup codes for lost devices.
 *
 * Enrolment methods:
 * - **telegram** — a one-time link code is handed out and the player writes it to the bot.
 * - **discord** — the player gives their numeric user id and confirms with the code DM'd
 *   to it. Login codes are later DM'd to the same id.
 * - **totp** (also `google`, `app`) — authenticator app. The secret is shown as text and,
 *   if enabled, also given as a scannable QR map.
 *
 * Login code resends are rate-limited per account.
 *
 * **Backup codes:** on every enrolment [BACKUP_COUNT] one-time recovery codes are generated,
 * shown once and stored only as digests. Each code works once and is consumed.
 * [regenerateBackupCodes] replaces the set after the password is confirmed.
 */
class TwoFactorManager(private val plugin: PelvaVel) {

    private val msg get() = plugin.messages
    private val settings get() = plugin.settings

    /**
     * One unconfirmed enrolment per player, keyed by UUID in pendingSetups. Telegram does not use
     * this; it goes through telegramLinkCodes.
     */
    private class PendingSetup(
        val method: String,          // "discord" | "totp"
        val totpSecret: String? = null,
        val discordId: String? = null,
        val confirmCode: String? = null,
        val createdAt: Long = System.currentTimeMillis()
    ) {
        var attempts: Int = 0
    }

    /**
     * Keeps the lower-case account name so the account can still be loaded from the database if
     * the player is no longer online when the code arrives.
     */
    private class LinkCode(val nameLower: String, val playerId: UUID, val createdAt: Long = System.currentTimeMillis())

    private val pendingSetups = ConcurrentHashMap<UUID, PendingSetup>()
    private val telegramLinkCodes = ConcurrentHashMap<String, LinkCode>()
    // Per-chat count of wrong link codes; a chat is ignored after 10 of them.
    private val telegramFailures = ConcurrentHashMap<String, Int>()
    /**
     * One-tap approval tokens, created when a login code is sent over Telegram: token →
     * who may approve it.
     */
    private class LoginApproval(val playerId: UUID, val chatId: String, val expiresAt: Long)

    private val loginApprovals = ConcurrentHashMap<String, LoginApproval>()
    private val lastCodeSentAt = ConcurrentHashMap<String, Long>()
    private val random = SecureRandom()

    /**
     * Yields 100000 plus 0..899999, so the code is always exactly six digits (100000–999999).
     */
    private fun numericCode(): String = (100000 + random.nextInt(900_000)).toString()

    private companion object {
        const val BACKUP_COUNT = 8
        const val BACKUP_LENGTH = 12

        /** Confusion-free character set — no 0/O, no 1/I/L, uppercase. */
        const val BACKUP_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"

        /** Resend cooldown for login codes, in milliseconds. */
        const val CODE_RESEND_COOLDOWN_MS = 30_000L
    }

    // --- Backup codes --------------------------------------------------------

    /**
     * Generates a fresh set of [BACKUP_COUNT] one-time backup codes, stores their digests
     * on [account] (plaintext is never persisted) and returns the plaintext set — the only
     * time it is available. Every generation replaces any previous codes. The caller is
     * responsible for actually writing the account to the database and showing the codes
     * to the player.
     */
    private fun issueBackupCodes(account: Account): List<String> {
        // Each code is 12 symbols from the 31-character alphabet, grouped in fours, e.g.
        // "ABCD-EFGH-JKMN" (14 characters).
        val codes = List(BACKUP_COUNT) {
            buildString {
                repeat(BACKUP_LENGTH) {
                    append(BACKUP_ALPHABET[random.nextInt(BACKUP_ALPHABET.length)])
                }
            }.chunked(4).joinToString("-")
        }
        // Overwrites the whole set in memory, so earlier codes stop matching even before the
        // account is written.
        account.backupCodes = codes.joinToString(",") { plugin.secrets.digest(it) }
        return codes
    }

    /** The codes as two columns, shown to the player exactly once. */
    private fun sendBackupCodes(player: Player, codes: List<String>) {
        // Eight codes become four lines of two, separated by three spaces; every line after the
        // first restarts with the &f colour code.
        val block = codes.chunked(2).joinToString("\n&f") { pair -> pair.joinToString("   ") }
        msg.send(player, "twofactor.backup-codes", "codes" to block)
    }

    /** Whether any stored backup code is still in the legacy digest format. */
    fun hasLegacyBackupCodes(account: Account): Boolean {
        val stored = account.backupCodes ?: return false
        return stored.split(',').any { it.isNotBlank() && plugin.secrets.isLegacyDigest(it) }
    }

    /**
     * Consumes [input] as a one-time backup code for [account]. Accepts both the current
     * peppered digest and the legacy one. On a match the code is removed, the reduced set
     * is persisted asynchronously and, if the account has a Telegram or Discord link, an
     * alert is sent. Returns the number of codes remaining, or -1 if the input was not a
     * valid unused backup code.
     */
    fun consumeBackupCode(account: Account, input: String): Int {
        // No stored codes at all (null) counts as a failed attempt.
        val stored = account.backupCodes?.split(',')?.filter { it.isNotBlank() } ?: return -1
        val peppered = plugin.secrets.digest(input)
        val legacy = plugin.secrets.legacyDigest(input)
        // Either digest format may match, so codes stored in the legacy format keep working.
        if (!plugin.secrets.containsConstantTime(stored, peppered)
            && !plugin.secrets.containsConstantTime(stored, legacy)
        ) return -1
        // Drop the code in both digest formats.
        val rest = stored.filter { it != peppered && it != legacy }
        // An emptied set is stored as null rather than an empty string.
        account.backupCodes = rest.ifEmpty { null }?.joinToString(",")
        // The in-memory set is already reduced, so the code is refused at once even while the
        // write is still pending.
        plugin.runAsync {
            try {
                plugin.database.updateTwoFactor(account)
            } catch (ex: Throwable) {
                plugin.logger.severe("Could not consume backup code of ${account.name}: $ex")
            }
        }
        // Tell the owner over their linked channel that a backup code was used.
        if (account.telegramChatId != null || account.discordId != null) {
            plugin.alerts.send(
                account,
                plugin.messages.plain("alerts.backup-code-used", "player" to account.name, "server" to settings.issuer)
            )
        }
        // 0 means the last code was just used; only -1 signals failure.
        return rest.size
    }

    /** Regenerates the backup set (requires 2FA + password). */
    fun regenerateBackupCodes(player: Player, password: String) {
        val account = plugin.auth.accountOf(player) ?: return msg.send(player, "error.not-logged-in")
        if (account.twoFactorMethod == null) return msg.send(player, "twofactor.not-enabled")

        plugin.auth.verifySensitive(player, account, password, "twofactor.wrong-password") {
            // The new codes are shown only once the write has succeeded; else the old set stays.
            val oldCodes = account.backupCodes
            val codes = issueBackupCodes(account)
            try {
                plugin.database.updateTwoFactor(account)
            } catch (ex: Throwable) {
                plugin.logger.severe("Could not store backup codes of ${account.name}: $ex")
                account.backupCodes = oldCodes
                plugin.runSync { if (player.isOnline) msg.send(player, "error.database") }
                return@verifySensitive
            }
            // Audited only after the new set is stored.
            plugin.audit.record("2FA_BACKUP_REGENERATED", account.name)
            plugin.runSync { if (player.isOnline) sendBackupCodes(player, codes) }
        }
    }

    // --- Setup (enrolment) ---------------------------------------------------

    fun startSetup(player: Player, method: String, arg: String?) {
        val account = plugin.auth.accountOf(player) ?: return msg.send(player, "error.not-logged-in")

        // Method names are case-insensitive; "google" and "app" are aliases for TOTP.
        when (method.lowercase()) {
            "telegram" -> startTelegram(player, account)
            "discord" -> startDiscord(player, arg)
            "totp", "google", "app" -> startTotp(player, account)
            else -> msg.send(player, "twofactor.usage")
        }
    }

    private fun startTotp(player: Player, account: Account) {
        if (!settings.totpEnabled) return msg.send(player, "twofactor.method-disabled")
        val secret = Totp.generateSecret()
        // Replaces any earlier pending setup for this player, including an unconfirmed Discord
        // one.
        pendingSetups[player.uniqueId] = PendingSetup(method = "totp", totpSecret = secret)
        val url = Totp.otpauthUrl(settings.issuer, account.name, secret)
        // The QR map is optional; the text secret below remains the fallback.
        val mapGiven = settings.giveQrMap && QrMaps.give(plugin, player, url)
        msg.send(player, "twofactor.totp-setup", "secret" to secret)
        if (mapGiven) msg.send(player, "twofactor.totp-map")
    }

    private fun startDiscord(player: Player, idArg: String?) {
        if (!plugin.discord.enabled) return msg.send(player, "twofactor.method-disabled")
        // We must message the user by id — ask for it and prove ownership by DMing a code.
        val id = idArg?.trim()?.removePrefix("<@")?.removeSuffix(">")
        if (id == null || !id.matches(Regex("\\d{15,21}"))) {
            return msg.send(player, "twofactor.discord-usage")
        }
        val code = numericCode()
        msg.send(player, "twofactor.sending")
        plugin.runAsync {
            val text = msg.plain("alerts.discord-setup-code", "code" to code, "server" to settings.issuer)
            val sent = plugin.discord.sendDm(id, text)
            plugin.runSync {
                // The player may have left while the DM was being sent.
                if (!player.isOnline) return@runSync
                if (sent) {
                    // The pending setup is stored only after the DM went out, so a failed DM
                    // leaves no confirmable setup.
                    pendingSetups[player.uniqueId] = PendingSetup("discord", discordId = id, confirmCode = code)
                    msg.send(player, "twofactor.discord-code-sent")
                } else {
                    msg.send(player, "twofactor.discord-dm-failed")
                }
            }
        }
    }

    private fun startTelegram(player: Player, account: Account) {
        if (!plugin.telegram.enabled) return msg.send(player, "twofactor.method-disabled")
        // Only one link code per player; starting again voids the previous one.
        telegramLinkCodes.entries.removeIf { it.value.playerId == player.uniqueId }
        // Matched against the uppercased last word of the Telegram message, so "lp-123456" works
        // too.
        val code = "LP-" + numericCode()
        telegramLinkCodes[code] = LinkCode(account.nameLower, player.uniqueId)
        msg.send(
            player,
            "twofactor.telegram-instructions",
            "code" to code,
            "bot" to settings.telegramBotUsername
        )
    }

    /** Confirms a pending TOTP (authenticator code) or Discord (DM'd code) setup. */
    fun confirmSetup(player: Player, code: String) {
        val account = plugin.auth.accountOf(player) ?: return msg.send(player, "error.not-logged-in")
        val setup = pendingSetups[player.uniqueId]
        if (setup == null) return msg.send(player, "twofactor.nothing-to-confirm")
        // Setups expire after 10 minutes (600 000 ms) and are dropped.
        if (System.currentTimeMillis() - setup.createdAt > 10 * 60_000L) {
            pendingSetups.remove(player.uniqueId)
            return msg.send(player, "twofactor.nothing-to-confirm")
        }

        // The Discord code is compared after trimming; the TOTP code is passed as typed.
        val ok = when (setup.method) {
            "totp" -> setup.totpSecret != null && Totp.verify(setup.totpSecret, code)
            "discord" -> setup.confirmCode != null && setup.confirmCode == code.trim()
            else -> false
        }
        if (!ok) {
            // After maxLoginAttempts wrong codes the setup is discarded and enrolment must start
            // over.
            setup.attempts++
            if (setup.attempts >= settings.maxLoginAttempts) pendingSetups.remove(player.uniqueId)
            return msg.send(player, "twofactor.wrong-code")
        }
        // Removed before it is applied, so one code cannot confirm twice.
        pendingSetups.remove(player.uniqueId)
        // Kept so a failed write leaves the account as it was.
        val (oldSecret, oldDiscord, oldMethod, oldCodes) =
            listOf(account.totpSecret, account.discordId, account.twoFactorMethod, account.backupCodes)
        when (setup.method) {
            "totp" -> {
                account.totpSecret = setup.totpSecret
                account.twoFactorMethod = "totp"
                // The secret is in the authenticator app now; the QR map is no longer needed.
                QrMaps.removeFrom(player)
            }
            "discord" -> {
                account.discordId = setup.discordId
                account.twoFactorMethod = "discord"
            }
        }
        // One-time recovery codes: issued and stored here, persisted together with the
        // method below, shown to the player right after the success confirmation once the
        // write has succeeded.
        val backupCodes = issueBackupCodes(account)
        plugin.runAsync {
            try {
                plugin.database.updateTwoFactor(account)
            } catch (ex: Throwable) {
                plugin.logger.severe("Could not enable 2FA of ${account.name}: $ex")
                account.totpSecret = oldSecret
                account.discordId = oldDiscord
                account.twoFactorMethod = oldMethod
                account.backupCodes = oldCodes
                plugin.runSync { if (player.isOnline) msg.send(player, "error.database") }
                return@runAsync
            }
            plugin.audit.record("2FA_ENABLED", account.name, "method=${setup.method}")
            plugin.runSync {
                if (!player.isOnline) return@runSync
                msg.send(player, "twofactor.enabled", "method" to setup.method)
                sendBackupCodes(player, backupCodes)
                plugin.auth.onTwoFactorEnabled(player)
                if (settings.soundsEnabled) Sounds.success(player)
            }
        }
    }

    /** Handles a Telegram message that may carry a link code. */
    fun onTelegramMessage(chatId: String, text: String) {
        // Keeps the table bounded: past 10 000 chats every counter is reset.
        if (telegramFailures.size > 10_000) telegramFailures.clear()
        val fails = telegramFailures[chatId] ?: 0
        // A chat with 10 wrong codes is ignored silently until it succeeds or the table is reset.
        if (fails >= 10) return

        // Takes the last whitespace-separated word, so "/start LP-123456" also works. An empty
        // message gives "" and counts as a failure.
        val token = text.split(Regex("\\s+")).lastOrNull()?.uppercase() ?: return
        // Removed before the expiry check, so each code is single-use even when stale.
        val link = telegramLinkCodes.remove(token)
        if (link == null) {
            telegramFailures[chatId] = fails + 1
            return
        }
        telegramFailures.remove(chatId)
        // Expired codes are consumed without any reply.
        if (System.currentTimeMillis() - link.createdAt > 10 * 60_000L) return

        // Player lookup happens on the main thread; the database work then moves to an async task.
        plugin.runSync {
            val player = plugin.server.getPlayer(link.playerId)
            val online = player?.let { plugin.auth.accountOf(it) }
            plugin.runAsync {
                // The online copy is preferred so the logged-in session sees the new method. A
                // database error leaves nothing linked.
                val account = online ?: runCatching { plugin.database.find(link.nameLower) }.onFailure {
                    plugin.telegram.send(chatId, msg.plain("alerts.telegram-link-failed", "server" to settings.issuer))
                }.getOrNull() ?: return@runAsync
                val (oldChat, oldMethod, oldCodes) = Triple(account.telegramChatId, account.twoFactorMethod, account.backupCodes)
                account.telegramChatId = chatId
                account.twoFactorMethod = "telegram"
                val backupCodes = issueBackupCodes(account)
                try {
                    plugin.database.updateTwoFactor(account)
                } catch (ex: Throwable) {
                    plugin.logger.severe("Could not link Telegram for ${account.name}: $ex")
                    account.telegramChatId = oldChat
                    account.twoFactorMethod = oldMethod
                    account.backupCodes = oldCodes
                    plugin.telegram.send(chatId, msg.plain("alerts.telegram-link-failed", "server" to settings.issuer))
                    plugin.runSync { plugin.server.getPlayer(link.playerId)?.let { msg.send(it, "error.database") } }
                    return@runAsync
                }
                // The Telegram confirmation is sent only after the link was stored.
                plugin.telegram.send(
                    chatId,
                    msg.plain("alerts.telegram-linked", "player" to account.name, "server" to settings.issuer)
                )
                plugin.runSync {
                    // Looked up again, because the player may have left during the write.
                    val target = plugin.server.getPlayer(link.playerId) ?: return@runSync
                    msg.send(target, "twofactor.enabled", "method" to "telegram")
                    sendBackupCodes(target, backupCodes)
                    plugin.auth.onTwoFactorEnabled(target)
                    if (settings.soundsEnabled) Sounds.success(target)
                }
            }
        }
    }

    /** Removes 2FA after the password is confirmed. */
    fun disable(player: Player, password: String) {
        val account = plugin.auth.accountOf(player) ?: return msg.send(player, "error.not-logged-in")
        if (account.twoFactorMethod == null) return msg.send(player, "twofactor.not-enabled")

        plugin.auth.verifySensitive(player, account, password, "twofactor.wrong-password") {
            // Recorded before the fields are cleared so the log holds the old method.
            plugin.audit.record("2FA_DISABLED", account.name, "was=${account.twoFactorMethod}")
            // Clears every channel and all backup codes, not just the active method.
            account.twoFactorMethod = null
            account.totpSecret = null
            account.discordId = null
            account.telegramChatId = null
            account.backupCodes = null
            try {
                plugin.database.updateTwoFactor(account)
            } catch (ex: Throwable) {
                plugin.logger.severe("Could not disable 2FA of ${account.name}: $ex")
                plugin.runSync { if (player.isOnline) msg.send(player, "error.database") }
                return@verifySensitive
            }
            plugin.runSync { if (player.isOnline) msg.send(player, "twofactor.disabled") }
        }
    }

    fun status(player: Player) {
        val account = plugin.auth.accountOf(player) ?: return msg.send(player, "error.not-logged-in")
        val method = account.twoFactorMethod ?: "none"
        msg.send(player, "twofactor.status", "method" to method)
        if (account.twoFactorMethod != null) {
            val left = account.backupCodes?.split(',')?.count { it.isNotBlank() } ?: 0
            msg.send(player, "twofactor.status-backup", "left" to left.toString())
            if (hasLegacyBackupCodes(account)) msg.send(player, "twofactor.backup-outdated")
        }
    }

    // --- Login code delivery -------------------------------------------------

    /** Issues and dispatches a one-time login code for players whose method needs one. */
    fun sendLoginCode(player: Player, account: Account, pending: AuthManager.Pending) {
        // Per-account resend cooldown.
        val now = System.currentTimeMillis()
        // An account with no entry reads as 0, so its first send always passes. Keyed by account
        // name, so the cooldown survives reconnects.
        if (now - (lastCodeSentAt[account.nameLower] ?: 0L) < CODE_RESEND_COOLDOWN_MS) {
            return msg.send(player, "twofactor.resend-cooldown")
        }
        // Pruned only past 10 000 entries; entries older than the cooldown no longer block
        // anything.
        if (lastCodeSentAt.size > 10_000) {
            lastCodeSentAt.entries.removeIf { now - it.value > CODE_RESEND_COOLDOWN_MS }
        }
        // Stamped before delivery, so a failed send still starts the 30-second cooldown.
        lastCodeSentAt[account.nameLower] = now
        val code = numericCode()
        pending.twoFactorCode = code
        // Expiry in milliseconds, e.g. 300 s gives now + 300 000.
        pending.codeExpiresAt = System.currentTimeMillis() + settings.codeExpirySeconds * 1000L
        val text = msg.plain("alerts.login-code", "code" to code, "server" to settings.issuer, "player" to account.name)
        plugin.runAsync {
            // A method without a stored chat or Discord id counts as not sent.
            val sent = when (account.twoFactorMethod) {
                "telegram" -> account.telegramChatId?.let { chatId ->
                    sendTelegramLoginCode(player, chatId, text, pending)
                } ?: false
                "discord" -> account.discordId?.let { plugin.discord.sendDm(it, text) } ?: false
                else -> false // totp: no code to send
            }
            plugin.runSync {
                if (!player.isOnline) return@runSync
                if (sent) msg.send(player, "twofactor.code-sent", "method" to (account.twoFactorMethod ?: ""))
                else msg.send(player, "twofactor.code-send-failed")
            }
        }
    }

    /**
     * Sends the Telegram login code with one-tap approve/deny buttons — falling back to a
     * plain message (the player can type the code) if one-tap is off or the button send fails.
     */
    private fun sendTelegramLoginCode(player: Player, chatId: String, text: String, pending: AuthManager.Pending): Boolean {
        // With one-tap off the result is simply whether the plain message went out.
        if (!settings.telegramOneTap) return plugin.telegram.send(chatId, text)
        // Fresh token per code. Prune the player's old token and expired entries so
        // abandoned logins cannot grow the table unboundedly.
        loginApprovals.entries.removeIf {
            it.value.playerId == player.uniqueId || System.currentTimeMillis() > it.value.expiresAt
        }
        // 16 random bytes become 32 lower-case hex characters.
        val token = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        // The approval expires together with the login code.
        loginApprovals[token] = LoginApproval(player.uniqueId, chatId, pending.codeExpiresAt)
        val markup = listOf(
            msg.plain("alerts.approve-button") to "lp:ok:$token",
            msg.plain("alerts.deny-button") to "lp:no:$token"
        )
        val sent = plugin.telegram.sendWithButtons(chatId, text, markup)
        // The typed code stays valid either way, so a plain message is enough if buttons fail.
        return sent || plugin.telegram.send(chatId, text)  // the typed code still works
    }

    /**
     * One-tap callback: approves/denies the matching pending login. The token must come
     * from the chat the login code was sent to and must not be expired. Anything invalid
     * gets the same fixed reply.
     */
    fun onTelegramCallback(callbackId: String, chatId: String, data: String) {
        // Callbacks without these prefixes are left unanswered.
        if (!data.startsWith("lp:ok:") && !data.startsWith("lp:no:")) return
        val approve = data.startsWith("lp:ok:")
        val token = data.substringAfterLast(':')
        // Removed on first use, so any tap, even from another chat, uses up the token.
        val approval = loginApprovals.remove(token)
        // Unknown, foreign-chat and expired tokens all get the same reply.
        if (approval == null || approval.chatId != chatId
            || System.currentTimeMillis() > approval.expiresAt
        ) {
            plugin.telegram.answerCallback(callbackId, msg.plain("alerts.button-expired"))
            return
        }
        plugin.telegram.answerCallback(
            callbackId,
            msg.plain(if (approve) "alerts.button-approved" else "alerts.button-denied")
        )
        // Approval and denial run on the main thread.
        plugin.runSync {
            if (approve) plugin.auth.approveTwoFactorLogin(approval.playerId)
            else plugin.auth.denyTwoFactorLogin(approval.playerId)
        }
    }

    /**
     * Drops all per-player state. The per-chat failure counters and per-account cooldowns are not
     * keyed by player and stay.
     */
    fun cleanup(player: Player) {
        pendingSetups.remove(player.uniqueId)
        telegramLinkCodes.entries.removeIf { it.value.playerId == player.uniqueId }
        loginApprovals.entries.removeIf { it.value.playerId == player.uniqueId }
        // The QR map holds the TOTP secret and should not outlive the session.
        QrMaps.removeFrom(player)
    }
}
