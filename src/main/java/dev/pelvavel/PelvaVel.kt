/*
 * Creates every part of the plugin in a fixed order. Settings and messages come first, then
 * secrets, the audit log and the database (with its plaintext-secret migration), then proxy
 * forwarding detection, the services, the listeners and the command bindings, and last the
 * background tasks. The parts read settings, messages and each other through the public fields
 * here. Any Throwable during start-up hands its text to Lockdown. Because of that, onDisable
 * checks each field before use, since start-up may have stopped part way.
 */
package dev.pelvavel

import dev.pelvavel.auth.AuthManager
import dev.pelvavel.command.AccountCommand
import dev.pelvavel.command.AdminCommand
import dev.pelvavel.command.EmailCommand
import dev.pelvavel.command.PremiumCommand
import dev.pelvavel.command.TwoFactorCommand
import dev.pelvavel.config.Messages
import dev.pelvavel.config.Settings
import dev.pelvavel.data.Database
import dev.pelvavel.listener.ConnectionListener
import dev.pelvavel.listener.ProtectionListener
import dev.pelvavel.mail.EmailManager
import dev.pelvavel.security.AntiBot
import dev.pelvavel.security.AuditLog
import dev.pelvavel.security.GeoIp
import dev.pelvavel.security.InventoryCache
import dev.pelvavel.security.Lockdown
import dev.pelvavel.security.Secrets
import dev.pelvavel.twofactor.AlertService
import dev.pelvavel.twofactor.DiscordService
import dev.pelvavel.twofactor.TelegramService
import dev.pelvavel.twofactor.TwoFactorManager
import dev.pelvavel.util.ProxyBridge
import dev.pelvavel.util.ProxySupport
import dev.pelvavel.util.runAsync
import org.bukkit.command.CommandExecutor
import org.bukkit.command.TabCompleter
import org.bukkit.plugin.java.JavaPlugin

/**
 * The plugin's main class: creates every part, joins it to the server, and engages [Lockdown]
 * when any of that fails.
 */
class PelvaVel : JavaPlugin() {

    /** Replaced as a whole on reload; the parts read them through the plugin on every use. */
    lateinit var settings: Settings
    lateinit var messages: Messages

    lateinit var secrets: Secrets
    lateinit var database: Database
    lateinit var audit: AuditLog
    lateinit var alerts: AlertService
    lateinit var discord: DiscordService
    lateinit var telegram: TelegramService
    lateinit var twoFactor: TwoFactorManager
    lateinit var email: EmailManager
    lateinit var invCache: InventoryCache
    lateinit var auth: AuthManager
    lateinit var proxyBridge: ProxyBridge
    lateinit var antiBot: AntiBot
    lateinit var geoIp: GeoIp
    /**
     * Stays OFFLINE until ProxySupport.detect runs, and stays so if start-up fails before that
     * call.
     */
    var forwarding = ProxySupport.Forwarding.OFFLINE

    /** Labels and aliases of the commands that carry a password or code, hidden from the console log. */
    var authCommandNames: Set<String> = emptySet()

    override fun onEnable() {
        try {
            saveDefaultConfig()
            settings = Settings(this)
            messages = Messages(this)
            // Secrets before the database: reading an account decrypts its TOTP secret.
            secrets = Secrets(this)
            audit = AuditLog(this)
            database = Database(this)
            database.init()
            // The count of TOTP secrets rewritten in encrypted form; nothing is logged when it is
            // zero, for example on a fresh database.
            val migrated = database.encryptStoredSecrets()
            if (migrated > 0) logger.info("Encrypted $migrated TOTP secret(s) that were stored in plaintext.")
            forwarding = ProxySupport.detect(this)
            ProxySupport.logStatus(this, forwarding)

            invCache = InventoryCache(this)
            discord = DiscordService(this)
            telegram = TelegramService(this)
            alerts = AlertService(this)
            twoFactor = TwoFactorManager(this)
            email = EmailManager(this)
            auth = AuthManager(this)
            proxyBridge = ProxyBridge(this)
            antiBot = AntiBot(this)
            geoIp = GeoIp(this)

            // One instance both receives the registered events and installs the pickup and chat
            // handlers.
            val protection = ProtectionListener(this)
            server.pluginManager.registerEvents(ConnectionListener(this), this)
            server.pluginManager.registerEvents(protection, this)
            protection.registerPickupHandler()
            protection.registerModernChatHandler()

            bind(AccountCommand(this), "register", "login", "logout", "changepassword", "unregister")
            bind(TwoFactorCommand(this), "2fa")
            bind(PremiumCommand(this), "premium")
            bind(AdminCommand(this), "pelvavel")
            // /recovery reaches EmailCommand by its label.
            bind(EmailCommand(this), "email", "recovery")
            // Each auth command contributes its own name plus its plugin.yml aliases, all
            // lowercased. For example, "login" with alias "l" adds both "login" and "l". An
            // unknown command adds only its name. "logout" is not in the list, so it still shows
            // in the console.
            authCommandNames = AUTH_COMMANDS.flatMap { listOf(it) + (getCommand(it)?.aliases ?: emptyList()) }
                .map { it.lowercase() }.toSet()

            // These start only after every listener and command is bound; a failure in any of them
            // still lands in the catch below.
            proxyBridge.register()
            telegram.start()
            auth.startTask()
            auth.bootstrapOnlinePlayers()
            if (settings.backupEnabled) scheduleBackups()
            logger.info("Login+ enabled with ${settings.storageType} storage.")
        } catch (t: Throwable) {
            // Catches Throwable, so errors as well as exceptions engage the lockdown, with the
            // throwable's text as the reason.
            Lockdown(this, "Start-up failed: $t").engage()
        }
    }

    override fun onDisable() {
        // Each part is touched only if start-up got far enough to create it. Sessions are saved
        // before the database is closed.
        if (::auth.isInitialized) auth.saveSessionsOnShutdown()
        if (::telegram.isInitialized) telegram.stop()
        if (::database.isInitialized) database.close()
    }

    private fun bind(executor: CommandExecutor, vararg names: String) {
        for (name in names) {
            // The thrown exception reaches the catch in onEnable, so a command missing from
            // plugin.yml engages the lockdown.
            val command = getCommand(name) ?: throw IllegalStateException("/$name is missing from plugin.yml")
            command.setExecutor(executor)
            // The tab completer is set only when the executor also implements TabCompleter.
            if (executor is TabCompleter) command.setTabCompleter(executor)
        }
    }

    /** A first SQLite snapshot right after start, then one every storage.backup.interval-hours. */
    private fun scheduleBackups() {
        // Hours to server ticks at 20 ticks per second, in Long arithmetic; for example, 6 hours
        // gives 6 × 3600 × 20 = 432000 ticks.
        val period = settings.backupIntervalHours * 60L * 60L * 20L
        // The timer fires on the main thread one tick after start and then each period; every run
        // hands the snapshot to runAsync. A null result from backup logs nothing.
        server.scheduler.runTaskTimer(this, Runnable {
            runAsync {
                database.backup(settings.backupKeep)?.let { logger.info("Backed up the account database to backups/${it.name}.") }
            }
        }, 1L, period)
    }

    private companion object {
        /**
         * The commands whose arguments carry a password or code.
         */
        val AUTH_COMMANDS = listOf("login", "register", "changepassword", "unregister", "2fa", "email", "recovery")
    }
}
