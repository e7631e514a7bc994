package dev.pelvavel.auth

import dev.pelvavel.PelvaVel
import dev.pelvavel.config.Messages
import dev.pelvavel.config.Settings
import dev.pelvavel.data.Account
import dev.pelvavel.twofactor.Totp
import dev.pelvavel.util.Chat
import dev.pelvavel.util.Sounds
import dev.pelvavel.util.Titles
import dev.pelvavel.util.runAsync
import dev.pelvavel.util.runSync
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import org.bukkit.potion.PotionEffect
import org.bukkit.potion.PotionEffectType

/**
 * Owns the authentication state of every joined player: pending players
 * (not logged in yet) and authenticated ones.
 *
 * Threading model:
 *  - Anything that touches a Bukkit Player runs on the main thread.
 *  - Database work and password hashing run on async threads via
 *    runAsync{}, then hop back with runSync{}.
 */
class AuthManager(private val plugin: PelvaVel) {

    private val pending = ConcurrentHashMap<UUID, Pending>()
    private val authenticated = ConcurrentHashMap<UUID, Account>()

    // Accounts loaded during the pre-login event, consumed by handleJoin so
    // there is no second database round trip. Entries expire after a minute.
    private val preloads = ConcurrentHashMap<String, Preload>()

    // Brute-force protection per source IP: after maxAttemptsPerIp failed
    // attempts inside the lockout window, the IP is locked for
    // ipLockoutMinutes. Note: IPs behind a single NAT share a bucket.
    private val ipFailures = ConcurrentHashMap<String, IpFailures>()

    // Failed /unregister and /changepassword password checks per account.
    private val sensitiveFailures = ConcurrentHashMap<String, SensitiveFailures>()

    // Players with a sensitive command's async verification still running:
    // stops spamming /unregister while a slow (off-thread) argon2 check is in
    // flight.
    private val sensitiveBusy = ConcurrentHashMap.newKeySet<UUID>()

    // Players required to enable 2FA who have not done so yet.
    private val awaiting2faSetup = ConcurrentHashMap.newKeySet<UUID>()

    /**
     * Read on every access, not cached, so a replaced messages or settings object is picked up at
     * once.
     */
    private val msg: Messages get() = plugin.messages
    private val settings: Settings get() = plugin.settings

    /**
     * MOTD right after a successful login, delayed by
     * [Settings.motdDelaySeconds]. Re-checked on the way: the player may have
     * quit or lost the authenticated state in the meantime.
     */
    private fun sendMotdLater(player: Player) {
        val lines = msg.list("motd.lines", "player" to player.name)
        if (lines.isEmpty()) return
        // Parse once up front.
        val parsed = lines.map { Chat.parseLine(it) }
        val send = Runnable {
            // Checked at send time: a player who quit or logged out during the delay gets nothing.
            if (!player.isOnline || accountOf(player) == null) return@Runnable
            Chat.sendLines(player, parsed)
        }
        // Seconds to ticks: 1.5 s gives 30 ticks. Zero or negative sends right away.
        val ticks = (settings.motdDelaySeconds * 20.0).toLong()
        if (ticks <= 0L) {
            send.run()
        } else try {
            plugin.server.scheduler.runTaskLater(plugin, send, ticks)
        } catch (t: Throwable) {
            // Task scheduling failed: show it now rather than never.
            send.run()
        }
    }

    /**
     * LOADING lasts until the account lookup finishes; the other stages name the step the player
     * still has to pass.
     */
    enum class Stage { LOADING, REGISTER, LOGIN, TWO_FACTOR }

    /**
     * One instance per authentication attempt. decide and completeRecovery compare it by identity
     * to drop work meant for an older attempt.
     */
    class Pending(@Volatile var stage: Stage) {
        val joinedAt: Long = System.currentTimeMillis()

        // Set once the account is loaded; `@Volatile` because async tasks
        // read it as well.
        @Volatile var account: Account? = null

        // True while an off-thread hash or database write is in flight:
        // blocks re-submitting the same step.
        @Volatile var busy = false

        /**
         * Not volatile: attempts is only changed on the main thread.
         */
        var attempts = 0
        var twoFactorCode: String? = null
        var codeExpiresAt = 0L
        /**
         * Starting at joinedAt delays the first reminder by one interval.
         */
        var lastReminderAt = joinedAt

        // Password recovery (email code) state
        @Volatile var recoveryCode: String? = null
        @Volatile var recoveryExpiresAt = 0L
        var recoveryAttempts = 0

        // Where to put the player back after an authentication (logout parks
        // at spawn, returns here). `parkedAtSpawn` records that THIS plugin
        // moved the player, so we only undo what we did.
        @Volatile var returnLocation: org.bukkit.Location? = null
        @Volatile var parkedAtSpawn = false
    }

    /** Account loaded during the pre-login event, consumed by [handleJoin]. */
    private class Preload(val account: Account?, val at: Long = System.currentTimeMillis())

    /**
     * 600 ticks is 30 s at 20 ticks per second; the one-second timer re-applies it long before it
     * runs out.
     */
    private companion object {
        /** Blindness duration in ticks; re-applied every second while pending. */
        const val BLINDNESS_TICKS = 600
    }

    // -- public entry points -------------------------------------------

    fun isPending(player: Player) = pending.containsKey(player.uniqueId)

    fun pendingOf(player: Player): Pending? = pending[player.uniqueId]

    fun accountOf(player: Player): Account? = authenticated[player.uniqueId]

    fun needsTwoFactorSetup(player: Player) = awaiting2faSetup.contains(player.uniqueId)

    /** Milliseconds remaining if this IP is currently locked out, else 0. */
    fun isIpLocked(ip: String): Long {
        // An IP without a lock has lockedUntil 0, so the remaining time comes out negative and is
        // reported as 0.
        val f = ipFailures[ip] ?: return 0L
        val remaining = f.lockedUntil - System.currentTimeMillis()
        return if (remaining > 0) remaining else 0L
    }

    /** Hands over an account loaded by the pre-login event, consumed by [handleJoin]. */
    fun preload(nameLower: String, account: Account?) {
        preloads[nameLower] = Preload(account)
    }

    /** Runs the connection-start authentication decision for a freshly joined player. */
    fun handleJoin(player: Player) {
        val nameLower = player.name.lowercase()
        // A join always starts unauthenticated, even if an entry survived from an earlier
        // connection with the same UUID.
        authenticated.remove(player.uniqueId)

        // Insert the Pending entry before anything touches storage.
        val p = Pending(Stage.LOADING)
        // Registered before the lookup, so commands sent in the meantime see LOADING and get
        // error.busy.
        pending[player.uniqueId] = p

        applyProtection(player)

        plugin.proxyBridge.announce(player)

        // Removing it means a preload is used at most once; a missing or expired one falls back to
        // the async lookup below.
        val pre = preloads.remove(nameLower)
        if (pre != null) { // loaded during the pre-login event
            decide(player, p, pre.account)
            return
        }

        runAsync(plugin) {
            val account = try {
                plugin.database.find(nameLower)
            } catch (t: Throwable) {
                plugin.logger.severe("Database error while loading $nameLower: $t")
                runSync(plugin) {
                    if (player.isOnline) player.kickPlayer(msg.raw("kick.database-error"))
                }
                return@runAsync
            }
            runSync(plugin) {
                // The player may have quit during the lookup; then quit handling has already
                // removed the Pending.
                if (!player.isOnline) return@runSync
                decide(player, p, account)
            }
        }
    }

    private fun decide(player: Player, p: Pending, account: Account?) {
        // Compared by identity, not by equals: this Pending was captured before the load, so a
        // logout, quit or rejoin that installed a newer entry makes this late decision a no-op.
        if (pending[player.uniqueId] !== p) return // kicked for another reason meanwhile

        if (account == null) {
            sendToSpawn(player, p, null)
            p.stage = Stage.REGISTER
            msg.send(player, "register.prompt")
            if (settings.useTitles && settings.titleRegisterPrompt) {
                Titles.send(player, msg.raw("title.register"), msg.raw("title.register-sub"))
            }
            return
        }
        p.account = account

        val ip = ipOf(player)

        // Premium auto-login.
        if (settings.premiumEnabled && account.premium && canAutoLoginPremium(player, account)) {
            msg.send(player, "premium.auto-login")
            plugin.audit.record("PREMIUM_AUTOLOGIN", account.name, "ip=${ip ?: "?"}")
            finishAuth(player, account, sessionResume = false, silent = true)
            return
        }

        // Temporary session: same UUID, same IP, within timeout.
        if (canResumeSession(player, account, ip)) {
            if (account.twoFactorMethod == null) {
                plugin.audit.record("SESSION_RESUME", account.name, "ip=${ip ?: "?"}")
                finishAuth(player, account, sessionResume = true)
                return
            }
            // With 2FA we still count on the second factor: password is skipped.
            sendToSpawn(player, p, account)
            msg.send(player, "session.resumed-needs-2fa")
            startTwoFactor(player, p, account, passwordVerified = false)
            return
        }

        sendToSpawn(player, p, account)
        p.stage = Stage.LOGIN
        msg.send(player, "login.prompt")
        if (settings.useTitles && settings.titleLoginPrompt) {
            Titles.send(player, msg.raw("title.login"), msg.raw("title.login-sub"))
        }
    }

    private fun canResumeSession(player: Player, account: Account, ip: String?): Boolean {
        if (!settings.sessionsEnabled) return false
        if (ip == null || ip != account.lastIp) return false
        // A non-positive quit time never resumes a session.
        if (account.lastQuitAt <= 0) return false
        // The timeout is in minutes; 10 minutes allows a gap of 600_000 ms since the last quit.
        if (System.currentTimeMillis() - account.lastQuitAt > settings.sessionTimeoutMinutes * 60_000L) return false
        if (settings.sessionRequireSameUuid) {
            // No stored UUID -> never resume.
            val stored = account.uuid ?: return false
            // Compared ignoring case because the stored text may differ in case from
            // UUID.toString().
            if (!stored.equals(player.uniqueId.toString(), ignoreCase = true)) return false
        }
        return true
    }

    private fun canAutoLoginPremium(player: Player, account: Account): Boolean {
        // Real Mojang UUIDs are always version 4; "offline" ones are version 3.
        if (player.uniqueId.version() != 4) return false
        if (settings.premiumRequireVerifiedConnection && !plugin.forwarding.verified) return false
        // Only the bound UUID counts; a null UUID means no premium auto-login
        // for that account.
        val stored = account.uuid ?: return false
        return stored.equals(player.uniqueId.toString(), ignoreCase = true)
    }

    private fun startTwoFactor(player: Player, p: Pending, account: Account, passwordVerified: Boolean) {
        p.stage = Stage.TWO_FACTOR
        // The counter restarts here, so failed passwords do not use up the second-factor attempts.
        p.attempts = 0
        if (passwordVerified) msg.send(player, "login.password-ok")
        if (account.twoFactorMethod == "totp") {
            msg.send(player, "twofactor.prompt-totp")
        } else {
            msg.send(player, "twofactor.prompt-code", "method" to (account.twoFactorMethod ?: ""))
            plugin.twoFactor.sendLoginCode(player, account, p)
        }
    }

    /**
     * Moves a non-authenticated player to spawn. The stored (or current)
     * location is remembered and put back after successful authentication.
     * The current location is persisted only when the account has none yet.
     */
    private fun sendToSpawn(player: Player, p: Pending, account: Account?) {
        // The flag makes this a no-op after the first call for this Pending, so the return point
        // is recorded only once.
        if (!settings.teleportToSpawn || p.parkedAtSpawn) return
        p.parkedAtSpawn = true
        if (settings.returnToLastLocation) {
            val stored = account?.storedLocation(plugin.server)
            p.returnLocation = stored ?: player.location.clone()
            if (account != null && stored == null) {
                // Only when the account has no stored location yet, so an existing saved spot is
                // never replaced by the join position.
                account.rememberLocation(player.location)
                runAsync(plugin) {
                    try { plugin.database.updateLocation(account) } catch (t: Throwable) {
                        plugin.logger.severe("Could not store location of ${account.name}: $t")
                    }
                }
            }
        }
        // The teleport comes last; reading the location after it would record spawn instead.
        try { player.teleport(player.world.spawnLocation) } catch (_: Throwable) { /* best-effort */ }
    }

    /** Stores session + location (asynchronously) so the next join can resume. */
    fun handleQuit(player: Player) {
        awaiting2faSetup.remove(player.uniqueId)
        plugin.proxyBridge.forget(player)

        // finishAuth will never run for this connection, so the stash and the spawn parking are
        // undone here.
        val p = pending.remove(player.uniqueId)
        if (p != null) {
            plugin.invCache.restore(player)
            // Leaving the server should not leave the player stranded at spawn:
            // put the remembered location back.
            p.returnLocation?.let { loc -> try { player.teleport(loc) } catch (_: Throwable) { } }
        }

        // Only authenticated players store quit time, IP and location, so a connection that never
        // got past authentication can never create a resumable session.
        val account = authenticated.remove(player.uniqueId) ?: return
        val ip = ipOf(player)
        val now = System.currentTimeMillis()
        account.lastQuitAt = now
        account.lastIp = ip
        account.rememberLocation(player.location)
        runAsync(plugin) {
            try { plugin.database.updateQuit(account.nameLower, ip, now, account) } catch (t: Throwable) {
                plugin.logger.severe("Could not store session of ${account.name}: $t")
            }
        }
    }

    /**
     * Server shutdown commits live sessions so these players can resume them
     * on their next join.
     */
    fun saveSessionsOnShutdown() {
        if (authenticated.isEmpty()) return
        val now = System.currentTimeMillis()
        var saved = 0
        // Writes run inline, not through runAsync, so each one has finished before this method
        // returns. The try is per account, so one failure does not stop the others.
        for ((uuid, account) in authenticated) {
            try {
                val player = plugin.server.getPlayer(uuid)
                // The player may already be gone; then the last known IP is kept.
                val ip = if (player != null) ipOf(player) else account.lastIp
                player?.let { account.rememberLocation(it.location) }
                account.lastQuitAt = now
                account.lastIp = ip
                plugin.database.updateQuit(account.nameLower, ip, now, account)
                saved++
            } catch (t: Throwable) {
                plugin.logger.warning("Could not store the session of ${account.name} on shutdown: $t")
            }
        }
        // Cleared even for accounts whose write failed.
        authenticated.clear()
        if (saved > 0) plugin.logger.info("Stored $saved session(s) before shutdown.")
    }

    /** Treats all currently online players as freshly joined. */
    fun bootstrapOnlinePlayers() {
        // Each player goes back through handleJoin, which drops any authenticated entry, so
        // everyone authenticates again.
        for (player in plugin.server.onlinePlayers) handleJoin(player)
    }

    // -- commands --------------------------------------------------------

    fun handleRegister(player: Player, args: Array<String>) {
        val p = pending[player.uniqueId]
        if (p == null) { msg.send(player, "login.already-logged-in"); return }
        when (p.stage) {
            Stage.LOADING -> { msg.send(player, "error.busy"); return }
            Stage.LOGIN, Stage.TWO_FACTOR -> { msg.send(player, "register.already-registered"); return }
            Stage.REGISTER -> Unit
        }

        if (args.size < 2) { msg.send(player, "register.usage"); return }
        val password = args[0]
        if (password != args[1]) { msg.send(player, "register.mismatch"); return }
        PasswordRules.check(password, player.name, settings)?.let { rule ->
            msg.send(player, rule.key, *rule.repl); return
        }
        // The flag is set on the main thread and cleared in the finally block, so every exit path
        // re-enables the command, including the early return@runAsync cases.
        if (p.busy) { msg.send(player, "error.busy"); return }
        p.busy = true

        // Player data is read here on the main thread; the async block below only uses these
        // copies and the captured player reference inside runSync.
        val ip = ipOf(player) // read on the main thread
        val name = player.name
        val uuid = player.uniqueId.toString()
        runAsync(plugin) {
            // A cap of 0 or below disables the check. With a cap of 2, an IP that already has 2
            // registrations is refused.
            try {
                // IP cap on registrations (main config: max-accounts-per-ip).
                if (ip != null && settings.maxAccountsPerIp > 0 &&
                    plugin.database.countByRegisterIp(ip) >= settings.maxAccountsPerIp
                ) {
                    runSync(plugin) { if (player.isOnline) msg.send(player, "register.ip-limit") }
                    return@runAsync
                }
                // Checked again because the account can have been created elsewhere after the
                // join-time lookup put this player in REGISTER.
                if (plugin.database.find(name.lowercase()) != null) {
                    runSync(plugin) { if (player.isOnline) msg.send(player, "register.already-registered") }
                    return@runAsync
                }
                // Argon2id is expensive: this is why it runs on an async
                // thread. Parameters come from the config.
                val account = Account(
                    nameLower = name.lowercase(),
                    name = name,
                    uuid = uuid,
                    passwordHash = Passwords.hash(
                        password, settings.argonMemoryKib, settings.argonIterations, settings.argonParallelism
                    ),
                    registeredAt = System.currentTimeMillis(),
                    registerIp = ip
                )
                plugin.database.insert(account)
                runSync(plugin) {
                    if (!player.isOnline) return@runSync
                    msg.send(player, "register.success")
                    plugin.audit.record("REGISTER", name, "ip=${ip ?: "?"}")
                    // silent, because register.success was already sent just above.
                    finishAuth(player, account, sessionResume = false, silent = true)
                }
            } catch (t: Throwable) {
                plugin.logger.severe("Registration failed for $name: $t")
                runSync(plugin) { if (player.isOnline) msg.send(player, "error.database") }
            } finally {
                p.busy = false
            }
        }
    }

    fun handleLogin(player: Player, args: Array<String>) {
        val p = pending[player.uniqueId]
        if (p == null) { msg.send(player, "login.already-logged-in"); return }
        when (p.stage) {
            Stage.LOADING -> { msg.send(player, "error.busy"); return }
            Stage.REGISTER -> { msg.send(player, "login.not-registered"); return }
            Stage.TWO_FACTOR -> { msg.send(player, "twofactor.prompt-generic"); return }
            Stage.LOGIN -> Unit
        }

        if (args.isEmpty()) { msg.send(player, "login.usage"); return }
        // A LOGIN stage always has an account in the normal flow; a missing one is answered as
        // busy.
        val account = p.account ?: run { msg.send(player, "error.busy"); return }
        val password = args[0]
        val ip = ipOf(player)

        // Oversized passwords are rejected before Argon2id touches them
        // (main config: password-max-length, with a floor of 128).
        if (password.length > settings.passwordMaxLength.coerceAtLeast(128)) {
            // Oversized input counts as a wrong password, using up an attempt and an IP failure,
            // without any hashing. With password-max-length 64 the limit is still 128; with 256 it
            // is 256.
            onWrongPassword(player, p, account, ip); return
        }

        // Checked after the length test, so an oversized password counts as a failure even while a
        // verification is running.
        if (p.busy) { msg.send(player, "error.busy"); return }
        p.busy = true
        runAsync(plugin) { // argon2 verification + legacy hash upgrade: off-thread
            try {
                val ok = Passwords.verify(password, account.passwordHash)
                // Rehash legacy (imported) hashes as soon as the password is known.
                if (ok && Passwords.isLegacy(account.passwordHash)) {
                    // A failed upgrade is only logged: the login goes on, and the legacy hash
                    // stays in memory and in storage.
                    try {
                        val upgraded = Passwords.hash(
                            password, settings.argonMemoryKib, settings.argonIterations, settings.argonParallelism
                        )
                        plugin.database.updatePassword(account.nameLower, upgraded)
                        account.passwordHash = upgraded
                    } catch (t: Throwable) {
                        plugin.logger.severe("Could not upgrade imported hash of ${account.name}: $t")
                    }
                }
                runSync(plugin) {
                    if (!player.isOnline) return@runSync
                    // Failure accounting and kicks run on the main thread; attempts is not
                    // volatile and is only changed there.
                    if (!ok) { onWrongPassword(player, p, account, ip); return@runSync }
                    // Removes the whole entry for the IP, including any lockout time.
                    ip?.let { ipFailures.remove(it) } // success clears the rate-limit bucket
                    if (account.twoFactorMethod == null) {
                        finishAuth(player, account, sessionResume = false)
                    } else {
                        startTwoFactor(player, p, account, passwordVerified = true)
                    }
                }
            } finally {
                p.busy = false
            }
        }
    }

    /**
     * Records one failed credential attempt for [ip]. Returns true if that IP
     * is (now) locked out. Called for password and 2FA-code failures alike so
     * both factors share the bucket.
     * No-op (returns false) when [ip] is null or protection is disabled.
     */
    private fun registerIpFailure(ip: String?): Boolean {
        // A limit of 0 or below turns the IP bucket off, and a null address is never counted.
        if (ip == null || settings.maxAttemptsPerIp <= 0) return false
        val now = System.currentTimeMillis()
        // Kotlin's ConcurrentMap.getOrPut does not replace an existing value, so concurrent first
        // failures from one IP end up counting on the same object; the fields are then changed
        // only under its lock.
        val f = ipFailures.getOrPut(ip) { IpFailures(0, 0, 0) }
        synchronized(f) {
            // The window is measured from the previous failure, not the first. With 5 attempts and
            // 10 minutes, five failures each less than 10 minutes apart lock the IP, even if they
            // span an hour.
            if (now - f.lastFailAt > settings.ipLockoutMinutes * 60_000L) f.count = 0
            f.lastFailAt = now
            f.count++
            if (f.count >= settings.maxAttemptsPerIp) {
                // The count restarts at 0 on lockout, so after the lock expires the IP gets a full
                // new set of attempts.
                f.lockedUntil = now + settings.ipLockoutMinutes * 60_000L
                f.count = 0
                return true
            }
        }
        return false
    }

    /**
     * Shared brute-force accounting for credential failures that happen
     * outside this plugin's login flow: they feed the same per-IP bucket as
     * the join flow. Returns true if the IP is now locked out. Records an
     * audit line under [subject] (falls back to the player name) with the
     * given [event] tag.
     */
    fun onExternalAuthFailure(player: Player, event: String, subject: String?): Boolean {
        val ip = ipOf(player)
        val locked = registerIpFailure(ip)
        plugin.audit.record(event, subject ?: player.name, "ip=${ip ?: "?"}${if (locked) " ip-locked" else ""}")
        return locked
    }

    private fun onWrongPassword(player: Player, p: Pending, account: Account?, ip: String?) {
        p.attempts++
        val locked = registerIpFailure(ip)
        plugin.audit.record("LOGIN_FAIL", account?.name ?: player.name,
            "ip=${ip ?: "?"} attempt=${p.attempts}${if (locked) " ip-locked" else ""}")
        // With maxLoginAttempts 3 and a second failure, left is 1. The IP lock takes precedence
        // for the kick message.
        val left = settings.maxLoginAttempts - p.attempts
        if (locked || left <= 0) {
            player.kickPlayer(msg.raw(if (locked) "kick.ip-locked" else "kick.too-many-attempts",
                "minutes" to settings.ipLockoutMinutes.toString()))
            if (account != null && settings.alertFailedLogins &&
                (account.telegramChatId != null || account.discordId != null)) {
                plugin.alerts.send(account, msg.plain(
                    "alerts.failed-logins", "player" to account.name,
                    "server" to settings.issuer, "ip" to (ip ?: "?")))
            }
        } else {
            msg.send(player, "login.wrong-password", "left" to left.toString())
            if (settings.soundsEnabled) Sounds.error(player)
        }
    }

    fun handleTwoFactorCode(player: Player, code: String) {
        val p = pending[player.uniqueId]
        if (p == null || p.stage != Stage.TWO_FACTOR) {
            msg.send(player, "twofactor.not-awaiting"); return
        }
        val account = p.account ?: return
        // The TOTP path passes the code as typed; the channel codes are trimmed and must arrive
        // before codeExpiresAt.
        val ok = when (account.twoFactorMethod) {
            "totp" -> account.totpSecret?.let { Totp.verify(it, code) } ?: false
            "telegram", "discord" -> p.twoFactorCode == code.trim() && System.currentTimeMillis() < p.codeExpiresAt
            else -> false
        }
        // Recovery route: a one-time backup code also opens the account.
        val backupLeft = if (ok) -1 else plugin.twoFactor.consumeBackupCode(account, code)
        // ok short-circuits the backup-code check, so a valid primary code never consumes a backup
        // code. A non-negative result means one was consumed, and its value is the number left.
        val granted = ok || backupLeft >= 0
        val ip = ipOf(player)
        if (granted) {
            p.twoFactorCode = null
            if (backupLeft >= 0) msg.send(player, "twofactor.backup-used", "left" to backupLeft.toString())
            plugin.audit.record("2FA_OK", account.name,
                "ip=${ip ?: "?"}${if (backupLeft >= 0) " via=backup-code left=$backupLeft" else ""}")
            finishAuth(player, account, sessionResume = false)
        } else {
            p.attempts++
            // Same per-IP bucket as the password stage.
            val locked = registerIpFailure(ip)
            plugin.audit.record("2FA_FAIL", account.name,
                "ip=${ip ?: "?"} attempt=${p.attempts}${if (locked) " ip-locked" else ""}")
            if (locked) {
                player.kickPlayer(msg.raw("kick.ip-locked",
                    "minutes" to settings.ipLockoutMinutes.toString()))
            } else if (p.attempts >= settings.maxLoginAttempts) {
                player.kickPlayer(msg.raw("kick.too-many-attempts"))
            } else {
                msg.send(player, "twofactor.wrong-code")
                if (settings.soundsEnabled) Sounds.error(player)
            }
        }
    }

    /** A login request approved through the second factor channel, instead of a typed code. */
    fun approveTwoFactorLogin(playerId: UUID) {
        val player = plugin.server.getPlayer(playerId) ?: return
        val p = pending[playerId] ?: return
        if (p.stage != Stage.TWO_FACTOR) return
        val account = p.account ?: return
        p.twoFactorCode = null
        finishAuth(player, account, sessionResume = false)
    }

    fun denyTwoFactorLogin(playerId: UUID) {
        val player = plugin.server.getPlayer(playerId) ?: return
        val p = pending[playerId] ?: return
        if (p.stage != Stage.TWO_FACTOR) return
        p.twoFactorCode = null
        player.kickPlayer(msg.raw("kick.login-denied"))
    }

    fun resendCode(player: Player) {
        val p = pending[player.uniqueId]
        val account = p?.account
        if (p == null || p.stage != Stage.TWO_FACTOR || account == null) {
            msg.send(player, "twofactor.not-awaiting"); return
        }
        val method = account.twoFactorMethod
        if (method == null || method == "totp") {
            msg.send(player, "twofactor.not-awaiting"); return
        }
        plugin.twoFactor.sendLoginCode(player, account, p)
    }

    /**
     * Called when a player completes a password recovery with a new password.
     * It is validated like /changepassword, then the remaining authentication
     * steps continue.
     */
    fun completeRecovery(player: Player, p: Pending, newPass: String) {
        // Recovery only applies to the same Pending, still at the password stage.
        if (pending[player.uniqueId] !== p || p.stage != Stage.LOGIN) return
        val account = p.account ?: return
        PasswordRules.check(newPass, player.name, settings)?.let { rule ->
            msg.send(player, rule.key, *rule.repl); return
        }
        if (p.busy) { msg.send(player, "error.busy"); return }
        p.busy = true
        runAsync(plugin) {
            try {
                val hash = Passwords.hash(newPass, settings.argonMemoryKib, settings.argonIterations, settings.argonParallelism)
                plugin.database.updatePassword(account.nameLower, hash)
                account.passwordHash = hash
                if (settings.alertPasswordChanged && (account.telegramChatId != null || account.discordId != null)) {
                    plugin.alerts.send(account, msg.plain(
                        "alerts.password-changed", "player" to account.name, "server" to settings.issuer))
                }
                runSync(plugin) {
                    if (!player.isOnline) return@runSync
                    msg.send(player, "email.recovered")
                    plugin.audit.record("PASSWORD_RESET_BY_EMAIL", account.name, "ip=${ipOf(player) ?: "?"}")
                    if (account.twoFactorMethod == null) {
                        finishAuth(player, account, sessionResume = false, silent = true)
                    } else {
                        // An email reset replaces the password step only; an account with 2FA
                        // still has to pass the second factor.
                        startTwoFactor(player, p, account, passwordVerified = false)
                    }
                }
            } catch (t: Throwable) {
                plugin.logger.severe("Recovery password reset failed for ${account.name}: $t")
                runSync(plugin) { if (player.isOnline) msg.send(player, "error.database") }
            } finally {
                p.busy = false
            }
        }
    }

    // -- authentication completion --------------------------------------

    private fun finishAuth(player: Player, account: Account, sessionResume: Boolean, silent: Boolean = false) {
        // Removing the Pending is the gate. A second completion for the same connection (a typed
        // code plus an approval, or an admin force-login racing a password) finds nothing and
        // returns, so this body runs at most once per Pending.
        val p = pending.remove(player.uniqueId) ?: return
        // Pending is removed before protection is lifted, so the next-tick blindness scheduled by
        // applyBlindness sees isPending false and skips the player.
        authenticated[player.uniqueId] = account
        removeProtection(player)

        // Put the player back where they were before being parked at spawn.
        p.returnLocation?.let { loc -> try { player.teleport(loc) } catch (_: Throwable) { } }

        val ip = ipOf(player)
        // Computed before lastIp is overwritten below; moving the assignment above this line would
        // make it always false. A session resume already required the same IP, and a first login
        // with no stored IP is not called new.
        val newIp = !sessionResume && account.lastIp != null && ip != null && ip != account.lastIp
        val name = player.name
        val uuid = player.uniqueId.toString()
        // Stores the current capitalization of the name on the account.
        account.name = name
        account.lastIp = ip
        account.lastLoginAt = System.currentTimeMillis()
        // The login is stored with the current name and UUID.
        runAsync(plugin) {
            try {
                // updateLogin (with name/uuid), not updateQuit: the current
                // name and uuid are stored with the login.
                plugin.database.updateLogin(account.nameLower, name, uuid, ip, account.lastLoginAt)
            } catch (t: Throwable) { plugin.logger.severe("Could not store login of $name: $t") }
        }

        plugin.audit.record("LOGIN_OK", name,
            "ip=${ip ?: "?"}${if (newIp) " new-ip" else ""}${if (sessionResume) " session" else ""} 2fa=${account.twoFactorMethod ?: "none"}")

        if (!silent) {
            if (!sessionResume) msg.send(player, "login.success")
            else if (settings.sessionResumedChat) msg.send(player, "session.resumed")
        }
        if (settings.useTitles) {
            if (sessionResume) {
                if (settings.titleSessionResumed)
                    Titles.send(player, msg.raw("title.session"), msg.raw("title.session-sub"))
            } else if (settings.titleWelcome) {
                Titles.send(player, msg.raw("title.welcome"), "")
            }
        }
        if (settings.soundsEnabled) Sounds.success(player)

        // Message of the day, sent after a configurable delay.
        if (settings.motdEnabled) sendMotdLater(player)

        // Alert security contacts about logins from a new address.
        if (newIp && settings.alertNewIp && (account.telegramChatId != null || account.discordId != null)) {
            plugin.alerts.send(account, msg.plain(
                "alerts.new-ip", "player" to name, "ip" to (ip ?: "?"), "server" to settings.issuer))
        }

        // Require 2FA for privileged accounts.
        if (account.twoFactorMethod == null && requires2fa(player) &&
            (plugin.settings.totpEnabled || plugin.discord.enabled || plugin.telegram.enabled)
        ) {
            // Added only if at least one 2FA method is available to enroll in.
            awaiting2faSetup.add(player.uniqueId)
            msg.send(player, "twofactor.required")
        }
        // Announce the login to the proxy.
        plugin.proxyBridge.announceWithRetry(player)
    }

    /**
     * && binds tighter than ||: ops need 2FA only when require2faOps is set, while the permission
     * applies on its own.
     */
    private fun requires2fa(player: Player): Boolean =
        plugin.settings.require2faOps && player.isOp ||
            player.hasPermission("pelvavel.require2fa")

    /** Called when a player enrolls 2FA: clears the no-longer-needed block. */
    fun onTwoFactorEnabled(player: Player) {
        if (awaiting2faSetup.remove(player.uniqueId)) {
            msg.send(player, "twofactor.required-done")
            plugin.proxyBridge.announceWithRetry(player)
        }
    }

    /** Drops the player back to the login stage. */
    fun logout(player: Player) {
        val account = authenticated.remove(player.uniqueId) ?: run {
            msg.send(player, "error.not-logged-in"); return
        }
        awaiting2faSetup.remove(player.uniqueId)
        plugin.proxyBridge.announce(player)
        account.rememberLocation(player.location)
        runAsync(plugin) {
            // Logout passes a null IP and a quit time of 0.
            try { plugin.database.updateQuit(account.nameLower, null, 0, account) } catch (t: Throwable) {
                plugin.logger.severe("Could not store logout of ${account.name}: $t")
            }
        }
        // The new Pending starts directly at LOGIN with the already loaded account, so no database
        // lookup runs; joinedAt is now, so the login timeout starts over.
        val p = Pending(Stage.LOGIN)
        p.account = account
        pending[player.uniqueId] = p
        applyProtection(player)
        // Park the logged-out player at spawn; they are returned to their
        // previous spot once they log back in.
        if (settings.teleportToSpawn) {
            // Set directly instead of going through sendToSpawn, so the return point is the
            // current position rather than any stored location.
            p.parkedAtSpawn = true
            if (settings.returnToLastLocation) p.returnLocation = player.location.clone()
            try { player.teleport(player.world.spawnLocation) } catch (_: Throwable) { }
        }
        msg.send(player, "logout.success")
    }

    /**
     * Gates a destructive command (/unregister, /changepassword) behind the
     * account password. The verification is rate-limited per account.
     *  - [wrongKey]: language key sent on a wrong password,
     *  - [onVerified]: runs OFF-THREAD (e.g. the database write).
     */
    fun verifySensitive(
        player: Player,
        account: Account,
        password: String,
        wrongKey: String,
        onVerified: () -> Unit,
    ) {
        // Rate limit: too many recent failures blocks any further attempt.
        val f = sensitiveFailures[account.nameLower]
        // The block is checked before the busy flag, so a blocked account never starts a hash
        // verification.
        if (f != null && f.blockedUntil > System.currentTimeMillis()) {
            msg.send(player, "error.verify-locked"); return
        }
        // add returns false while a check for this player is still running, so only one
        // verification per player is in flight.
        if (!sensitiveBusy.add(player.uniqueId)) { msg.send(player, "error.busy"); return }
        runAsync(plugin) {
            try {
                if (Passwords.verify(password, account.passwordHash)) {
                    sensitiveFailures.remove(account.nameLower)
                    // onVerified runs on the async thread inside the try, so the busy flag is
                    // cleared only after its database write has finished.
                    onVerified()
                } else {
                    onSensitiveFailure(account)
                    runSync(plugin) {
                        if (!player.isOnline) return@runSync
                        msg.send(player, wrongKey)
                        if (settings.soundsEnabled) Sounds.error(player)
                    }
                }
            } finally {
                sensitiveBusy.remove(player.uniqueId)
            }
        }
    }

    /** Records one failed sensitive-command verification; blocks the account
     *  (and optionally alerts its contacts) once the threshold is reached. */
    private fun onSensitiveFailure(account: Account) {
        val now = System.currentTimeMillis()
        // Keyed by account name, so the counter follows the account across IPs. It reuses the
        // login settings: with 3 attempts and 10 minutes, three failures block the account for 10
        // minutes.
        val f = sensitiveFailures.getOrPut(account.nameLower) { SensitiveFailures(0, 0, 0) }
        var block = false
        synchronized(f) {
            // Reuse the login pacing: same window, same attempt threshold.
            if (now - f.lastFailAt > settings.ipLockoutMinutes * 60_000L) f.count = 0
            f.lastFailAt = now
            f.count++
            if (f.count >= settings.maxLoginAttempts) {
                f.blockedUntil = now + settings.ipLockoutMinutes * 60_000L
                f.count = 0
                block = true
            }
        }
        // The alert is sent after the lock is released.
        if (block && settings.alertFailedLogins &&
            (account.telegramChatId != null || account.discordId != null)) {
            plugin.alerts.send(account, msg.plain(
                "alerts.failed-logins", "player" to account.name,
                "server" to settings.issuer, "ip" to (account.lastIp ?: "?")))
        }
    }

    private class SensitiveFailures(var count: Int, var blockedUntil: Long, var lastFailAt: Long)

    fun changePassword(player: Player, old: String, new: String) {
        val account = authenticated[player.uniqueId] ?: run {
            msg.send(player, "error.not-logged-in"); return
        }
        // Cheap pre-checks on the main thread; the expensive argon2 verify and
        // the write run inside verifySensitive (off-thread, rate-limited).
        PasswordRules.check(new, player.name, settings)?.let { rule ->
            msg.send(player, rule.key, *rule.repl); return
        }
        verifySensitive(player, account, old, "changepassword.wrong-password") {
            // Hashing happens only after the old password has been verified.
            val hash = Passwords.hash(new, settings.argonMemoryKib, settings.argonIterations, settings.argonParallelism)
            try { plugin.database.updatePassword(account.nameLower, hash) } catch (t: Throwable) {
                plugin.logger.severe("Could not change password of ${account.name}: $t")
                runSync(plugin) { if (player.isOnline) msg.send(player, "error.database") }
                return@verifySensitive
            }
            // The in-memory hash changes only after the write succeeds, so a failed write leaves
            // the old password valid both in memory and in storage.
            account.passwordHash = hash
            if (settings.alertPasswordChanged && (account.telegramChatId != null || account.discordId != null)) {
                plugin.alerts.send(account, msg.plain(
                    "alerts.password-changed", "player" to account.name, "server" to settings.issuer))
            }
            plugin.audit.record("PASSWORD_CHANGED", account.name, "ip=${account.lastIp ?: "?"}")
            runSync(plugin) { if (player.isOnline) msg.send(player, "changepassword.success") }
        }
    }

    fun unregister(player: Player, password: String) {
        val account = authenticated[player.uniqueId] ?: run {
            msg.send(player, "error.not-logged-in"); return
        }
        verifySensitive(player, account, password, "changepassword.wrong-password") {
            try { plugin.database.delete(account.nameLower) } catch (t: Throwable) {
                plugin.logger.severe("Could not unregister ${account.name}: $t")
                runSync(plugin) { if (player.isOnline) msg.send(player, "error.database") }
                return@verifySensitive
            }
            plugin.audit.record("UNREGISTER_SELF", account.name, "ip=${account.lastIp ?: "?"}")
            runSync(plugin) {
                // The account leaves the authenticated map before the kick, so the quit handling
                // that the kick triggers finds no account and writes no session for the deleted
                // row.
                authenticated.remove(player.uniqueId)
                if (player.isOnline) player.kickPlayer(msg.raw("kick.unregistered"))
            }
        }
    }

    /** Skips authentication for an in-game pending player with an account. */
    fun adminForceLogin(sender: CommandSender, target: Player) {
        // There is no stage check, so this also skips a pending second factor. LOADING and
        // REGISTER have no account and are refused.
        val p = pending[target.uniqueId]
        if (p == null) { msg.send(sender, "admin.already-logged-in"); return }
        val account = p.account
        if (account == null) { msg.send(sender, "admin.not-registered"); return }
        plugin.audit.record("ADMIN_FORCELOGIN", account.name, "by=${sender.name}")
        finishAuth(target, account, sessionResume = false)
        msg.send(sender, "admin.forced", "player" to target.name)
    }

    /**
     * Clears the 2FA of an account by name. Async: lookup + write go through
     * the database, then an online session is updated too.
     */
    fun adminResetTwoFactor(sender: CommandSender, targetName: String) {
        val nameLower = targetName.lowercase()
        runAsync(plugin) {
            val account = try { plugin.database.find(nameLower) } catch (t: Throwable) {
                runSync(plugin) { msg.send(sender, "error.database") }
                return@runAsync
            }
            if (account == null) { runSync(plugin) { msg.send(sender, "admin.player-not-found") }; return@runAsync }
            if (account.twoFactorMethod == null) {
                runSync(plugin) { msg.send(sender, "admin.2fa-not-enabled", "player" to account.name) }
                return@runAsync
            }
            // Kept for the audit line before the fields are cleared.
            val previous = account.twoFactorMethod
            account.twoFactorMethod = null
            account.totpSecret = null
            account.discordId = null
            account.telegramChatId = null
            account.backupCodes = null
            try { plugin.database.updateTwoFactor(account) } catch (t: Throwable) {
                plugin.logger.severe("Could not reset 2FA of ${account.name}: $t")
                runSync(plugin) { msg.send(sender, "error.database") }
                return@runAsync
            }
            plugin.audit.record("ADMIN_2FA_RESET", account.name, "by=${sender.name} was=$previous")
            // The online player is looked up by the stored name, and only an authenticated session
            // is changed.
            runSync(plugin) {
                // Mirror the cleared fields onto the authenticated session
                // too, so the next updateQuit cannot re-store them.
                plugin.server.getPlayerExact(account.name)?.let { online ->
                    authenticated[online.uniqueId]?.let { a ->
                        a.twoFactorMethod = null
                        a.totpSecret = null
                        a.discordId = null
                        a.telegramChatId = null
                        a.backupCodes = null
                    }
                }
                msg.send(sender, "admin.2fa-reset", "player" to account.name)
            }
        }
    }

    /**
     * Deletes an account by name without needing the target's password.
     * Async: lookup + delete go through the database, then the (optionally
     * online) player is kicked.
     */
    fun adminUnregister(sender: CommandSender, targetName: String) {
        val nameLower = targetName.lowercase()
        runAsync(plugin) {
            val account = try { plugin.database.find(nameLower) } catch (t: Throwable) {
                runSync(plugin) { msg.send(sender, "error.database") }
                return@runAsync
            }
            if (account == null) { runSync(plugin) { msg.send(sender, "admin.player-not-found") }; return@runAsync }
            try { plugin.database.delete(nameLower) } catch (t: Throwable) {
                runSync(plugin) { msg.send(sender, "error.database") }
                return@runAsync
            }
            plugin.audit.record("ADMIN_UNREGISTER", account.name, "by=${sender.name}")
            runSync(plugin) {
                // The kick targets the name as typed, matched exactly.
                plugin.server.getPlayerExact(targetName)?.kickPlayer(msg.raw("kick.unregistered"))
                msg.send(sender, "admin.unregistered", "player" to account.name)
            }
        }
    }

    /** Registration metadata of an account, without exposing secrets. */
    fun adminInfo(sender: CommandSender, targetName: String) {
        val nameLower = targetName.lowercase()
        runAsync(plugin) {
            val account = try { plugin.database.find(nameLower) } catch (t: Throwable) {
                runSync(plugin) { msg.send(sender, "error.database") }
                return@runAsync
            }
            runSync(plugin) {
                if (account == null) { msg.send(sender, "admin.player-not-found"); return@runSync }
                val df = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm")
                msg.send(sender, "admin.info",
                    "player" to account.name,
                    "registered" to df.format(java.util.Date(account.registeredAt)),
                    "lastlogin" to if (account.lastLoginAt > 0) df.format(java.util.Date(account.lastLoginAt)) else "never",
                    "ip" to (account.lastIp ?: "unknown"),
                    "method" to (account.twoFactorMethod ?: "none"))
            }
        }
    }

    // -- timeout + reminder task ------------------------------------------

    fun startTask() {
        // 20 ticks is one second at the normal tick rate; the first run comes one second after
        // start.
        plugin.server.scheduler.runTaskTimer(plugin, Runnable {
            val now = System.currentTimeMillis()
            // ConcurrentHashMap iteration is weakly consistent, so tick may remove entries
            // (directly, or through the quit that a kick triggers) without breaking this loop.
            for ((uuid, p) in pending) {
                try { tick(now, uuid, p) } catch (t: Throwable) {
                    plugin.logger.severe("Login timer failed for $uuid: $t")
                }
            }
            // Outside the per-player loop: if a per-player tick throws, the
            // cleanup of preloads/ipFailures/sensitiveFailures must still run.
            try { cleanupStale(now) } catch (t: Throwable) {
                plugin.logger.warning("Login timer cleanup failed: $t")
            }
        }, 20L, 20L)
    }

    private fun tick(now: Long, uuid: UUID, p: Pending) {
        // A player no longer on the server has their Pending removed here.
        val player = plugin.server.getPlayer(uuid) ?: run { pending.remove(uuid); return }
        if (settings.blindness) blind(player) // re-assert, cheap and harmless

        val elapsed = now - p.joinedAt
        // LOADING has a fixed 15-second limit, separate from the login timeout, and gets no
        // countdown or reminders.
        if (p.stage == Stage.LOADING) {
            // A stuck database load must not leave a player frozen forever.
            if (elapsed > 15_000L) player.kickPlayer(msg.raw("kick.database-error"))
            return
        }
        // With a timeout of 60 s the kick comes once more than 60_000 ms have passed since
        // joinedAt.
        if (elapsed > settings.loginTimeoutSeconds * 1000L) {
            player.kickPlayer(msg.raw("kick.timeout")); return
        }
        if (settings.loginCountdown) {
            // Integer division rounds down: 60 s timeout and 42_500 ms elapsed show 17.
            val left = ((settings.loginTimeoutSeconds * 1000L - elapsed) / 1000L).coerceAtLeast(0L)
            Chat.actionBar(player, msg.raw("login.countdown", "seconds" to left.toString()))
        }
        // lastReminderAt starts at joinedAt, so the first reminder comes one full interval after
        // joining.
        if (now - p.lastReminderAt >= settings.reminderIntervalSeconds * 1000L) {
            p.lastReminderAt = now
            when (p.stage) {
                Stage.LOADING -> Unit
                Stage.LOGIN -> msg.send(player, "login.reminder")
                Stage.TWO_FACTOR -> msg.send(player, "twofactor.reminder")
                Stage.REGISTER -> msg.send(player, "register.reminder")
            }
        }
    }

    // Called once per second from the main task; keeps the short-lived
    // per-action maps bounded.
    private fun cleanupStale(now: Long) {
        // Preloads live 60 seconds; one that no join picks up is dropped after that.
        preloads.entries.removeIf { now - it.value.at > 60_000L }
        // An entry is dropped only once its lock has expired and its last failure is outside the
        // window, so a counter still inside its window is never forgotten early.
        ipFailures.entries.removeIf { it.value.lockedUntil < now &&
            now - it.value.lastFailAt > settings.ipLockoutMinutes * 60_000L }
        sensitiveFailures.entries.removeIf { it.value.blockedUntil < now &&
            now - it.value.lastFailAt > settings.ipLockoutMinutes * 60_000L }
    }

    // -- protections ---------------------------------------------------

    private fun applyProtection(player: Player) {
        // Stash the inventory and apply blindness.
        plugin.invCache.stash(player)
        applyBlindness(player)
    }

    /**
     * Applies blindness to a pending player: once now and once more on the
     * next tick. The timer task re-applies it every second anyway.
     */
    fun applyBlindness(player: Player) {
        if (!settings.blindness) return
        blind(player)
        try {
            // Scheduling failures are ignored; the timer still re-applies the effect.
            plugin.server.scheduler.runTask(plugin, Runnable {
                // Checked again because the player may have authenticated before the next tick,
                // for example through a preload plus a session resume inside handleJoin.
                if (player.isOnline && isPending(player)) blind(player)
            })
        } catch (_: Throwable) { /* best-effort */ }
    }

    private fun blind(player: Player) {
        try {
            // Amplifier 0 is the lowest level; the two false flags turn off the ambient style and
            // the particles.
            player.addPotionEffect(
                PotionEffect(PotionEffectType.BLINDNESS, BLINDNESS_TICKS, 0, false, false),
                true // force-overwrite the previous instance
            )
        } catch (_: Throwable) { /* best-effort */ }
    }

    /**
     * Restores the stash taken by applyProtection.
     */
    private fun removeProtection(player: Player) {
        plugin.invCache.restore(player)
        try { player.removePotionEffect(PotionEffectType.BLINDNESS) } catch (_: Throwable) { /* ignore */ }
    }

    private fun ipOf(player: Player): String? = try {
        // The address can be null; a null IP disables session resume, the IP bucket and the per-IP
        // registration cap for that player.
        player.address?.address?.hostAddress
    } catch (t: Throwable) {
        null
    }

    private class IpFailures(var count: Int, var lockedUntil: Long, var lastFailAt: Long)
}
