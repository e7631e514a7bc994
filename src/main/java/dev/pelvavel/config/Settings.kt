/*
 * Reads settings from the plugin's Bukkit configuration once, while a Settings is being
 * constructed, and exposes each one as a read-only property with a default for a missing key.
 * Numeric values are clamped into fixed ranges, and string choices are normalized to a small set
 * of upper- or lower-case tokens. The table prefix, username regex and JDBC parameter string are
 * checked, and a warning is logged when a value is replaced or dropped. Properties initialize top
 * to bottom, so each one can use the config handle, the logger and any property declared above it.
 */
package dev.pelvavel.config

import dev.pelvavel.PelvaVel
import org.bukkit.configuration.file.FileConfiguration

/**
 * A typed, immutable view over `config.yml`.
 */
class Settings(plugin: PelvaVel) {

    /**
     * Captured once, and every property below is computed from it during construction, so later
     * edits to the loaded configuration do not change an existing Settings instance.
     */
    private val c: FileConfiguration = plugin.config
    private val log = plugin.logger

    // ---- locale ----
    val language: String = run {
        // The check ignores case: "RU" becomes "ru", while any other value, such as "de", or a
        // missing key falls back to "en".
        val lang = (c.getString("language") ?: "en").lowercase()
        if (lang == "ru") "ru" else "en"
    }

    // ---- storage ----
    val storageType: String = (c.getString("storage.type") ?: "SQLITE").uppercase()
    val backupEnabled = c.getBoolean("storage.backup.enabled", true)
    /**
     * Zero or negative values for the interval and the keep count are raised to 1, so an interval
     * of 0 becomes 1 hour.
     */
    val backupIntervalHours = c.getInt("storage.backup.interval-hours", 24).coerceAtLeast(1)
    val backupKeep = c.getInt("storage.backup.keep", 7).coerceAtLeast(1)

    /**
     * Prefix for the plugin's database tables. Validated against an identifier-safe pattern so it
     * can be safely spliced into SQL statements - anything else falls back to the safe default.
     */
    val tablePrefix: String = run {
        // Only up to 32 letters, digits and underscores match, so "my-prefix" fails on the dash
        // and is replaced by the default with a warning. The pattern also accepts zero characters.
        val raw = c.getString("storage.table-prefix") ?: "lp_"
        if (raw.matches(TABLE_PREFIX)) raw else {
            log.warning("storage.table-prefix \"$raw\" is not a valid SQL identifier - falling back to \"lp_\".")
            "lp_"
        }
    }

    val mysqlHost: String = c.getString("storage.mysql.host") ?: "localhost"
    val mysqlPort = c.getInt("storage.mysql.port", 3306)
    val mysqlDatabase: String = c.getString("storage.mysql.database") ?: "minecraft"
    val mysqlUsername: String = c.getString("storage.mysql.username") ?: "root"
    /**
     * A missing password becomes an empty string rather than null.
     */
    val mysqlPassword: String = c.getString("storage.mysql.password") ?: ""

    /**
     * JDBC parameters, cleaned of keys that would turn a config-string into code- or file-reading
     * on the server (Connector/J's `allowLoadLocalInfile`, interceptors, ...). The default is
     * `?useSSL=false`.
     */
    val mysqlParams: String = sanitizeJdbcParams(c.getString("storage.mysql.jdbc-params") ?: "?useSSL=false")

    // ---- security: passwords ----
    val passwordMinLength = c.getInt("security.password.min-length", 10).coerceIn(6, 128)
    /**
     * This depends on passwordMinLength being initialized first, which holds because it is
     * declared above. Its clamped range of 6..128 keeps this range non-empty, so with min-length
     * 20 and max-length 12 the maximum becomes 20.
     */
    val passwordMaxLength = c.getInt("security.password.max-length", 128)
        .coerceIn(passwordMinLength, 256)
    val passphraseLength = c.getInt("security.password.passphrase-length", 16).coerceAtLeast(12)
    /**
     * Memory is clamped to 1,024..1,048,576 KiB, which is 1 MiB to 1 GiB, and the default of
     * 19,456 KiB is 19 MiB.
     */
    val argonMemoryKib = c.getInt("security.password.argon2.memory-kib", 19_456).coerceIn(1_024, 1_048_576)
    val argonIterations = c.getInt("security.password.argon2.iterations", 2).coerceIn(1, 100)
    val argonParallelism = c.getInt("security.password.argon2.parallelism", 1).coerceIn(1, 16)
    /**
     * The set combines the optional built-in list with the extra entries lowercased, so "Hunter2"
     * is stored as "hunter2". Duplicates between the two sources collapse into one entry.
     */
    val deniedPasswords: Set<String> = buildSet {
        if (c.getBoolean("security.password.deny-common-passwords", true)) addAll(COMMON_PASSWORDS)
        for (entry in c.getStringList("security.password.extra-denied-passwords")) add(entry.lowercase())
    }
    val requireUppercase = c.getBoolean("security.password.require-uppercase", false)
    val requireSymbol = c.getBoolean("security.password.require-symbol", false)
    val blockSequences = c.getBoolean("security.password.block-sequences", true)

    // ---- security: login flow ----
    val maxLoginAttempts = c.getInt("security.login.max-attempts", 3).coerceAtLeast(1)
    /**
     * Floors keep the timeout at 10 seconds or more and reminders at least 2 seconds apart.
     */
    val loginTimeoutSeconds = c.getInt("security.login.timeout-seconds", 60).coerceAtLeast(10)
    val reminderIntervalSeconds = c.getInt("security.login.reminder-interval-seconds", 10).coerceAtLeast(2)
    val loginCountdown = c.getBoolean("security.login.countdown-in-actionbar", true)

    // ---- security: brute force & bots ----
    val maxAttemptsPerIp = c.getInt("security.brute-force.max-attempts-per-ip", 6)
    val ipLockoutMinutes = c.getInt("security.brute-force.lockout-minutes", 10).coerceAtLeast(1)
    val antibotEnabled = c.getBoolean("security.antibot.enabled", true)
    /**
     * The join limits are raised to at least 1, and the lockdown to at least 10 seconds.
     */
    val antibotMaxJoinsPer10s = c.getInt("security.antibot.max-joins-per-10s", 12).coerceAtLeast(1)
    val antibotLockdownSeconds = c.getInt("security.antibot.lockdown-seconds", 120).coerceAtLeast(10)
    val antibotMaxJoinsPerIpPer10s = c.getInt("security.antibot.max-joins-per-ip-per-10s", 4).coerceAtLeast(1)
    val antibotMaxOnlinePerIp = c.getInt("security.antibot.max-online-per-ip", 3)

    /** Country filter mode: OFF, WHITELIST or BLACKLIST. */
    val countryFilterMode = when ((c.getString("security.country-filter.mode") ?: "OFF").uppercase()) {
        "WHITELIST" -> "WHITELIST"
        "BLACKLIST" -> "BLACKLIST"
        else -> "OFF"
    }
    /**
     * Entries are trimmed and upper-cased, so " ru" becomes "RU".
     */
    val countryFilterCountries: Set<String> = c.getStringList("security.country-filter.countries")
        .map { it.trim().uppercase() }.toSet()
    /**
     * Only "DENY", in any case, selects deny, and a missing key defaults to it. Every other
     * string, including a misspelling, selects "ALLOW".
     */
    val countryFilterFailureMode = when ((c.getString("security.country-filter.on-lookup-failure") ?: "DENY").uppercase()) {
        "DENY" -> "DENY"
        else -> "ALLOW"
    }
    val countryFilterApiUrl: String = c.getString("security.country-filter.api-url") ?: "https://api.country.is/%ip%"

    val maxAccountsPerIp = c.getInt("security.max-accounts-per-ip", 2)

    // ---- security: hardening ----
    val hideAuthCommands = c.getBoolean("security.hide-auth-commands-from-console", true)
    val kickOnWrongCase = c.getBoolean("security.kick-on-wrong-username-case", true)
    val blockDuplicateNames = c.getBoolean("security.block-duplicate-names", true)
    val kickOnUuidMismatch = c.getBoolean("security.kick-on-uuid-mismatch", false)
    /**
     * runCatching absorbs the exception thrown for an invalid pattern, such as an unbalanced "[",
     * and the default pattern of 3 to 16 letters, digits or underscores is compiled instead.
     */
    val usernamePattern: Regex = runCatching {
        Regex(c.getString("security.username-regex") ?: "[a-zA-Z0-9_]{3,16}")
    }.getOrElse {
        log.warning("security.username-regex is not a valid pattern - using the default.")
        Regex("[a-zA-Z0-9_]{3,16}")
    }
    val auditEnabled = c.getBoolean("security.audit-log", true)
    val proxyBridge = c.getBoolean("proxy.bridge", true)

    // ---- sessions & feedback ----
    val sessionsEnabled = c.getBoolean("session.enabled", false)
    /**
     * Clamped to 1..1,440 minutes, which is at most one day.
     */
    val sessionTimeoutMinutes = c.getInt("session.timeout-minutes", 5).coerceIn(1, 1_440)
    val sessionRequireSameUuid = c.getBoolean("session.require-same-uuid", true)
    val soundsEnabled = c.getBoolean("sounds.enabled", true)

    // ---- protection while unauthenticated ----
    val blindness = c.getBoolean("protection.blindness", true)
    val hideChat = c.getBoolean("protection.hide-chat", true)
    val protectInventory = c.getBoolean("protection.protect-inventory", true)
    val teleportToSpawn = c.getBoolean("protection.teleport-to-spawn", true)
    val returnToLastLocation = c.getBoolean("protection.return-to-last-location", true)
    val useTitles = c.getBoolean("protection.use-titles", true)
    val titleRegisterPrompt = c.getBoolean("protection.titles.register-prompt", true)
    val titleLoginPrompt = c.getBoolean("protection.titles.login-prompt", true)
    val titleWelcome = c.getBoolean("protection.titles.welcome", true)
    val titleSessionResumed = c.getBoolean("protection.titles.session-resumed", true)
    val sessionResumedChat = c.getBoolean("protection.session-resumed-chat", true)
    /**
     * Entries are lowercased before the leading slash is removed, so "/Login" and "login" both
     * become "login" and collapse into one set entry.
     */
    val allowedCommands: Set<String> =
        c.getStringList("protection.allowed-commands").map { it.lowercase().removePrefix("/") }.toSet()
    val motdEnabled = c.getBoolean("protection.motd.enabled", true)
    /**
     * This is read as a double, so a fractional delay such as 0.5 is kept as written.
     */
    val motdDelaySeconds = c.getDouble("protection.motd.delay-seconds", 2.0)

    // ---- two-factor ----
    val issuer: String = c.getString("two-factor.issuer") ?: "Minecraft Server"
    /** How long (seconds) a verification code stays valid. */
    val codeExpirySeconds = c.getInt("two-factor.code-expiry-seconds", 300).coerceAtLeast(30)
    val totpEnabled = c.getBoolean("two-factor.totp.enabled", true)
    val giveQrMap = c.getBoolean("two-factor.totp.give-qr-map", true)
    val discordEnabled = c.getBoolean("two-factor.discord.enabled", false)
    /**
     * The bot tokens here, like the Telegram ones below, default to empty strings when the key is
     * missing.
     */
    val discordToken = c.getString("two-factor.discord.bot-token") ?: ""
    val telegramEnabled = c.getBoolean("two-factor.telegram.enabled", false)
    val telegramToken = c.getString("two-factor.telegram.bot-token") ?: ""
    val telegramBotUsername: String = c.getString("two-factor.telegram.bot-username") ?: ""
    /** Whether a Telegram login can be approved with a single tap. */
    val telegramOneTap = c.getBoolean("two-factor.telegram.one-tap-approve", true)
    val require2faOps = c.getBoolean("two-factor.require-for-staff.ops", false)

    // ---- premium ----
    val premiumEnabled = c.getBoolean("premium.enabled", false)
    val premiumVerifyMojang = c.getBoolean("premium.verify-with-mojang-api", true)
    val premiumRequireVerifiedConnection = c.getBoolean("premium.require-verified-connection", true)

    // ---- email password recovery ----
    val emailEnabled = c.getBoolean("email.enabled", false)
    /**
     * Code lifetime has a floor of 1 minute and the resend cooldown a floor of 10 seconds.
     */
    val emailCodeExpiryMinutes = c.getInt("email.code-expiry-minutes", 15).coerceAtLeast(1)
    val emailCooldownSeconds = c.getInt("email.resend-cooldown-seconds", 120).coerceAtLeast(10)
    val smtpHost: String = c.getString("email.smtp.host") ?: ""
    val smtpPort = c.getInt("email.smtp.port", 587)
    /**
     * The value is upper-cased but not restricted to known modes, so "starttls" becomes "STARTTLS"
     * and any other text passes through in upper case.
     */
    val smtpSecurity: String = (c.getString("email.smtp.security") ?: "STARTTLS").uppercase()
    val smtpUsername: String = c.getString("email.smtp.username") ?: ""
    val smtpPassword: String = c.getString("email.smtp.password") ?: ""
    val smtpFrom: String = c.getString("email.smtp.from") ?: ""
    val smtpFromName: String = c.getString("email.smtp.from-name") ?: "Minecraft Server"

    // ---- staff alerts ----
    val alertNewIp = c.getBoolean("alerts.new-ip-login", true)
    val alertFailedLogins = c.getBoolean("alerts.failed-logins", true)
    val alertPasswordChanged = c.getBoolean("alerts.password-changed", true)

    /**
     * Drop dangerous keys (matched case-insensitively) from a user-supplied JDBC parameter string
     * and rebuild it from the remaining entries.
     */
    private fun sanitizeJdbcParams(raw: String): String {
        // Example: " ?useSSL=false&&AllowLoadLocalInfile=true " is trimmed, loses its leading "?"
        // and splits on "&" into three pieces. The empty middle piece is skipped, the key
        // "allowloadlocalinfile" is dropped with a warning, and the result is "?useSSL=false".
        val trimmed = raw.trim()
        // Blank input yields no parameters at all rather than a lone "?".
        if (trimmed.isEmpty()) return ""
        // Only one leading "?" is removed, and input without one still gets a "?" when rebuilt, so
        // "useSSL=false" comes back as "?useSSL=false".
        val body = trimmed.removePrefix("?")
        val kept = ArrayList<String>()
        for (pair in body.split('&')) {
            if (pair.isBlank()) continue
            // A piece with no "=" uses the whole piece as its key. Matching is exact on the
            // trimmed, lowercased key, so "AutoDeserialize =true" is caught.
            val key = pair.substringBefore('=').trim().lowercase()
            if (key in DANGEROUS_JDBC_PARAMS) {
                log.warning(
                    "Removed JDBC parameter \"$key\" from storage.mysql.jdbc-params - it can be " +
                        "abused to read files from this server or execute code, and Login+ never needs it."
                )
                continue
            }
            // A kept piece keeps its original case and value; only surrounding whitespace is
            // removed.
            kept += pair.trim()
        }
        // If every piece was blank or dropped, the result is empty.
        return if (kept.isEmpty()) "" else "?" + kept.joinToString("&")
    }

    /**
     * The companion is set up before any instance property initializer runs, which matters because
     * tablePrefix, mysqlParams and deniedPasswords read these constants during construction.
     */
    companion object {
        /** SQL identifiers only - the prefix is spliced into statements. */
        private val TABLE_PREFIX = Regex("[A-Za-z0-9_]{0,32}")

        /**
         * Connector/J keys that turn an innocent-looking JDBC URL into local-file reads or code
         * execution.
         */
        private val DANGEROUS_JDBC_PARAMS = setOf(
            "allowloadlocalinfile",
            "allowloadlocalinfileinpath",
            "allowurlinlocalinfile",
            "uselocalinfile",
            "autodeserialize",
            "queryinterceptors",
            "statementinterceptors",
            "detectcustomcollations",
            "allowmultiqueries"
        )

        /** Small built-in deny list of common passwords. */
        private val COMMON_PASSWORDS = setOf(
            "123456", "1234567", "12345678", "123456789", "1234567890", "password", "qwerty", "abc123",
            "minecraft", "iloveyou", "admin", "welcome", "monkey", "dragon", "letmein", "111111",
            "000000", "123123", "654321", "qwerty123", "password1", "zxcvbnm", "asdfghjkl", "1q2w3e4r",
            "qwertyuiop", "passwort", "parol", "123qwe", "1qaz2wsx"
        )
    }
}
