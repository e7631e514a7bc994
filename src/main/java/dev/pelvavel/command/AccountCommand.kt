package dev.pelvavel.command

import dev.pelvavel.PelvaVel
import dev.pelvavel.config.Messages
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender

/** `/register`, `/login`, `/logout`, `/changepassword` and `/unregister` — the password steps of an account. */
class AccountCommand(private val plugin: PelvaVel) : CommandExecutor {

    private val msg: Messages get() = plugin.messages

    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean {
        val player = requirePlayer(plugin, sender) ?: return true
        val auth = plugin.auth
        // Dispatched on the declared name, so aliases and "plugin:name" land in the same branch.
        when (command.name) {
            "register" -> auth.handleRegister(player, args)
            "login" -> auth.handleLogin(player, args)
            "logout" -> auth.logout(player)
            "changepassword" ->
                if (args.size < 2) msg.send(player, "changepassword.usage") else auth.changePassword(player, args[0], args[1])
            "unregister" -> if (args.isEmpty()) msg.send(player, "unregister.usage") else auth.unregister(player, args[0])
        }
        return true
    }
}
