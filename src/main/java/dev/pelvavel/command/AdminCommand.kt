package dev.pelvavel.command

import dev.pelvavel.PelvaVel
import dev.pelvavel.config.Messages
import dev.pelvavel.config.Settings
import dev.pelvavel.data.Importer
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender

/**
 * `/pelvavel forcelogin|reset2fa|unregister|info|import|reload` — administration, from the console
 * or by players with pelvavel.admin.
 */
class AdminCommand(private val plugin: PelvaVel) : CommandExecutor {

    private val msg: Messages get() = plugin.messages

    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean {
        if (!sender.hasPermission("pelvavel.admin")) { msg.send(sender, "admin.no-permission"); return true }
        if (args.isEmpty()) { msg.send(sender, "admin.usage"); return true }
        val auth = plugin.auth
        when (args[0].lowercase()) {
            "forcelogin" -> named(sender, args) { name ->
                val target = plugin.server.getPlayerExact(name)
                if (target == null) msg.send(sender, "admin.player-offline") else auth.adminForceLogin(sender, target)
            }
            "reset2fa" -> named(sender, args) { auth.adminResetTwoFactor(sender, it) }
            "unregister" -> named(sender, args) { auth.adminUnregister(sender, it) }
            "info" -> named(sender, args) { auth.adminInfo(sender, it) }
            "import" -> if (args.size < 2) msg.send(sender, "admin.import-usage")
                else Importer.run(plugin, sender, args[1], args.getOrNull(2))
            "reload" -> {
                // Settings before Messages, which reads the language from them. The parts read
                // both through the plugin, so the new objects take effect at once.
                plugin.reloadConfig()
                plugin.settings = Settings(plugin)
                plugin.messages = Messages(plugin)
                // Starts polling when the reload turned the bot on; a running bot is left as it is.
                plugin.telegram.start()
                msg.send(sender, "admin.reloaded")
            }
            else -> msg.send(sender, "admin.usage")
        }
        return true
    }

    /** The block gets the player name after the sub-command; without one the usage is sent. */
    private inline fun named(sender: CommandSender, args: Array<String>, block: (String) -> Unit) {
        if (args.size < 2) msg.send(sender, "admin.usage") else block(args[1])
    }
}
